/*
 * Shows how many messages were auto-answered in total, to contacts and to groups, reading the
 * counters from private shared preferences. The action bar's up arrow returns to the previous
 * screen.
 */
package com.alrevex.freechatautowpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class Sobre extends AppCompatActivity {

    private TextView qntsResps, qntsPraConts, qntsPragrupos;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sobre);

        // The preferences file name comes from a string resource, so it has to be the same file
        // the reply counters are written to.
        prefs = getSharedPreferences(getResources().getString(R.string.self_nome_pacote), Context.MODE_PRIVATE);

        qntsResps = findViewById(R.id.total_mensagens_respondidas_info);
        qntsPraConts = findViewById(R.id.respostas_para_contatos_info);
        qntsPragrupos = findViewById(R.id.respostas_para_grupos_info);

        // A missing key shows 0, so the screen works before any reply has been sent.
        qntsResps.setText(String.valueOf(prefs.getInt("quantas_respostas", 0)));
        qntsPraConts.setText(String.valueOf(prefs.getInt("quantas_respostas_contatos", 0)));
        qntsPragrupos.setText(String.valueOf(prefs.getInt("quantas_respostas_grupos", 0)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar can be absent depending on the activity theme, hence the null check
        // before enabling the up arrow.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }
}
