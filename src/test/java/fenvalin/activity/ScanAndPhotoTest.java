/*
 * Robolectric tests for the barcode and photo inputs of a new cabinet's edit screen. newCabinet
 * opens a POS's cabinets screen, waits for its load and follows the new-cabinet button to the edit
 * screen. A scanned old serie is taken as read, while a new serie is checked against the backend
 * and, when found, fills the serie's id, text and model. The scanner activity itself is driven
 * with fake camera frames. Photos are checked for display, naming, cancellation and opening at
 * full size.
 */
package fenvalin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import fenvalin.R;

public class ScanAndPhotoTest extends AppTest {

    ActivityController<EditCabinetActivity> newCabinet() {
        CabinetsActivity cabinets = openMagazinCentru();
        waitFor(() -> !cabinets.progress.isShowing());
        click(cabinets, R.id.new_lada_button);
        return follow(cabinets, EditCabinetActivity.class);
    }

    @Test
    public void scannedOldSerieIsTakenAsReadAndANewOneIsCheckedOnTheBackend() {
        ActivityController<EditCabinetActivity> controller = newCabinet();
        EditCabinetActivity edit = controller.get();
        // With the camera denied, pressing a scan button asks for the permission with request code
        // 232.
        shadowOf(edit.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        click(edit, R.id.btn_scan_new_serie);
        assertEquals(232, shadowOf(edit).getLastRequestedPermission().requestCode);

        scan(controller, R.id.btn_scan_old_serie, "BT777");
        assertEquals("BT777", text(edit, R.id.serie_veche_edittext));
        // An old serie is taken as scanned with no backend check and leaves the new serie field
        // untouched.
        assertEquals("", text(edit, R.id.serie_noua_edittext));

        scan(controller, R.id.btn_scan_new_serie, "UL9999");
        // An unknown new serie is rejected with the text BackendStub.checkBarCode returns, and the
        // field stays empty.
        waitFor(() -> "Seria nu exista".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(edit, R.id.serie_noua_edittext));

        scan(controller, R.id.btn_scan_new_serie, "UL1005");
        // The check is asynchronous. The cabinet gets the serie's backend id 5, the model spinner
        // follows the serie's model, and the old serie is kept.
        waitFor(() -> edit.cabinet.getSerieNouaID() == 5);
        assertEquals("UL1005", text(edit, R.id.serie_noua_edittext));
        assertEquals("UL1005", edit.cabinet.getSerieNouaString());
        assertEquals("Lada 300L", ((Spinner) edit.findViewById(R.id.spinner_models)).getSelectedItem());
        assertEquals("BT777", text(edit, R.id.serie_veche_edittext));
    }

    @Test
    public void scannerSkipsFramesWithoutABarcode() {
        ActivityController<EditCabinetActivity> controller = newCabinet();
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(controller.get(), R.id.btn_scan_old_serie);
        BarcodeScanningActivity scanner = open(controller.get(), BarcodeScanningActivity.class);
        // The fake surface is reported as changed to 640x480 before any frame is fed to the
        // scanner's camera callback.
        shadowOf((android.view.SurfaceView) scanner.findViewById(R.id.preview_surfaceview)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        // A frame with no barcode leaves the scanner open, and the next frame, carrying BT1,
        // finishes it.
        shadowOf(scanner.camera).invokePreviewCallback(frame(scanner.camera, null));
        assertFalse(scanner.isFinishing());
        shadowOf(scanner.camera).invokePreviewCallback(frame(scanner.camera, "BT1"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void cameraPhotoIsShownNamedAndOpensInFull() throws Exception {
        EditCabinetActivity edit = newCabinet().get();
        // Denied camera access makes the picture button ask for permission with code 232 and
        // leaves the button label unchanged.
        shadowOf(edit.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        click(edit, R.id.change_picture_button);
        assertEquals(232, shadowOf(edit).getLastRequestedPermission().requestCode);
        assertEquals("Adaugare", text(edit, R.id.change_picture_button));

        File photo = takePhoto(edit, R.id.change_picture_button, Activity.RESULT_OK);
        ImageView image = edit.findViewById(R.id.image_product);
        // The shown bitmap is 800 pixels wide, and the button label changes once a photo is set.
        assertEquals(800, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals("Schimbare", text(edit, R.id.change_picture_button));
        // The stored image name has no extension, and the file on disk adds .jpg to it.
        assertEquals(photo.getName(), edit.cabinet.getCabinetImageName() + ".jpg");

        // a cancelled capture names nothing, and the next result is not taken for it
        takePhoto(edit, R.id.change_serie_picture_button, Activity.RESULT_CANCELED);
        assertNull(edit.cabinet.getSerieImageName());
        assertEquals("Adaugare", text(edit, R.id.change_serie_picture_button));

        image.performClick();
        PhotoActivity full = open(edit, PhotoActivity.class);
        // Tapping the preview opens PhotoActivity with the photo's file URI under imageUri, and
        // that screen shows an image.
        assertEquals(Uri.fromFile(photo), full.getIntent().getParcelableExtra("imageUri"));
        assertNotNull(((ImageView) full.findViewById(R.id.photo_imageview)).getDrawable());
    }
}
