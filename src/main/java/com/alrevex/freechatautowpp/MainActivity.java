/*
 * Main screen that lists every saved rule and switches auto-reply on and off. It loads the rules
 * through BDOperator, wraps each in an ItemContentsPrincipal and shows them in a ListView through
 * Adapter, reloading that list on every resume. It also starts the monitor service and owns the
 * toolbar switch that starts or stops the EscutaNotif service. The on/off state and the last seen
 * version code live in a private SharedPreferences file named by a string resource. The switch
 * comes up on only when the saved state says it was on and notification-listener access includes
 * this package.
 */
package com.alrevex.freechatautowpp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Stays null when onCreate found no rules; recreate then builds one.
     */
    public Adapter adapter = null;
    BDOperator bd = null;
    /**
     * The list handed to the adapter. recreate clears and refills this same instance, so
     * notifyDataSetChanged sees the new rows.
     */
    ArrayList<ItemContentsPrincipal> listaItens = null;
    ArrayList<Regra> regras = null;
    RecyclerView rcv = null;
    View scrv = null;
    ListView listView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        PreferenceManager.setDefaultValues(this, R.xml.app_preferences, false);

        // Starts the monitor service on every launch; it checks whether the listener service is
        // running and revives it if not.
        final Intent i = new Intent(getBaseContext(), NotificationCollectorMonitorService.class);
        startService(i);

        bd = new BDOperator(this);

        listaItens = new ArrayList<>();
        regras = bd.getListaRegras(this);

        // With no rules no adapter is made here, so the list is first given a null adapter;
        // onResume, which follows onCreate, builds one through recreate.
        if (regras.size() > 0) {
            for (int i1 = 0; i1 < regras.size(); i1++) {

                final Regra regra = regras.get(i1);

                listaItens.add(new ItemContentsPrincipal(regra));

            }
            adapter = new Adapter(listaItens, getApplicationContext(), this);

        }


        listView = findViewById(R.id.recv);

        listView.setAdapter(adapter);

        // A transparent, non-clickable footer 170 pixels tall leaves empty space after the last
        // row.
        View footer = new View(this);
        footer.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                170)
        );
        footer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        footer.setClickable(false);
        listView.setDividerHeight(3);
        listView.addFooterView(footer);
        // Set again after addFooterView so the list wraps the adapter together with the footer.
        listView.setAdapter(adapter);

        checkFirst();

    }

    /**
     * Overrides Activity.recreate without calling super, so the activity is never restarted.
     * Instead it reloads the rules from a new BDOperator and refreshes the existing list in place.
     */
    @Override
    public void recreate() {

        // Cleared first so repeated resumes don't duplicate rows.
        listaItens.clear();
        bd = new BDOperator(this);

        regras = bd.getListaRegras(this);

        if (regras.size() > 0) {

            for (int i = 0; i < regras.size(); i++) {

                final Regra regra = regras.get(i);

                listaItens.add(new ItemContentsPrincipal(regra));

            }
            if (adapter == null) {
                adapter = new Adapter(listaItens, getApplicationContext(), this);
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            // With no rules left, a new adapter over the now empty listaItens is attached, so
            // rows deleted since the last load disappear.
            adapter = new Adapter(listaItens, getApplicationContext(), this);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the reload on each return, so rules added or edited in MenuRegra show up.
        recreate();
    }

    /**
     * Besides inflating the menu, this wires the floating add button and sets the switch's first
     * state, which can start or stop the service.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        FloatingActionButton fab = findViewById(R.id.floatingActionButtonMain);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sent with no extras, so MenuRegra treats it as a new rule.
                Intent it = new Intent(MainActivity.this, MenuRegra.class);
                startActivity(it);
            }
        });

        getMenuInflater().inflate(R.menu.action_menu, menu);
        MenuItem item = menu.findItem(R.id.my_switch);
        MenuItem sobre = menu.findItem(R.id.sobre);
        sobre.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Intent it = new Intent(MainActivity.this, Sobre.class);

                startActivity(it);
                return false;
            }
        });

        MenuItem ajuda = menu.findItem(R.id.ajuda);
        ajuda.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent it = new Intent(MainActivity.this, Tutorial.class);
                startActivity(it);
                return false;
            }
        });

        MenuItem config = menu.findItem(R.id.config);
        config.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent it = new Intent(MainActivity.this, Config.class);
                startActivity(it);
                return false;
            }
        });

        MenuItem nfunfa = menu.findItem(R.id.nao_funfa);

        nfunfa.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Opens the notification-listener access settings by action string, with a hint
                // toast.
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");

                Toast.makeText(MainActivity.this, getResources().getString(R.string.dica_nao_funfa),
                        Toast.LENGTH_LONG).show();

                startActivity(intent);
                return false;
            }
        });

        item.setActionView(R.layout.use_switch);
        final Switch fs = menu.findItem(R.id.my_switch).getActionView().findViewById(R.id.action_switch);

        // Both the saved flag and granted access are required. Otherwise para stops the service
        // and saves false, so a revoked permission also clears the saved state.
        if (tavaAtivo() && isPermitido()) {
            inicia();
            fs.setChecked(true);
        } else {
            para();
            fs.setChecked(false);
        }

        fs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (isPermitido()) {
                        inicia();
                    } else {
                        // Without listener access the user is sent to settings and the switch is
                        // reset to off. That setChecked(false) fires this listener again, which
                        // runs para.
                        final Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        startActivity(intent);
                        fs.setChecked(false);
                    }

                } else {
                    para();
                }
            }
        });
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts EscutaNotif and saves estava_ativo = true, which tavaAtivo reads the next time the
     * menu is built. The activity flags sit on a service intent, hence the suppressed lint check.
     */
    @SuppressLint("WrongConstant")
    private void inicia() {
        Intent it = new Intent(this, EscutaNotif.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startService(it);
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.self_nome_pacote), MODE_PRIVATE);
        prefs.edit().putBoolean("estava_ativo", true).apply();
    }

    /**
     * Stops EscutaNotif and ignores NoClassDefFoundError. The finally block still saves
     * estava_ativo = false.
     */
    private void para() {
        try {
            final Intent it = new Intent(getBaseContext(), EscutaNotif.class);
            stopService(it);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } finally {
            final SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.self_nome_pacote), MODE_PRIVATE);
            prefs.edit().putBoolean("estava_ativo", false).apply();
        }
    }

    /**
     * Reads the secure setting that lists enabled notification listeners and does a plain
     * substring test for this package name. If the setting is absent, getString returns null and
     * contains throws; that is caught and the result is false.
     */
    private boolean isPermitido() {
        boolean permitido;
        try {
            final String checar = "enabled_notification_listeners";
            final String check = Settings.Secure.getString(this.getContentResolver(), checar);
            permitido = check.contains(this.getApplicationContext().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            permitido = false;
        }
        return permitido;
    }

    /**
     * Defaults to false when nothing has been saved yet.
     */
    private boolean tavaAtivo() {
        return (getSharedPreferences(getResources().getString(R.string.self_nome_pacote), MODE_PRIVATE).getBoolean("estava_ativo", false));
    }

    /**
     * Compares the installed versionCode with the stored one, which is -1 when absent. Stored -1
     * and current 5: the welcome toast and First screen show, then 5 is saved. Stored 4 and
     * current 5: it returns before saving, so 4 stays stored and this path repeats on every
     * launch. Stored 6 and current 5: it falls through and saves 5.
     */
    private void checkFirst() {
        try {
            PackageInfo pckInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versaoAtual = pckInfo.versionCode;

            SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.self_nome_pacote), MODE_PRIVATE);
            int versaoLocal = prefs.getInt("version_code", -1);

            if (versaoAtual != versaoLocal) {
                if (versaoLocal == -1) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.bem_vindo), Toast.LENGTH_LONG).show();

                    Intent it = new Intent(this, First.class);
                    startActivity(it);
                } else if (versaoAtual > versaoLocal) {
                    // atualizando
                    return;
                }
                prefs.edit().putInt("version_code", versaoAtual).apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


}
