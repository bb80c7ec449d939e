/*
 * Covers the screens reached from the main menu and the location feature. Statistics show the
 * stored reply counters, the help text mentions the placeholders, and the settings write what the
 * listener later reads. The first launch welcomes once, and the not-working hint opens the
 * listener settings. The rule form's location button handles the permission and a disabled
 * location, and a reply fills in the device's position.
 */
package com.alrevex.freechatautowpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TelasTest extends AppTestBase {

    /**
     * Template the location button appends to the reply text; %lat% and %lon% stay for the
     * listener to fill.
     */
    private static final String LINK = "http://maps.google.com/maps?q=%lat%,%lon%";

    /** Opens the screen that the main menu item starts. */
    private <T extends Activity> T peloMenu(int item, Class<T> tela) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Clears the queue first, since a first launch also starts the welcome screen.
        shadowOf(main).clearNextStartedActivities();
        menu(main).performIdentifierAction(item, 0);
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(tela.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(tela, it).setup().get();
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private LocationManager gps() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A new form with some reply text, then the location button pressed and the looper run, so any
     * dialog or permission request has happened.
     */
    private MenuRegra clicaLocal() {
        MenuRegra form = Robolectric.buildActivity(MenuRegra.class).setup().get();
        ((EditText) form.findViewById(R.id.campo_enviar)).setText("Estou aqui: ");
        form.findViewById(R.id.local).performClick();
        idle();
        return form;
    }

    @Test
    public void statisticsShowTheReplyCounters() {
        Sobre sobre = peloMenu(R.id.sobre, Sobre.class);
        // Nothing has been answered yet, so the total is 0.
        assertEquals("0", texto(sobre, R.id.total_mensagens_respondidas_info));

        ligado();
        regra("oi", "olá");
        // One answer to a group title, so the total and the group count are 1 and the contact
        // count stays 0.
        Robolectric.buildService(EscutaNotif.class).create().get().onNotificationPosted(mensagem("Família: Ana", "oi"));
        sobre = peloMenu(R.id.sobre, Sobre.class);
        assertEquals("1", texto(sobre, R.id.total_mensagens_respondidas_info));
        assertEquals("0", texto(sobre, R.id.respostas_para_contatos_info));
        assertEquals("1", texto(sobre, R.id.respostas_para_grupos_info));
        // The home button finishes the screen.
        shadowOf(sobre).clickMenuItem(android.R.id.home);
        assertTrue(sobre.isFinishing());
    }

    @Test
    public void helpExplainsTheRules() {
        Tutorial ajuda = peloMenu(R.id.ajuda, Tutorial.class);
        assertTrue(texto(ajuda, R.id.texto).contains("%name%"));
    }

    @Test
    public void settingsShowDefaultsAndWriteWhatTheListenerReads() {
        // Defaults: the standard package, a delay of 0 and the repeat guard on.
        Config config = peloMenu(R.id.config, Config.class);
        PreferenceFragment f = (PreferenceFragment) config.getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference pacote = (EditTextPreference) f.findPreference("key_pacote_alterado");
        assertEquals("com.whatsapp", pacote.getSummary());
        assertEquals("0", f.findPreference("key_atraso_padrao").getSummary());
        assertTrue(((SwitchPreference) f.findPreference("key_switch_repet")).isChecked());

        // The change listener accepts the value and updates the summary, as the edit dialog would.
        // setText then stores it where the listener reads it, which the reply below depends on.
        assertTrue(pacote.getOnPreferenceChangeListener().onPreferenceChange(pacote, "org.telegram.messenger"));
        pacote.setText("org.telegram.messenger");
        assertEquals("org.telegram.messenger", pacote.getSummary());
        ligado();
        regra("oi", "olá");
        long now = System.currentTimeMillis();
        Robolectric.buildService(EscutaNotif.class).create().get()
                .onNotificationPosted(mensagem("org.telegram.messenger", "Ana", "oi", now, now));
        assertEquals(1, respostas().size());
    }

    @Test
    public void firstLaunchWelcomesOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first launch shows the welcome toast, starts First and stores version_code 1.
        assertEquals(app.getString(R.string.bem_vindo), ShadowToast.getTextOfLatestToast());
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(First.class.getName(), it.getComponent().getClassName());
        assertEquals(1, estado().getInt("version_code", -1));
        First first = Robolectric.buildActivity(First.class, it).setup().get();
        assertEquals(app.getString(R.string.primeiro_texto), texto(first, R.id.texto));

        ShadowToast.reset();
        // With version_code stored, a second launch shows no toast and does not start First.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, ShadowToast.shownToastCount());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(next == null || !First.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void notWorkingHintOpensListenerSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).clearNextStartedActivities();
        menu(main).performIdentifierAction(R.id.nao_funfa, 0);
        // The hint shows a toast and opens the listener-access settings.
        assertEquals(app.getString(R.string.dica_nao_funfa), ShadowToast.getTextOfLatestToast());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void locationLinkWithPermissionAndLocationOn() {
        // With fine permission and GPS on, the link is appended directly with no dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MenuRegra form = clicaLocal();
        assertEquals("Estou aqui: " + LINK, ((EditText) form.findViewById(R.id.campo_enviar)).getText().toString());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void locationLinkOffersToTurnLocationOn() {
        // Coarse permission alone is enough to reach the location check; with GPS off a dialog
        // offers the location settings.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MenuRegra form = clicaLocal();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(form).getNextStartedActivity().getAction());
    }

    @Test
    public void locationLinkAsksForPermissionAndExplainsADenial() {
        MenuRegra form = clicaLocal();
        // With no permission the form asks for it with request code 17; the results below are
        // passed back under that same code.
        assertEquals(17, shadowOf(form).getLastRequestedPermission().requestCode);
        form.onRequestPermissionsResult(17, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // A denial shows the permission-needed dialog and leaves the text unchanged.
        assertEquals(app.getString(R.string.permissao_necessaria), ((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Estou aqui: ", ((EditText) form.findViewById(R.id.campo_enviar)).getText().toString());

        form.onRequestPermissionsResult(17, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant under the same code appends the link.
        assertEquals("Estou aqui: " + LINK, ((EditText) form.findViewById(R.id.campo_enviar)).getText().toString());
    }

    @Test
    public void replyCarriesTheDeviceLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ligado();
        regra("onde?", LINK);
        EscutaNotif s = Robolectric.buildService(EscutaNotif.class).create().get();
        // Permission and GPS are on but there is no fix yet, so both placeholders become the
        // disabled marker.
        s.onNotificationPosted(mensagem("Ana", "onde?"));
        assertEquals("http://maps.google.com/maps?q=[GPS DISABLED],[GPS DISABLED]", respostas().get(0));

        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(-23.5);
        l.setLongitude(-46.25);
        l.setTime(System.currentTimeMillis());
        // The fix is set on the same service instance, and the next reply carries it. So the
        // position is read again for each reply, not fixed when the service is created.
        shadowOf(gps()).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        s.onNotificationPosted(mensagem("Bia", "onde?"));
        assertEquals("http://maps.google.com/maps?q=-23.5,-46.25", respostas().get(1));
        assertNotEquals(respostas().get(0), respostas().get(1));
    }
}
