/*
 * Help screen opened from the main menu: explains in plain text how rules are matched and which
 * placeholders a reply may hold.
 */
package com.alrevex.freechatautowpp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class Tutorial extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.texto);
        ((TextView) findViewById(R.id.texto)).setText(R.string.tutorial_texto);
    }
}
