/*
 * Settings screen opened from the main menu. It shows R.xml.app_preferences in the default
 * preferences file (package name + "_preferences"), the one EscutaNotif reads: the watched
 * package, the repeat delay in seconds and the repeat-guard switch. Each text setting shows its
 * current value as its summary.
 */
package com.alrevex.freechatautowpp;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

public class Config extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new Preferencias()).commit();
        }
    }

    public static class Preferencias extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.app_preferences);
            for (String key : new String[]{"key_pacote_alterado", "key_atraso_padrao"}) {
                EditTextPreference pref = (EditTextPreference) findPreference(key);
                pref.setSummary(pref.getText());
                pref.setOnPreferenceChangeListener(this);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            preference.setSummary(String.valueOf(newValue));
            return true;
        }
    }
}
