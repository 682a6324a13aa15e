/*
 * Tests the cabinet editing screen opened from a point of sale's cabinet list. It covers adding a
 * cabinet with a serie picked from live search results and two photos, the order of validation
 * warnings on save, the GPS requirement, and the report screen that must be confirmed before
 * upload. It also covers keeping a save on the device when the backend is down, reopening a
 * cabinet to load its photo from the backend, and marking a cabinet as not existing. Most tests
 * start from cabinetsOfMagazinCentru and finish through confirmAndUpload. These follow the chain
 * cabinet list, edit screen, report and back, returning each screen's result to the one that
 * opened it.
 */
package fenvalin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import fenvalin.R;
import fenvalin.helper.DefaultsHelper;
import fenvalin.model.Cabinet;
import fenvalin.server.BEHandler;

public class CabinetEditTest extends AppTest {

    /**
     * Switches the GPS provider in Robolectric's LocationManager shadow; a save with GPS off shows
     * a location dialog instead of opening the report.
     */
    void setGps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /**
     * Clicks save and checks that the latest toast is this warning, meaning the save stopped at
     * that check.
     */
    void saveExpecting(EditCabinetActivity edit, int warning) {
        click(edit, R.id.button_save);
        assertEquals(app.getString(warning), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks a radio button and checks that it became selected.
     */
    static void check(Activity activity, int id) {
        click(activity, id);
        assertTrue(((RadioButton) activity.findViewById(id)).isChecked());
    }

    /** Exists, sale, traditional, operational and one basket: what a new cabinet needs besides its serie. */
    static void answerTheRequiredQuestions(EditCabinetActivity edit) {
        check(edit, R.id.exista_radio_button);
        check(edit, R.id.vanzare_radio_button);
        check(edit, R.id.traditional_radio_button);
        check(edit, R.id.operational_radio_button);
        type(edit, R.id.cosuri_status_edittext, "1");
    }

    /** Confirms the report, waits for the upload and hands the result back to the cabinets list. */
    static void confirmAndUpload(EditCabinetActivity edit, CabinetsActivity cabinets) {
        ReportActivity report = open(edit, ReportActivity.class);
        click(report, R.id.button_confirm);
        // The report's result makes the edit screen upload and then finish.
        returnResult(report, edit);
        waitFor(edit::isFinishing);
        returnResult(edit, cabinets);
        // The cabinet list shows a progress dialog while it reloads after the returned result; the
        // test waits for it to close.
        waitFor(() -> !cabinets.progress.isShowing());
    }

    /**
     * Returns null when no cabinet has this id; callers pass the result to indexOf to find its
     * list position.
     */
    static Cabinet byId(CabinetsActivity cabinets, int id) {
        for (Cabinet cabinet : cabinets.cabinets) {
            if (cabinet.getId() == id) {
                return cabinet;
            }
        }
        return null;
    }

    /**
     * Opens a plain HTTP connection and returns only the response code, such as 200 for a stored
     * photo or 404 for an absent one.
     */
    static int httpStatus(String url) throws Exception {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    CabinetsActivity cabinetsOfMagazinCentru() {
        // The user id and responsible name are set before the list opens, so the edit screen shows
        // that name.
        DefaultsHelper.setUserId(app, 1);
        DefaultsHelper.setResponsabil("Ion Popescu");
        CabinetsActivity cabinets = openMagazinCentru();
        waitFor(() -> !cabinets.progress.isShowing());
        return cabinets;
    }

    @Test
    public void addACabinetOnlineWithAPickedSerieAndPhotos() throws Exception {
        CabinetsActivity cabinets = cabinetsOfMagazinCentru();
        click(cabinets, R.id.new_lada_button);
        EditCabinetActivity edit = open(cabinets, EditCabinetActivity.class);
        assertEquals("Lada noua", edit.getSupportActionBar().getTitle());
        // The model spinner holds three models.
        assertEquals(3, ((Spinner) edit.findViewById(R.id.spinner_models)).getAdapter().getCount());
        assertEquals("Ion Popescu", text(edit, R.id.responsabil_textview));
        // With nothing filled in, the serie is the first thing the save checks.
        saveExpecting(edit, R.string.warning_serie_unilever);

        ListView series = edit.findViewById(R.id.barcode_listview);
        type(edit, R.id.serie_noua_edittext, "UL000");
        // Typing a partial serie starts a search; the result list appears only when it has
        // matches, here two, the first being UL0003.
        waitFor(() -> series.getVisibility() == View.VISIBLE);
        assertEquals(2, series.getAdapter().getCount());
        assertEquals("UL0003", series.getAdapter().getItem(0));
        shadowOf(series).performItemClick(0);
        // Picking a result stores its id (3) and text on the cabinet and hides the list.
        waitFor(() -> edit.cabinet.getSerieNouaID() == 3);
        assertEquals("UL0003", edit.cabinet.getSerieNouaString());
        assertEquals(View.GONE, series.getVisibility());
        // clearing the field after a pick does not list every free serie
        type(edit, R.id.serie_noua_edittext, "");
        // Idle, sleep and idle again so that any search started by the empty text would have
        // answered and been shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, series.getVisibility());
        // Types the full picked serie back so the save can pass the serie check.
        type(edit, R.id.serie_noua_edittext, "UL0003");

        // Each save reports only the first unmet rule, in this order: exists, usage, distribution,
        // functionality, baskets; each answer moves the warning on by one.
        saveExpecting(edit, R.string.warning_cabinet_exists);
        check(edit, R.id.exista_radio_button);
        saveExpecting(edit, R.string.warning_cabinet_usage);
        check(edit, R.id.vanzare_radio_button);
        saveExpecting(edit, R.string.warning_cabinet_distribution);
        check(edit, R.id.scooping_radio_button);
        saveExpecting(edit, R.string.warning_cabinet_fonctionality);
        check(edit, R.id.service_radio_button);
        saveExpecting(edit, R.string.warning_cabinet_baskets);
        type(edit, R.id.cosuri_status_edittext, "4");
        type(edit, R.id.serie_veche_edittext, "BT900");
        type(edit, R.id.observatii_edittext, "nou");
        // The label counts the remarks' characters: "nou" gives 3.
        assertEquals("Observatii (3 caractere):", text(edit, R.id.observatii_textview));
        ((Spinner) edit.findViewById(R.id.spinner_status_estetic)).setSelection(2);
        ((Spinner) edit.findViewById(R.id.spinner_status_capac)).setSelection(1);
        // Both photos are taken with a successful camera result; the upload later removes their
        // local files.
        File cabinetPhoto = takePhoto(edit, R.id.change_picture_button, Activity.RESULT_OK);
        File seriePhoto = takePhoto(edit, R.id.change_serie_picture_button, Activity.RESULT_OK);

        setGps(false);
        click(edit, R.id.button_save);
        // With GPS off, the save shows the location advice dialog and starts no report.
        assertEquals(app.getString(R.string.location_activation_advice), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(edit).peekNextStartedActivityForResult());
        setGps(true);

        click(edit, R.id.button_save);
        ReportActivity report = open(edit, ReportActivity.class);
        assertEquals("Client: Alpin SRL - Str. Unirii 1, Alba Iulia, Judet: Alba\nNr. Reg. Com.: J01/100/2010\nCUI: RO1001", text(report, R.id.client_info_tv));
        assertEquals("POS: Magazin Centru\nAdresa: Str. Unirii 1, Alba Iulia, AB\nCanal de distributie: DI", text(report, R.id.pos_info_tv));
        // The spinner picks appear as text: condition position 2 gives "De colantat spate" and lid
        // position 1 gives "Exista".
        assertEquals("Lada:\nModel: Lada 200L\nSerie veche: BT900\nSerie noua: UL0003\nUtilizare: Vanzare\nSegment distributie: Scooping"
                + "\nFunctionalitate: In service\nStatus estetic: De colantat spate\nStatus geamuri: Ok\nStatus capac: Exista\nNumar cosuri: 4"
                + "\n\nResponsabil: Ion Popescu", text(report, R.id.lada_info_tv));
        // The date is shown as yyyy-MM-dd HH:mm, checked by pattern because the time varies.
        assertTrue(text(report, R.id.date_info_tv).matches("Data: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals(View.GONE, report.findViewById(R.id.cabinet_not_exists_tv).getVisibility());
        click(report, R.id.button_back);
        returnResult(report, edit);
        // Backing out of the report returns to the edit screen without saving or finishing it.
        assertFalse(edit.isFinishing());

        click(edit, R.id.button_save);
        confirmAndUpload(edit, cabinets);
        // The backend assigns id 7 to the new cabinet.
        Cabinet saved = byId(cabinets, 7);
        assertEquals("Lada 200L", saved.getModelString());
        assertEquals("UL0003", saved.getSerieNouaString());
        assertEquals("BT900", saved.getSerieVeche());
        assertEquals("nou", saved.getObservatii());
        assertTrue(saved.getWasChecked());
        assertFalse(cabinetPhoto.exists() || seriePhoto.exists());
        // Photos are stored under the photos URL in folder "7/7/", each named by the cabinet's
        // image name.
        String folder = BEHandler.getInstance().photosUrl + "7/7/";
        assertEquals(200, httpStatus(folder + saved.getCabinetImageName() + ".jpg"));
        assertEquals(200, httpStatus(folder + saved.getSerieImageName() + ".jpg"));
        // A file named 0.jpg in that folder is not found.
        assertEquals(404, httpStatus(folder + "0.jpg"));
    }

    @Test
    public void overlappingSerieSearchesListOnlyTheLatestResultsOnTheSharedQueue() throws Exception {
        CabinetsActivity cabinets = cabinetsOfMagazinCentru();
        click(cabinets, R.id.new_lada_button);
        EditCabinetActivity edit = open(cabinets, EditCabinetActivity.class);
        // Baseline thread count, so that the searches below can be shown not to leave extra
        // threads behind.
        int threads = Thread.activeCount();
        // Focuses the field; empty text starts no search.
        type(edit, R.id.serie_noua_edittext, ""); // focused, and an empty field searches nothing
        // two keystrokes whose searches are both under way before either answer arrives
        ((EditText) edit.findViewById(R.id.serie_noua_edittext)).setText("UL1");
        ((EditText) edit.findViewById(R.id.serie_noua_edittext)).setText("UL10");
        ListView series = edit.findViewById(R.id.barcode_listview);
        // Both searches are under way before either answers.
        waitFor(() -> series.getVisibility() == View.VISIBLE);
        Thread.sleep(1000);
        // Sleeping lets both answers arrive; idling then runs the callbacks they posted to the
        // main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest query's two results are listed, the second being UL1006.
        assertEquals(2, series.getAdapter().getCount());
        assertEquals("UL1006", series.getAdapter().getItem(1));
        // Fewer than three extra threads remain, so the two searches did not each leave a thread
        // running.
        assertTrue(Thread.activeCount() < threads + 3);
    }

    @Test
    public void aSaveThatCannotReachTheBackendIsKeptOffline() {
        CabinetsActivity cabinets = cabinetsOfMagazinCentru();
        // Opens cabinet 1 by its position in the list, which the earlier merge and sort can move.
        shadowOf((ListView) cabinets.findViewById(R.id.cabinets_list_view)).performItemClick(cabinets.cabinets.indexOf(byId(cabinets, 1)));
        EditCabinetActivity edit = open(cabinets, EditCabinetActivity.class);
        type(edit, R.id.cosuri_status_edittext, "5");
        // The backend stops after the screen has loaded, so only the upload fails.
        backend.stop();
        click(edit, R.id.button_save);
        ReportActivity report = open(edit, ReportActivity.class);
        click(report, R.id.button_confirm);
        returnResult(report, edit);
        waitFor(edit::isFinishing);
        // The screen still finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Cabinet kept = DefaultsHelper.getCachedCabinets().get(0);
        assertEquals(1, kept.getId());
        assertEquals("5", kept.getBasketsNumber());
        // The failed save is kept as the first cached cabinet, with the new basket count and
        // marked as local only.
        assertTrue(kept.isLocalOnly);
    }

    @Test
    public void editACabinetShowsItsFieldsAndItsPhotoFromTheBackend() throws Exception {
        CabinetsActivity cabinets = cabinetsOfMagazinCentru();
        shadowOf((ListView) cabinets.findViewById(R.id.cabinets_list_view)).performItemClick(cabinets.cabinets.indexOf(byId(cabinets, 1)));
        EditCabinetActivity edit = open(cabinets, EditCabinetActivity.class);
        assertEquals("Editare lada", edit.getSupportActionBar().getTitle());
        assertEquals("Lada 200L", text(edit, R.id.title_lada_tv));
        assertEquals("BT100", text(edit, R.id.serie_veche_edittext));
        assertEquals("UL0001", text(edit, R.id.serie_noua_edittext));
        assertEquals("3", text(edit, R.id.cosuri_status_edittext));
        assertTrue(((RadioButton) edit.findViewById(R.id.vanzare_radio_button)).isChecked());
        assertTrue(((RadioButton) edit.findViewById(R.id.traditional_radio_button)).isChecked());
        assertTrue(((RadioButton) edit.findViewById(R.id.operational_radio_button)).isChecked());
        assertTrue(((RadioButton) edit.findViewById(R.id.exista_radio_button)).isChecked());
        // Lid status position 1 is selected from the cabinet's stored value.
        assertEquals(1, ((Spinner) edit.findViewById(R.id.spinner_status_capac)).getSelectedItemPosition());

        takePhoto(edit, R.id.change_picture_button, Activity.RESULT_OK);
        type(edit, R.id.cosuri_status_edittext, "5");
        click(edit, R.id.button_save);
        confirmAndUpload(edit, cabinets);
        // The new basket count is visible in the refreshed list.
        assertEquals("5", byId(cabinets, 1).getBasketsNumber());

        shadowOf((ListView) cabinets.findViewById(R.id.cabinets_list_view)).performItemClick(cabinets.cabinets.indexOf(byId(cabinets, 1)));
        EditCabinetActivity again = open(cabinets, EditCabinetActivity.class);
        ImageView image = again.findViewById(R.id.image_product);
        // Reopening downloads the uploaded photo into the edit screen asynchronously.
        waitFor(() -> image.getDrawable() != null);
        image.performClick();
        PhotoActivity full = open(again, PhotoActivity.class);
        // Tapping the photo opens the full-size view with the photo's URL under folder "1/1/".
        assertEquals(BEHandler.getInstance().photosUrl + "1/1/" + byId(cabinets, 1).getCabinetImageName() + ".jpg", full.getIntent().getStringExtra("imageUrl"));
        ImageView fullImage = full.findViewById(R.id.photo_imageview);
        waitFor(() -> fullImage.getDrawable() != null);
    }

    @Test
    public void cabinetThatDoesNotExistIsConfirmedReportedAndSaved() {
        CabinetsActivity cabinets = cabinetsOfMagazinCentru();
        shadowOf((ListView) cabinets.findViewById(R.id.cabinets_list_view)).performItemClick(cabinets.cabinets.indexOf(byId(cabinets, 2)));
        EditCabinetActivity edit = open(cabinets, EditCabinetActivity.class);

        click(edit, R.id.nuexista_radio_button);
        // Choosing "does not exist" asks for confirmation first.
        assertEquals(app.getString(R.string.cabinet_not_exists_confirmation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        // Declining puts the selection back on "exists".
        assertTrue(((RadioButton) edit.findViewById(R.id.exista_radio_button)).isChecked());

        setGps(false);
        click(edit, R.id.nuexista_radio_button);
        confirmDialog();
        assertEquals(app.getString(R.string.location_activation_advice), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        // After confirming with GPS off, the location dialog appears; declining it leaves the flag
        // unset and opens no report.
        assertFalse(edit.cabinet.getNotExists());
        assertNull(shadowOf(edit).peekNextStartedActivityForResult());

        setGps(true);
        // "Exists" is selected again first, so that the next click on "does not exist" raises the
        // confirmation anew.
        click(edit, R.id.exista_radio_button);
        click(edit, R.id.nuexista_radio_button);
        confirmDialog();
        ReportActivity report = open(edit, ReportActivity.class);
        // The report flags the missing cabinet and lists only its model and old serie.
        assertEquals(View.VISIBLE, report.findViewById(R.id.cabinet_not_exists_tv).getVisibility());
        assertEquals("Lada:\nModel: Lada 300L\nSerie veche: BT200\nResponsabil: ", text(report, R.id.lada_info_tv));
        click(report, R.id.button_confirm);
        returnResult(report, edit);
        waitFor(edit::isFinishing);
        returnResult(edit, cabinets);
        waitFor(() -> !cabinets.progress.isShowing());
        assertTrue(byId(cabinets, 2).getNotExists());
        // In the list, the missing cabinet now shows its check mark in light grey.
        assertEquals("Lada 300L checked #D3D3D3", CabinetsTest.row(cabinets, 2));
    }
}
