/*
 * A Robolectric test adds a point of sale for a client and then edits it from that point's
 * cabinets screen. The new POS has its county prefilled and a generated six-digit unique code.
 * Saving shows a summary dialog that must be confirmed before the screen finishes and its result
 * returns to the POS list. The edit is reached through the cabinets screen's options menu, and the
 * changed address and distribution channel are checked there and, after a reload, in the POS list.
 */
package fenvalin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import fenvalin.R;
import fenvalin.helper.DefaultsHelper;

public class PosTest extends AppTest {

    @Test
    public void addAPosThenEditItFromItsCabinetsScreen() {
        DefaultsHelper.setUserId(app, 1);
        int threads = Thread.activeCount();
        PosesActivity poses = openPoses(openClients(), "Alpin SRL");
        ListView posList = poses.findViewById(R.id.pos_listview);
        // The list fills asynchronously, and this client starts with two POS rows.
        waitFor(() -> posList.getAdapter().getCount() == 2);

        click(poses, R.id.add_button);
        EditPosActivity add = open(poses, EditPosActivity.class);
        assertEquals("Alba", text(add, R.id.pos_judet));
        click(add, R.id.generate_cod);
        String code = text(add, R.id.cod_unic);
        // The generated code must be exactly six digits; the code itself is shown as the failure
        // message.
        assertTrue(code, code.matches("\\d{6}"));
        type(add, R.id.pos_nume, "Magazin Nou");
        type(add, R.id.pos_adresa, "Str. Noua 2");
        type(add, R.id.pos_oras, "Alba Iulia");
        type(add, R.id.pos_persoana_contact, "Vlad Pop");
        type(add, R.id.pos_telefon, "0740000099");
        ((RadioButton) add.findViewById(R.id.dd_radio_button)).setChecked(true);
        click(add, R.id.pos_save_button);
        // The confirmation dialog's message summarizes the form, including the chosen channel and
        // the generated code.
        String summary = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(summary, summary.contains("Canal de distributie: DD") && summary.contains("Cod unic: " + code));
        confirmDialog();
        // Waits until the save completes and the screen finishes before handing its result back.
        waitFor(add::isFinishing);
        returnResult(add, poses);

        assertEquals(3, posList.getAdapter().getCount());
        // The new POS is inserted at the top of the in-memory list.
        assertEquals("Magazin Nou", poses.posArray.get(0).getNume());
        // A new POS has no cabinets, so its count column reads 0/0; BackendStub.posWithTotals
        // gives both totals as 0 for such a POS.
        assertEquals("0/0", BrowseTest.text(posList.getAdapter().getView(0, null, posList), R.id.pos_numar_lazi));

        CabinetsActivity cabinets = openCabinets(poses, "Magazin Nou");
        waitFor(() -> !cabinets.progress.isShowing());
        assertEquals("DD", text(cabinets, R.id.pos_canal_distributie_textview));
        assertEquals(code, text(cabinets, R.id.pos_cod_unic_textview));
        // The edit action must be visible in the cabinets screen's menu before it can be clicked.
        assertTrue(shadowOf(cabinets).getOptionsMenu().findItem(R.id.button_edit).isVisible());
        shadowOf(cabinets).clickMenuItem(R.id.button_edit);
        EditPosActivity edit = open(cabinets, EditPosActivity.class);
        assertEquals("Editare Magazin Nou", edit.getSupportActionBar().getTitle());
        assertEquals("Magazin Nou", text(edit, R.id.pos_nume));
        assertTrue(((RadioButton) edit.findViewById(R.id.dd_radio_button)).isChecked());
        type(edit, R.id.pos_adresa, "Str. Schimbata 9");
        ((RadioButton) edit.findViewById(R.id.ika_radio_button)).setChecked(true);
        click(edit, R.id.pos_save_button);
        confirmDialog();
        waitFor(edit::isFinishing);
        returnResult(edit, cabinets);

        assertEquals("Str. Schimbata 9", text(cabinets, R.id.pos_adresa_textview));
        assertEquals("IKA", text(cabinets, R.id.pos_canal_distributie_textview));
        cabinets.onBackPressed();
        returnResult(cabinets, poses);
        waitFor(() -> !poses.progress.isShowing());
        // After the reload the edited POS is expected at row 2 rather than at the top, and its
        // address row joins the street and the city.
        assertEquals("Str. Schimbata 9, Alba Iulia", BrowseTest.text(posList.getAdapter().getView(2, null, posList), R.id.pos_adresa));
        // every load and save went through the application's queue, so no dispatcher threads piled up
        assertTrue(Thread.activeCount() < threads + 3);
    }
}
