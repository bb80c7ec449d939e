/*
 * Welcome screen that MainActivity opens once, on the first launch: says that the app needs
 * notification access and rules before it can answer anything.
 */
package com.alrevex.freechatautowpp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class First extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.texto);
        ((TextView) findViewById(R.id.texto)).setText(R.string.primeiro_texto);
    }
}
