/*
 * Base for the Robolectric tests. It writes rules straight into the database, reads the two
 * preference files and lays out the main list. It also builds message notifications whose reply
 * action is a broadcast, so a test can post one to the listener and then read what was answered
 * from the recorded broadcasts. The database singleton is cleared after each test, so every test
 * starts from an empty database.
 */
package com.alrevex.freechatautowpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Shared set-up: a fresh database per test, rules, the messaging app's notifications. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Result key of the reply RemoteInput; respostas reads the sent text back under this same key.
     */
    static final String REPLY_KEY = "reply_text";

    final Application app = RuntimeEnvironment.getApplication();

    /** The database helper is a process-wide singleton; each test is a new process. */
    @After
    public void novoProcesso() throws Exception {
        // Reflection sets the static field to null, so the next test cannot reach a helper bound
        // to the previous test's database.
        Field f = DataBaseHelper.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves an active rule through BDOperator. In these tests tipo is normal, padrao_simples or
     * padrao_avancado, grCon is a, c or g, and a null list means no list. The tests rely on the
     * first rule inserted getting id 1.
     */
    void regra(String receb, String resposta, String tipo, String grCon, String lista, String ignor) {
        Regra r = new Regra();
        r.setMsgReceb(receb);
        r.setResposta(resposta);
        r.setTipoMatch(tipo);
        r.setGrConDois(grCon);
        r.setQuaisContatosResp(lista);
        r.setContatosIgnor(ignor);
        r.setRegraAtiva(1);
        new BDOperator(app).inserirRegra(r);
    }

    /**
     * An exact-match rule for every sender, with neither contact list.
     */
    void regra(String receb, String resposta) {
        regra(receb, resposta, "normal", "a", null, null);
    }

    List<Regra> regras() {
        return new BDOperator(app).getListaRegras(app);
    }

    /**
     * Preference file the tests read for the reply counters, the master-switch flag and
     * version_code.
     */
    SharedPreferences estado() {
        return app.getSharedPreferences(app.getString(R.string.self_nome_pacote), Context.MODE_PRIVATE);
    }

    /**
     * Default preference file, where the settings screen's values land.
     */
    SharedPreferences ajustes() {
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** The master switch left on, as MainActivity saves it. */
    void ligado() {
        estado().edit().putBoolean("estava_ativo", true).commit();
    }

    static Menu menu(Activity a) {
        return ((Toolbar) a.findViewById(R.id.action_bar)).getMenu();
    }

    /** The rule rows the main list shows, footer left out. */
    static List<View> linhas(Activity a) {
        // The ListView makes its child rows only during a layout pass. So after the looper has
        // run, it is measured and laid out at 480 by 2000, tall enough for the few rows these
        // tests add.
        idle();
        ListView lv = a.findViewById(R.id.recv);
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (lv.getChildAt(i).findViewById(R.id.item_tela_principal) != null) {
                rows.add(lv.getChildAt(i));
            }
        }
        return rows;
    }

    /** A message notification as the messaging app posts it, with its reply action. */
    StatusBarNotification mensagem(String pacote, String quem, CharSequence texto, long when, long postTime) {
        // Mutable because firing a RemoteInput action fills the typed reply into the intent's
        // extras. The REPLY action lets respostas pick the broadcast out.
        PendingIntent pi = PendingIntent.getBroadcast(app, 0,
                new Intent("REPLY").setPackage(pacote), PendingIntent.FLAG_MUTABLE);
        RemoteInput input = new RemoteInput.Builder(REPLY_KEY).setLabel("Responder a " + quem).build();
        Notification n = new NotificationCompat.Builder(app, "msg")
                .setContentTitle(quem)
                .setContentText(texto)
                .setWhen(when)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .addAction(new NotificationCompat.Action.Builder(0, "Responder", pi).addRemoteInput(input).build())
                .build();
        // when and postTime are passed separately, so a test can age the message or move its
        // posting time independently.
        return new StatusBarNotification(pacote, pacote, 1, null, 0, 0, n, Process.myUserHandle(), null, postTime);
    }

    StatusBarNotification mensagem(String quem, CharSequence texto) {
        long now = System.currentTimeMillis();
        return mensagem("com.whatsapp", quem, texto, now, now);
    }

    /** The replies sent through the notification's action, oldest first. */
    List<String> respostas() {
        List<String> sent = new ArrayList<>();
        // Robolectric records every broadcast sent. Only those with action REPLY that also carry
        // RemoteInput results count as replies.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            Bundle r = RemoteInput.getResultsFromIntent(i);
            if ("REPLY".equals(i.getAction()) && r != null) {
                sent.add(String.valueOf(r.getCharSequence(REPLY_KEY)));
            }
        }
        return sent;
    }
}
