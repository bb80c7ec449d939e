package com.alrevex.freechatautowpp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as the phone's launcher does (README: mvn -q test -Dtest=Launcher): resolves the
 * package's launch intent, opens that activity and prints what its rule list and switch show.
 */
public class Launcher extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent it = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> tela = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(tela, it).setup().visible().get();
        StringBuilder out = new StringBuilder("Tela: " + a.getClass().getSimpleName() + "\n");
        for (View row : linhas(a)) {
            out.append(String.format("  [%s] %s -> %s%n",
                    ((Switch) row.findViewById(R.id.switch_onoff_principal)).isChecked() ? "on" : "off",
                    ((TextView) row.findViewById(R.id.msg_recebida)).getText(),
                    ((TextView) row.findViewById(R.id.msg_a_enviar)).getText()));
        }
        out.append(linhas(a).isEmpty() ? "  (nenhuma regra)\n" : "");
        Switch chave = a.findViewById(R.id.action_switch);
        out.append("Resposta automática: " + (chave.isChecked() ? "ligada" : "desligada"));
        System.out.println(out);
    }
}
