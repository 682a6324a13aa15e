/*
 * A Robolectric test saves a new cabinet with no connection and then checks its later upload. The
 * clients list is loaded online, and the connection is cut before the POS and cabinets screens
 * open, so the cabinet, its scanned serie and its photo stay on the device and in the cache. When
 * the connection returns, the test waits for the upload to give the local cabinet its backend id
 * and serie id, clear its local flag and delete the photo file. It then reopens the cabinets
 * screen to check the copy the backend now holds.
 */
package fenvalin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import fenvalin.R;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Cabinet;

public class OfflineTest extends AppTest {

    @Test
    public void offlineSaveStaysLocalUntilTheTimerUploadsIt() throws Exception {
        // Clients are loaded while online, and only after that is the connection cut.
        ClientsActivity clients = openClients();
        setOnline(false);
        CabinetsActivity cabinets = openCabinets(openPoses(clients, "Alpin SRL"), "Magazin Centru");
        assertEquals(0, cabinets.cabinets.size());

        click(cabinets, R.id.new_lada_button);
        ActivityController<EditCabinetActivity> controller = follow(cabinets, EditCabinetActivity.class);
        EditCabinetActivity edit = controller.get();
        scan(controller, R.id.btn_scan_new_serie, "UL0004");
        // Offline, the new serie is not checked, but the scanned text is kept in the field.
        assertEquals("No internet, the serie will be checked later", ShadowToast.getTextOfLatestToast());
        assertEquals("UL0004", text(edit, R.id.serie_noua_edittext));
        File photo = takePhoto(edit, R.id.change_picture_button, Activity.RESULT_OK);
        CabinetEditTest.answerTheRequiredQuestions(edit);
        click(edit, R.id.button_save);
        ReportActivity report = open(edit, ReportActivity.class);
        click(report, R.id.button_confirm);
        returnResult(report, edit);
        assertEquals("Nu aveti internet, lada a fost salvata offline", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        returnResult(edit, cabinets);

        assertEquals(1, cabinets.cabinets.size());
        Cabinet local = cabinets.cabinets.get(0);
        assertTrue(local.isLocalOnly);
        // An unsent cabinet keeps id 0 until the backend assigns one.
        assertEquals(0, local.getId());
        assertTrue(DefaultsHelper.getCachedCabinets().get(0).isLocalOnly);
        // The photo file stays on disk while the upload is pending.
        assertTrue(photo.exists());

        setOnline(true);
        // The wait watches this same Cabinet object, so the upload is expected to update the
        // listed instance in place. The explicit limit of 45 covers an upload that starts without
        // any click.
        waitFor(() -> !local.isLocalOnly, 45);
        assertEquals(7, local.getId());
        assertFalse(DefaultsHelper.getCachedCabinets().get(0).isLocalOnly);
        assertEquals(4, local.getSerieNouaID());
        // After a successful upload the local photo file is removed.
        assertFalse(photo.exists());

        // A fresh screen built from the same intent shows what the backend now holds for id 7.
        CabinetsActivity online = Robolectric.buildActivity(CabinetsActivity.class, cabinets.getIntent()).setup().get();
        waitFor(() -> !online.progress.isShowing());
        assertEquals("Vitrina 400L - UL0004 checked #008000", CabinetsTest.row(online, 7));
    }
}
