/*
 * Form screen for creating or editing one rule. A rule holds incoming text, reply text, match
 * type, whether contacts, groups or both are answered, and lists of specific and ignored contacts.
 * With no intent extras, saving inserts a new Regra marked active (1). With extras, the rule whose
 * id equals id_regra is loaded into the fields and, on save, updated with that id and the
 * regra_ativa extra. The floating button checks the two text fields, copies the form into the
 * regra field, writes through BDOperator, closes it and finishes. A location button appends a
 * map-link template, asking for location permission first on API 23 and up.
 */
package com.alrevex.freechatautowpp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;

public class MenuRegra extends AppCompatActivity {

    private ArrayList<EditText> editTextMultiplasRespostas = new ArrayList<>();

    /**
     * Filled only when saving. Values left empty, such as the contact lists or an unchecked radio
     * group, keep whatever a new Regra holds.
     */
    private Regra regra = new Regra();

    private EditText msgAReceber = null;
    private ImageButton local = null;
    private RadioGroup rgTipoPattern = null;
    private RadioButton corspExata = null;
    private RadioButton corspPadrao = null;
    private RadioButton corspPadraoAvanc = null;
    private RadioButton boasVindas = null;
    private RadioGroup grOuCon = null;
    private RadioButton contatos = null;
    private RadioButton grupos = null;
    private RadioButton ambos = null;
    private EditText msgAEnviar = null;
    private EditText contatosEspec = null;
    private EditText contatosIgnor = null;

    private BDOperator bd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addregras);

        this.msgAReceber = findViewById(R.id.campo_receber);
        this.rgTipoPattern = findViewById(R.id.padrao_radio_group);
        this.corspExata = findViewById(R.id.corsp_exata);
        this.corspPadrao = findViewById(R.id.corsp_padrao);
        this.corspPadraoAvanc = findViewById(R.id.corsp_padrao_avancado);
        this.grOuCon = findViewById(R.id.quem_e_respondido_rg);
        this.contatos = findViewById(R.id.contatos);
        this.grupos = findViewById(R.id.groups);
        this.ambos = findViewById(R.id.ambos);
        this.msgAEnviar = findViewById(R.id.campo_enviar);
        this.contatosEspec = findViewById(R.id.contatos_especificos);
        this.contatosIgnor = findViewById(R.id.contatos_ignorados);
        this.local = findViewById(R.id.local);

        this.bd = new BDOperator(getBaseContext());

        // Null means a new rule. Any extras at all switch to edit mode, and a missing id_regra or
        // regra_ativa reads as 0.
        final Bundle extra = getIntent().getExtras();

        this.local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 23 permissions come with the install, so the text is appended straight
                // away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Either fine or coarse location is enough here, though checkPermission asks
                    // only for fine.
                    if ((ContextCompat.checkSelfPermission(getBaseContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                            (ContextCompat.checkSelfPermission(getBaseContext(),
                                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                        // Appends a map link whose %lat% and %lon% tokens stay literal in the
                        // reply text, offering to turn location on when it is off.
                        if (!((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            gpsDesligado();
                        }
                        msgAEnviar.setText(msgAEnviar.getText().toString() + "http://maps.google.com/maps?q=%lat%,%lon%");
                    } else {
                        checkPermission();
                    }
                } else {
                    msgAEnviar.setText(msgAEnviar.getText().toString() + "http://maps.google.com/maps?q=%lat%,%lon%");
                }
            }
        });

        if (extra != null) {

            // Loads every rule and scans linearly for the id; each match overwrites the fields, so
            // with unique ids only one applies.
            final ArrayList<Regra> regras = bd.getListaRegras(getBaseContext());

            if (regras.size() > 0) {
                for (int i = 0; i < regras.size(); i++) {
                    Regra rgTemp = regras.get(i);
                    if (rgTemp.getId() == extra.getInt("id_regra")) {
                        this.msgAReceber.setText(rgTemp.getMsgReceb());
                        this.msgAEnviar.setText(rgTemp.getResposta());
                        this.contatosEspec.setText(rgTemp.getQuaisContatosResp());
                        this.contatosIgnor.setText(rgTemp.getContatosIgnor());

                        String tipoResp = rgTemp.getTipoMatch();

                        // These strings must match those written on save ("normal",
                        // "padrao_simples", "padrao_avancado"). An unknown value leaves the group
                        // unchecked.
                        if (tipoResp.equals("normal")){
                            this.rgTipoPattern.check(this.corspExata.getId());
                        } else if (tipoResp.equals("padrao_simples")){
                            this.rgTipoPattern.check(this.corspPadrao.getId());
                        } else if (tipoResp.equals("padrao_avancado")){
                            this.rgTipoPattern.check(this.corspPadraoAvanc.getId());
                        }

                        String groucon = rgTemp.getGrConDois();

                        // "c", "g" and "a" map to contacts, groups and both, mirroring the save
                        // code below.
                        if (groucon.equals("c")){
                            this.grOuCon.check(this.contatos.getId());
                        } else if (groucon.equals("g")){
                            this.grOuCon.check(this.grupos.getId());
                        } else if (groucon.equals("a")){
                            this.grOuCon.check(this.ambos.getId());
                        }
                    }
                }
            }
        }

        // Each tap on the ignored-contacts field shows a notice toast.
        contatosIgnor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MenuRegra.this.getBaseContext(),
                        getResources().getString(R.string.aviso_toast_compra_opcao_pro),
                        Toast.LENGTH_LONG).show();
            }
        });

        final FloatingActionButton fab = findViewById(R.id.floatingActionButton);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exactly empty field is rejected. Input of spaces only passes this check
                // and is saved trimmed to "".
                if (!msgAReceber.getText().toString().equals("")) {
                    MenuRegra.this.regra.setMsgReceb(msgAReceber.getText().toString().trim());

                    if (!msgAEnviar.getText().toString().isEmpty()) {
                        MenuRegra.this.regra.setResposta(msgAEnviar.getText().toString().trim());

                        // With no button checked the id is -1, which matches none, so tipoMatch is
                        // not set. The same holds for grOuCon below.
                        int qualButton = MenuRegra.this.rgTipoPattern.getCheckedRadioButtonId();

                        if (qualButton == MenuRegra.this.corspExata.getId()) {
                            MenuRegra.this.regra.setTipoMatch("normal");
                        } else if (qualButton == MenuRegra.this.corspPadrao.getId()) {
                            MenuRegra.this.regra.setTipoMatch("padrao_simples");
                        } else if (qualButton == MenuRegra.this.corspPadraoAvanc.getId()) {
                            MenuRegra.this.regra.setTipoMatch("padrao_avancado");
                        }

                        int qualButtonConGru = grOuCon.getCheckedRadioButtonId();

                        if (qualButtonConGru == contatos.getId()) {
                            regra.setGrConDois("c");
                        } else if (qualButtonConGru == grupos.getId()) {
                            regra.setGrConDois("g");
                        } else if (qualButtonConGru == ambos.getId()) {
                            regra.setGrConDois("a");
                        }

                        if (!contatosEspec.getText().toString().isEmpty()) {
                            // Normalizes a comma-separated list. Example: "A , B,\nC" becomes "A
                            // ,B,\nC" after the first replace, "A ,B,C" after removing newlines,
                            // and "A,B,C" after the third. Newlines are dropped without adding a
                            // comma, so "B\nC" would join into "BC". These are regex replaces, but
                            // the patterns hold no metacharacters.
                            final String conts = contatosEspec.getText().toString().trim()
                                    .replaceAll(", ", ",").replaceAll("\n", "").replaceAll(" ,", ",")
                                    .replaceAll(" , ", ",");
                            regra.setQuaisContatosResp(conts);
                        }


                        // The same normalization for the ignored list; an empty field skips the
                        // setter.
                        if (!contatosIgnor.getText().toString().isEmpty()) {
                            final String conts = contatosIgnor.getText().toString().trim()
                                    .replaceAll(", ", ",").replaceAll("\n", "").replaceAll(" ,", ",")
                                    .replaceAll(" , ", ",");
                            regra.setContatosIgnor(conts);
                        }


                        // Edit path: the id and active flag come from the extras, and regra_ativa
                        // falls back to 0 when absent.
                        if (extra != null) { //se for atualizar

                            MenuRegra.this.regra.setId(extra.getInt("id_regra"));
                            MenuRegra.this.regra.setRegraAtiva(extra.getInt("regra_ativa"));

                            bd.atualizarRegra(MenuRegra.this.regra);
                            // The database helper is closed right after the single write, and the
                            // screen finishes at once.
                            bd.close();
                            finish();
                        } else {
                            // New rules always start enabled.
                            MenuRegra.this.regra.setRegraAtiva(1);
                            bd.inserirRegra(regra);
                            bd.close();
                            finish();
                        }

                    } else {
                        Toast.makeText(MenuRegra.this.getBaseContext(),
                                getResources().getString(R.string.campo_envia_requerido), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(MenuRegra.this.getBaseContext(),
                            getResources().getString(R.string.campo_recebe_requerido), Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * Requests fine location with request code 17, which onRequestPermissionsResult matches. Both
     * rationale branches make the same request, so no explanation is shown first.
     */
    public void checkPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // sem permissao
            if (ActivityCompat.shouldShowRequestPermissionRationale(MenuRegra.this,
                    Manifest.permission
                            .ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.ACCESS_FINE_LOCATION}, 17);
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.ACCESS_FINE_LOCATION}, 17);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // On a grant the link is appended as in the click handler. An empty or denied result
            // shows an information dialog whose OK only closes it.
            case 17: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permissao concedida
                    msgAEnviar.setText(msgAEnviar.getText().toString() + "http://maps.google.com/maps?q=%lat%,%lon%");

                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(getResources().getString(R.string.permissao_necessaria));
                    alertDialog.setMessage(this.getResources().getString(R.string.permissao_local_info));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    AlertDialog ad = alertDialog.create();
                    ad.show();

                }
            }
        }
    }

    /**
     * Asks whether to turn on location and, on the positive button, opens the location source
     * settings; the negative button cancels the dialog.
     */
    public void gpsDesligado() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("GPS desativado");
        alertDialog.setMessage("Deseja ativar o GPS?");
        alertDialog.setPositiveButton("Configurações", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton(getResources().getString(R.string.nao), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog ad = alertDialog.create();
        ad.show();
    }

    //back button
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the up arrow; onOptionsItemSelected maps it to back navigation.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
