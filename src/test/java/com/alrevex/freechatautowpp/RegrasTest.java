/*
 * Covers rule management from the main screen. The list shows the saved rules and reloads when the
 * screen comes back. The add button and row taps open MenuRegra, whose fields are validated,
 * normalised and saved as new or as the same rule. A long press deletes after confirmation, and
 * each row's switch writes the rule's active state.
 */
package com.alrevex.freechatautowpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class RegrasTest extends AppTestBase {

    private static String texto(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Switch chave(View row) {
        return row.findViewById(R.id.switch_onoff_principal);
    }

    /** Opens MenuRegra with the intent the main screen started. */
    private MenuRegra form(MainActivity main) {
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuRegra.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(MenuRegra.class, it).setup().get();
    }

    private static void escreve(MenuRegra form, int id, String s) {
        ((EditText) form.findViewById(id)).setText(s);
    }

    private static void salva(MenuRegra form) {
        form.findViewById(R.id.floatingActionButton).performClick();
    }

    @Test
    public void listShowsSavedRulesAndReloadsOnReturn() {
        regra("oi", "olá");
        // The first inserted rule, id 1, is turned off before the screen opens, so its row shows
        // unchecked.
        new BDOperator(app).atualizarRegra(1, 0);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        List<View> rows = linhas(c.get());
        assertEquals(1, rows.size());
        assertEquals("oi", texto(rows.get(0), R.id.msg_recebida));
        assertEquals("olá", texto(rows.get(0), R.id.msg_a_enviar));
        assertFalse(chave(rows.get(0)).isChecked());

        // The second rule is inserted while the screen is stopped. Coming back through restart to
        // resume must reload the list: two rows, the new one last and on.
        c.pause().stop();
        regra("tchau", "até logo");
        c.restart().start().resume();
        rows = linhas(c.get());
        assertEquals(2, rows.size());
        assertEquals("tchau", texto(rows.get(1), R.id.msg_recebida));
        assertTrue(chave(rows.get(1)).isChecked());
    }

    @Test
    public void addSavesAnActiveRuleWithNormalisedContactLists() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        c.get().findViewById(R.id.floatingActionButtonMain).performClick();
        // Pausing and stopping the main screen is what it goes through while the form covers it.
        c.pause().stop();
        MenuRegra form = form(c.get());
        // A new rule starts from an intent with no extras.
        assertNull(form.getIntent().getExtras());
        // Surrounding spaces are trimmed from the received text, and the spaces and line breaks
        // around list commas disappear. The corsp_padrao radio button is stored as padrao_simples
        // and groups as g.
        escreve(form, R.id.campo_receber, " bom dia* ");
        escreve(form, R.id.campo_enviar, "Bom dia, %name%!");
        ((RadioGroup) form.findViewById(R.id.padrao_radio_group)).check(R.id.corsp_padrao);
        ((RadioGroup) form.findViewById(R.id.quem_e_respondido_rg)).check(R.id.groups);
        escreve(form, R.id.contatos_especificos, "Ana , Bia,\nCaio , Davi");
        escreve(form, R.id.contatos_ignorados, "Eva ,Fred");
        salva(form);
        // A valid save finishes the form.
        assertTrue(form.isFinishing());

        Regra r = regras().get(0);
        assertEquals("bom dia*", r.getMsgReceb());
        assertEquals("Bom dia, %name%!", r.getResposta());
        assertEquals("padrao_simples", r.getTipoMatch());
        assertEquals("g", r.getGrConDois());
        assertEquals("Ana,Bia,Caio,Davi", r.getQuaisContatosResp());
        assertEquals("Eva,Fred", r.getContatosIgnor());
        assertEquals(1, r.isRegraAtiva());

        c.restart().start().resume();
        assertEquals("bom dia*", texto(linhas(c.get()).get(0), R.id.msg_recebida));
    }

    @Test
    public void newFormStartsWithExactMatchForContactsAndGroups() {
        // A form built without an intent: normal matching and scope a by default, and an empty
        // allowed list is stored as null.
        MenuRegra form = Robolectric.buildActivity(MenuRegra.class).setup().get();
        escreve(form, R.id.campo_receber, "oi");
        escreve(form, R.id.campo_enviar, "olá");
        salva(form);
        Regra r = regras().get(0);
        assertEquals("normal", r.getTipoMatch());
        assertEquals("a", r.getGrConDois());
        assertNull(r.getQuaisContatosResp());
    }

    @Test
    public void emptyFieldsAreRefusedAndNothingIsSaved() {
        MenuRegra form = Robolectric.buildActivity(MenuRegra.class).setup().get();
        // Only the received-text field is empty here, so its required message is shown.
        escreve(form, R.id.campo_enviar, "olá");
        salva(form);
        assertEquals(app.getString(R.string.campo_recebe_requerido), ShadowToast.getTextOfLatestToast());

        escreve(form, R.id.campo_receber, "oi");
        escreve(form, R.id.campo_enviar, "");
        salva(form);
        assertEquals(app.getString(R.string.campo_envia_requerido), ShadowToast.getTextOfLatestToast());
        // Both refusals leave the form open and the database empty.
        assertFalse(form.isFinishing());
        assertTrue(regras().isEmpty());
    }

    @Test
    public void tappingARowEditsThatRuleKeepingItsState() {
        // Saved as a limited rule for contacts only with both lists, then turned off, so editing
        // can be checked to keep all of it.
        regra("preço", "R$ 10", "padrao_avancado", "c", "Ana", "Bia");
        new BDOperator(app).atualizarRegra(1, 0);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        linhas(c.get()).get(0).findViewById(R.id.item_tela_principal).performClick();
        MenuRegra form = form(c.get());
        assertEquals("preço", ((EditText) form.findViewById(R.id.campo_receber)).getText().toString());
        assertEquals("R$ 10", ((EditText) form.findViewById(R.id.campo_enviar)).getText().toString());
        assertEquals("Ana", ((EditText) form.findViewById(R.id.contatos_especificos)).getText().toString());
        assertEquals("Bia", ((EditText) form.findViewById(R.id.contatos_ignorados)).getText().toString());
        // The radio groups come back set from the stored match type and scope.
        assertEquals(R.id.corsp_padrao_avancado, ((RadioGroup) form.findViewById(R.id.padrao_radio_group)).getCheckedRadioButtonId());
        assertEquals(R.id.contatos, ((RadioGroup) form.findViewById(R.id.quem_e_respondido_rg)).getCheckedRadioButtonId());

        escreve(form, R.id.campo_enviar, "R$ 12");
        salva(form);
        List<Regra> all = regras();
        // Saving from an edit updates the one rule instead of adding another, and keeps its type
        // and off state.
        assertEquals(1, all.size());
        assertEquals("R$ 12", all.get(0).getResposta());
        assertEquals("padrao_avancado", all.get(0).getTipoMatch());
        assertEquals(0, all.get(0).isRegraAtiva());
    }

    @Test
    public void longPressDeletesOnlyWhenConfirmed() {
        regra("oi", "olá");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();

        // A press held past the long-press timeout, then released: the dialog only, no editor.
        View linha = linhas(main).get(0).findViewById(R.id.item_tela_principal);
        // Down at time 0, one idle second to pass the long-press timeout, then up at 1000 ms.
        linha.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        linha.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        // The long press must not also count as a tap that opens the editor.
        assertNull(shadowOf(main).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling the dialog keeps the rule.
        assertEquals(1, regras().size());

        linhas(main).get(0).findViewById(R.id.item_tela_principal).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming removes the rule from the database and its row from the list.
        assertTrue(regras().isEmpty());
        assertTrue(linhas(main).isEmpty());
    }

    @Test
    public void rowSwitchFlipsTheStoredState() {
        regra("oi", "olá");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each click writes the flipped state, and the rows fetched again show it: 1 to 0, then
        // back to 1.
        chave(linhas(main).get(0)).performClick();
        assertEquals(0, regras().get(0).isRegraAtiva());
        assertFalse(chave(linhas(main).get(0)).isChecked());

        chave(linhas(main).get(0)).performClick();
        assertEquals(1, regras().get(0).isRegraAtiva());
        assertTrue(chave(linhas(main).get(0)).isChecked());
    }
}
