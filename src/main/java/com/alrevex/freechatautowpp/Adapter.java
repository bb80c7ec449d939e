/*
 * Binds each rule in the list to a new row that shows its two messages and an on/off switch. A tap
 * opens MenuRegra with the rule's id and active flag. A long press asks for confirmation and
 * deletes the rule through BDOperator. Flipping the switch stores the opposite of the rule's
 * stored state. After any change the hosting activity is recreated, which is how the rows show the
 * new data, since the list itself is never edited here.
 */
package com.alrevex.freechatautowpp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import java.util.List;

public class Adapter extends BaseAdapter {
    List<ItemContentsPrincipal> listaItens;
    Context c;
    viewHolder holder;
    MainActivity aux;
    private int posit = 0;

    /**
     * The list and the activity are used as given; aux receives the navigation, the dialogs and
     * the recreate calls.
     */
    public Adapter(List<ItemContentsPrincipal> listaItens, Context c, MainActivity aux) {
        this.listaItens = listaItens;
        this.c = c;
        this.aux = aux;
    }

    public void atualiza() {
        // recreate tears down and rebuilds the whole activity, so this adapter and its list are
        // discarded and the new instance reloads the rules.
        aux.recreate();
    }


    @Override
    public int getCount() {
        return listaItens.size();
    }

    @Override
    public Object getItem(int position) {
        return listaItens.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the rule's database _id rather than the position, so ids stay tied to rows even
        // after deletions shift positions.
        return listaItens.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each bind makes a new BDOperator, which opens a writable handle from the shared helper
        // for the listeners below to use.
        final BDOperator bd = new BDOperator(c);

        // Every call inflates a fresh row and never reuses convertView, so listeners and checked
        // state start clean on each bind.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        viewHolder holder = new viewHolder(view);
        view.setTag(holder);

        if (listaItens.size() > 0) {
            // Id and active flag are captured when the row is bound; the tap handler sends these
            // values, not whatever the list holds later.
            final int idRegra = listaItens.get(position).getId();
            final int isAtivado = listaItens.get(position).isAtivado();

            if (listaItens.get(position).isAtivado() == 1)
                holder.onOff.setChecked(true);
            else
                holder.onOff.setChecked(false);

            holder.msg_env.setText(listaItens.get(position).getMsgAEnviar());
            holder.msg_rcb.setText(listaItens.get(position).getMsgAReceber());
            holder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle a = new Bundle();
                    a.putInt("id_regra", idRegra);
                    a.putInt("regra_ativa", isAtivado);
                    Intent it = new Intent(aux, MenuRegra.class);
                    it.putExtras(a);
                    aux.startActivity(it);
                }
            });

            holder.cv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(aux);
                    builder.setTitle(aux.getResources().getString(R.string.excluir_title));
                    builder.setMessage("\n" + aux.getResources().getString(R.string.excluir_pergunta))
                            .setCancelable(true)
                            .setNegativeButton(aux.getResources().getString(R.string.nao), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setPositiveButton(aux.getResources().getString(R.string.sim), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Deletes by the captured id, then recreates the activity so the
                            // removed row disappears.
                            bd.deletarRegra(idRegra);
                            atualiza();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // Consumed, so releasing the press does not also open the rule as a tap.
                    return true;
                }
            });

            holder.onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The new value comes from the stored flag, not from isChecked: a stored 1
                    // writes 0 and a stored 0 writes 1. The immediate recreate keeps the list and
                    // the database in step between toggles.
                    if (listaItens.get(position).isAtivado() == 1) {
                        bd.atualizarRegra(idRegra, 0);
                        atualiza();
                    } else {
                        bd.atualizarRegra(idRegra, 1);
                        atualiza();
                    }
                }
            });
        }

        return view;
    }

    /**
     * Same count as getCount.
     */
    public int getItemCount() {
        return listaItens.size();
    }
}
