/*
 * Holds the views of one rule row, looked up once, for Adapter's ListView rows to fill in and
 * wire up.
 */
package com.alrevex.freechatautowpp;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

public class viewHolder extends RecyclerView.ViewHolder {

    /**
     * Package-private so code in the same package can set the received text, the reply text, the
     * on/off switch and the row container directly.
     */
    TextView msg_rcb, msg_env;
    Switch onOff;
    ConstraintLayout cv;

    public viewHolder(View view) {
        super(view);
        msg_rcb = view.findViewById(R.id.msg_recebida);
        msg_env = view.findViewById(R.id.msg_a_enviar);
        onOff = view.findViewById(R.id.switch_onoff_principal);
        cv = view.findViewById(R.id.item_tela_principal);
    }
}
