/*
 * Drives the notification listener end to end. The master switch on MainActivity, granted or
 * missing listener access, and posting built notifications to a fresh service whose answers are
 * read back from the reply broadcasts. It also covers the stored reply counters, the watched
 * package and repeat delay taken from the settings, and the reply-limit message. Match rules
 * themselves are tested directly through WhatsAppNotifContent.getInfo, with no service and no
 * master switch involved.
 */
package com.alrevex.freechatautowpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.SpannableString;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

public class EscutaNotifTest extends AppTestBase {

    /**
     * Each call makes a new service instance, so a second call stands for a restart of the
     * listener.
     */
    private EscutaNotif servico() {
        return Robolectric.buildService(EscutaNotif.class).create().get();
    }

    /**
     * Drains the started-service queue while searching, so a later call only sees services started
     * after this one.
     */
    private boolean iniciou(Class<?> cls) {
        for (Intent it = shadowOf(app).getNextStartedService(); it != null; it = shadowOf(app).getNextStartedService()) {
            if (it.getComponent().getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper first so queued UI work has finished before the toolbar switch is
     * looked up.
     */
    private Switch chaveGeral(MainActivity main) {
        idle();
        return main.findViewById(R.id.action_switch);
    }

    /** What the matcher answers to a message from quem, null when it answers nothing. */
    private String resposta(StatusBarNotification sbn) {
        // Calls the matcher alone: the Bundle holds the chosen reply under resposta, and null
        // stands for no matching rule.
        android.os.Bundle info = new WhatsAppNotifContent().getInfo(app, sbn.getNotification(), sbn);
        return info == null ? null : info.getString("resposta");
    }

    private String resposta(String quem, CharSequence texto) {
        return resposta(mensagem(quem, texto));
    }

    @Test
    public void masterSwitchWithAccessStartsTheServiceAndIsRemembered() {
        // Listing the component in this secure setting is how the system grants the listener
        // notification access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, EscutaNotif.class).flattenToString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Switch chave = chaveGeral(main);
        assertFalse(chave.isChecked());
        chave.performClick();
        assertTrue(iniciou(EscutaNotif.class));
        assertTrue(estado().getBoolean("estava_ativo", false));
        // A freshly built main screen reads the saved flag and comes up already checked.
        assertTrue(chaveGeral(Robolectric.buildActivity(MainActivity.class).setup().get()).isChecked());

        // The second click stops the same service and clears the flag.
        chave.performClick();
        assertEquals(EscutaNotif.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(estado().getBoolean("estava_ativo", true));
    }

    @Test
    public void masterSwitchWithoutAccessOpensSettingsAndFlipsBack() {
        // The flag is saved but access was never granted, and the switch still opens unchecked.
        ligado();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Switch chave = chaveGeral(main);
        assertFalse(chave.isChecked());
        shadowOf(main).clearNextStartedActivities();
        // Without access the click sends the user to the listener settings, flips the switch back
        // and clears the flag.
        chave.performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(chave.isChecked());
        assertFalse(estado().getBoolean("estava_ativo", true));
    }

    @Test
    public void matchingMessageIsAnsweredThroughItsReplyActionAndCounted() {
        ligado();
        regra("oi", "olá!");
        EscutaNotif s = servico();
        // Oi in capitals still matches the rule oi. A title of the form group colon sender counts
        // as a group, so the totals are 2, 1 to contacts and 1 to groups.
        s.onNotificationPosted(mensagem("Ana", "Oi"));
        s.onNotificationPosted(mensagem("Família: Bia", "oi"));
        assertEquals(Arrays.asList("olá!", "olá!"), respostas());
        assertEquals(2, estado().getInt("quantas_respostas", 0));
        assertEquals(1, estado().getInt("quantas_respostas_contatos", 0));
        assertEquals(1, estado().getInt("quantas_respostas_grupos", 0));
    }

    @Test
    public void nothingIsSentWithoutMatchSwitchOffOtherPackageOrOldNotification() {
        regra("oi", "olá!");
        EscutaNotif s = servico();
        // Posted while the master switch is still off.
        s.onNotificationPosted(mensagem("Ana", "oi"));
        ligado();
        long now = System.currentTimeMillis();
        // In turn: text with no matching rule, a package other than the watched one, and a message
        // whose when lies seven minutes before its posting time.
        s.onNotificationPosted(mensagem("Ana", "bom dia"));
        s.onNotificationPosted(mensagem("org.telegram.messenger", "Ana", "oi", now, now));
        s.onNotificationPosted(mensagem("com.whatsapp", "Ana", "oi", now - 7 * 60000, now));
        assertEquals(Collections.emptyList(), respostas());

        // Only this last post meets every condition, so it is the only one answered.
        s.onNotificationPosted(mensagem("Ana", "oi"));
        assertEquals(Collections.singletonList("olá!"), respostas());
    }

    @Test
    public void replyFoundAmongWearableActionsBesideOneWithoutInput() {
        ligado();
        regra("oi", "olá!");
        long now = System.currentTimeMillis();
        PendingIntent pi = PendingIntent.getBroadcast(app, 0,
                new Intent("REPLY").setPackage("com.whatsapp"), PendingIntent.FLAG_MUTABLE);
        // The reply action is reachable only through the wearable extender, next to an action that
        // has no RemoteInput.
        Notification n = new NotificationCompat.Builder(app, "msg")
                .setContentTitle("Ana").setContentText("oi").setWhen(now).setCategory(Notification.CATEGORY_MESSAGE)
                .extend(new NotificationCompat.WearableExtender()
                        .addAction(new NotificationCompat.Action.Builder(0, "Marcar como lida", pi).build())
                        .addAction(new NotificationCompat.Action.Builder(0, "Responder", pi)
                                .addRemoteInput(new RemoteInput.Builder(REPLY_KEY).setLabel("Responder a Ana").build()).build()))
                .build();
        servico().onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0, n,
                Process.myUserHandle(), null, now));
        assertEquals(Collections.singletonList("olá!"), respostas());
    }

    @Test
    public void placeholdersAreExpanded() {
        ligado();
        // %name% is the sender and %message% the text. %hour% uses Calendar.HOUR (12-hour) and
        // %hour_of_day% uses HOUR_OF_DAY, so at 15:20 they give 3 and 15.
        regra("oi", "%name% disse %message% às %hour% (%hour_of_day%h) em %year%");
        Calendar cal = Calendar.getInstance();
        servico().onNotificationPosted(mensagem("Ana", "oi"));
        assertEquals("Ana disse oi às " + cal.get(Calendar.HOUR) + " (" + cal.get(Calendar.HOUR_OF_DAY)
                + "h) em " + cal.get(Calendar.YEAR), respostas().get(0));
    }

    @Test
    public void repeatGuardWithoutDelayNeverAnswersTheSameSenderTwiceInARow() {
        ligado();
        // No delay is set, so the defaults apply: a delay of 0 and the repeat guard on.
        regra("oi", "olá!");
        EscutaNotif s = servico();
        s.onNotificationPosted(mensagem("Ana", "oi"));
        // The same sender again right away is held back.
        s.onNotificationPosted(mensagem("Ana", "oi"));
        assertEquals(1, respostas().size());
        // A different sender is answered at once.
        s.onNotificationPosted(mensagem("Bia", "oi"));
        assertEquals(2, respostas().size());
    }

    @Test
    public void repeatGuardWithDelayWaitsThatManySeconds() {
        ligado();
        // A five-second delay. The posting times below are 2 s and then 10 s after the first
        // reply.
        ajustes().edit().putString("key_atraso_padrao", "5").commit();
        regra("oi", "olá!");
        EscutaNotif s = servico();
        long now = System.currentTimeMillis();
        s.onNotificationPosted(mensagem("com.whatsapp", "Ana", "oi", now - 60000, now));
        // Two seconds after the reply, inside the five-second window, so it is held back.
        s.onNotificationPosted(mensagem("com.whatsapp", "Ana", "oi", now - 60000, now + 2000));
        assertEquals(1, respostas().size());
        // Ten seconds after the first reply, so it goes out.
        s.onNotificationPosted(mensagem("com.whatsapp", "Ana", "oi", now - 60000, now + 10000));
        assertEquals(2, respostas().size());

        // After a restart the last reply's time counts: a minute ago it was, so this one goes out.
        servico().onNotificationPosted(mensagem("com.whatsapp", "Ana", "oi", now, now + 20000));
        assertEquals(3, respostas().size());
        // Another fresh instance still holds back a message one second later, so the last reply's
        // time is kept outside any one instance.
        servico().onNotificationPosted(mensagem("com.whatsapp", "Ana", "oi", now, now + 21000));
        assertEquals(3, respostas().size());
    }

    @Test
    public void watchedPackageComesFromTheSettings() {
        ligado();
        // Once another package is watched, notifications from the default package get no answer.
        ajustes().edit().putString("key_pacote_alterado", "org.telegram.messenger").commit();
        regra("oi", "olá!");
        EscutaNotif s = servico();
        long now = System.currentTimeMillis();
        s.onNotificationPosted(mensagem("com.whatsapp", "Ana", "oi", now, now));
        assertTrue(respostas().isEmpty());
        s.onNotificationPosted(mensagem("org.telegram.messenger", "Ana", "oi", now, now));
        assertEquals(1, respostas().size());
    }

    @Test
    public void afterTenRepliesTheProNeededMessageIsSent() {
        ligado();
        regra("oi", "olá!");
        EscutaNotif s = servico();
        // i runs 0 to 10, so 11 distinct senders and the repeat guard never steps in.
        for (int i = 0; i <= 10; i++) {
            s.onNotificationPosted(mensagem("Contato " + i, "oi"));
        }
        assertEquals(11, respostas().size());
        // Index 9, the tenth reply, is still the rule's answer.
        assertEquals("olá!", respostas().get(9));
        // The eleventh message gets the limit text followed by the store link instead of the
        // rule's reply.
        assertEquals(app.getString(R.string.pro_necessario_mensagem_limite_atingido)
                + "\n\nhttps://play.google.com/store/apps/details?id=com.alrevex.chatautowpp", respostas().get(10));
    }

    @Test
    public void monitorStartedByTheMainScreenRevivesTheListener() {
        // Opening the main screen starts the monitor service.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(iniciou(NotificationCollectorMonitorService.class));
        // Creating the monitor leaves the listener component in the enabled state.
        Robolectric.buildService(NotificationCollectorMonitorService.class).create();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, EscutaNotif.class)));
    }

    @Test
    public void matchTypes() {
        // Saved first, a pattern that cannot compile must not stop the later rules from being
        // tried.
        regra("(", "regex inválida", "padrao_avancado", "a", null, null);
        regra("Bom dia", "normal");
        regra("oi*//olá", "simples", "padrao_simples", "a", null, null);
        regra("pedido \\d+", "avançado", "padrao_avancado", "a", null, null);
        // Normal ignores case but needs the whole text: bom DIA matches, and bom dia followed by
        // more words does not.
        assertEquals("normal", resposta("Ana", "bom DIA"));
        assertNull(resposta("Ana", "bom dia, Ana"));
        // In padrao_simples, // separates alternatives and a trailing * lets the text go on. oi
        // tudo bem and olá both match, while a leading space defeats the oi* alternative.
        assertEquals("simples", resposta("Ana", "oi tudo bem"));
        assertEquals("simples", resposta("Ana", "olá"));
        assertNull(resposta("Ana", " oi"));
        // padrao_avancado is a regular expression over the whole text: pedido 42 matches, pedido x
        // does not.
        assertEquals("avançado", resposta("Ana", "pedido 42"));
        assertNull(resposta("Ana", "pedido x"));
    }

    @Test
    public void catchAllRuleAnswersOnlyAfterEveryOtherRuleFailed() {
        // The catch-all is saved first, with id 1, yet the specific rule still wins for oi.
        regra("*", "qualquer");
        regra("oi", "olá");
        assertEquals("olá", resposta("Ana", "oi"));
        assertEquals("qualquer", resposta("Ana", "tchau"));
        // Turning off id 1, the catch-all, leaves tchau unanswered.
        new BDOperator(app).atualizarRegra(1, 0);
        assertNull(resposta("Ana", "tchau"));
        // A catch-all limited to a list written with a space after the comma answers only listed
        // senders.
        regra("*", "amigas", "normal", "a", "Ana, Bia", null);
        assertEquals("amigas", resposta("Bia", "tchau"));
        assertNull(resposta("Caio", "tchau"));
    }

    @Test
    public void scopeAndContactLists() {
        // Scope c answers senders without a group prefix, and scope g answers only group titles.
        regra("c", "contatos", "normal", "c", null, null);
        regra("g", "grupos", "normal", "g", null, null);
        regra("lista", "permitido", "normal", "a", "Ana,Bia", "Ana");
        regra("ignora", "não ignorado", "normal", "a", null, "Ana, Caio");
        assertEquals("contatos", resposta("Ana", "c"));
        assertNull(resposta("Família: Ana", "c"));
        assertEquals("grupos", resposta("Família: Ana", "g"));
        assertNull(resposta("Ana", "g"));
        // The sender is on both lists yet is answered, and the lowercase name still matches the
        // list entry.
        assertEquals("permitido", resposta("ana", "lista"));
        assertNull(resposta("Caio", "lista"));
        // A name on the ignore list gets nothing; any other sender is answered.
        assertNull(resposta("Caio", "ignora"));
        assertEquals("não ignorado", resposta("Bia", "ignora"));
    }

    @Test
    public void groupSenderAndSpannedText() {
        regra("oi", "olá");
        // The group's part of the title, with its member count dropped, becomes quem, and
        // era_grupo is set.
        StatusBarNotification sbn = mensagem("Família (3): Ana", "oi");
        android.os.Bundle info = new WhatsAppNotifContent().getInfo(app, sbn.getNotification(), sbn);
        assertEquals("Família", info.getString("quem"));
        assertTrue(info.getBoolean("era_grupo"));
        assertNull(resposta("Ana", new SpannableString("oi")));
    }
}
