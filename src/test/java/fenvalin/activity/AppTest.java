package fenvalin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.squareup.picasso.PicassoProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendStub;
import fenvalin.InventoryApplication;
import fenvalin.R;
import fenvalin.helper.DefaultsHelper;

/**
 * Each test gets a fresh application and a fresh backend stand-in (seeded from stubs/seed.json) on
 * the port that base_url names. Screens are opened the way the app opens them: from the intent
 * that the previous screen started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    BackendStub backend;
    InventoryApplication app;
    NetworkInfo network;

    @Before
    public void startBackend() throws Exception {
        app = (InventoryApplication) RuntimeEnvironment.getApplication();
        backend = new BackendStub(Uri.parse(app.getString(R.string.base_url)).getPort(), "stubs/seed.json");
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopBackend() {
        app.onTerminate();
        backend.stop();
    }

    void setOnline(boolean online) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online ? network : null);
    }

    /** Runs the main looper, with its clock, until the condition holds (Volley and Picasso answer there). */
    static void waitFor(BooleanSupplier condition, long seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 10);
    }

    /** The activity that `from` started next, checked to be of class `cls` and created from its intent. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started.intent).setup();
    }

    static <T extends Activity> T open(Activity from, Class<T> cls) {
        return follow(from, cls).get();
    }

    /** Waits for `from` to start an activity of class `cls`, then opens it. */
    static <T extends Activity> T awaitOpen(Activity from, Class<T> cls) {
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        return open(from, cls);
    }

    /** Hands the finished child's result back to its parent, as the framework does. */
    static void returnResult(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final int ALBA = 0;

    /** Districts list -> Alba -> its clients, loaded online; the caches are filled on the way. */
    ClientsActivity openClients() {
        DistrictsActivity districts = Robolectric.buildActivity(DistrictsActivity.class).setup().get();
        ListView list = districts.findViewById(R.id.districts_listview);
        assertEquals("Alba", list.getAdapter().getItem(ALBA));
        shadowOf(list).performItemClick(ALBA);
        assertEquals(ALBA, DefaultsHelper.getDistrictIndex());
        ClientsActivity clients = open(districts, ClientsActivity.class);
        waitFor(() -> clients.allClientArray.size() == 2 && DefaultsHelper.getCachedModels().size() == 3 && DefaultsHelper.getCachedPoses(clients.allClientArray.get(0)) != null);
        return clients;
    }

    static PosesActivity openPoses(ClientsActivity clients, String name) {
        ListView list = clients.findViewById(R.id.clients_listview);
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(name));
        return open(clients, PosesActivity.class);
    }

    static ArrayList<String> names(ListView list, int textId) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) (textId == 0 ? row : row.findViewById(textId))).getText().toString());
        }
        return names;
    }

    static CabinetsActivity openCabinets(PosesActivity poses, String name) {
        ListView list = poses.findViewById(R.id.pos_listview);
        waitFor(() -> shadowOf(list).findIndexOfItemContainingText(name) != -1);
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(name));
        return open(poses, CabinetsActivity.class);
    }

    /** The cabinets screen of Magazin Centru (client Alpin SRL, Alba), reached from the districts list. */
    CabinetsActivity openMagazinCentru() {
        return openCabinets(openPoses(openClients(), "Alpin SRL"), "Magazin Centru");
    }

    /** The camera app: writes a 1600x1200 JPEG where the capture intent asks for it, then answers with `result`. */
    static File takePhoto(EditCabinetActivity edit, int buttonId, int result) throws IOException {
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(edit, buttonId);
        Intent capture = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(edit).receiveResult(capture, result, null);
        // photos are named by the second they are taken in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return photo;
    }

    /** A camera preview frame (NV21) that shows `code` as a Code 128 barcode, or nothing when it is null. */
    static byte[] frame(Camera camera, String code) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        if (code != null) {
            BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, size.width, size.height / 2);
            for (int y = 0; y < bars.getHeight(); y++) {
                for (int x = 0; x < bars.getWidth(); x++) {
                    frame[(y + size.height / 4) * size.width + x] = bars.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return frame;
    }

    /** Taps a scan button, lets the scanner read `code` from the camera, and comes back to the cabinet. */
    static void scan(ActivityController<EditCabinetActivity> edit, int buttonId, String code) {
        shadowOf(edit.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(edit.get(), buttonId);
        edit.pause();
        BarcodeScanningActivity scanner = open(edit.get(), BarcodeScanningActivity.class);
        shadowOf((SurfaceView) scanner.findViewById(R.id.preview_surfaceview)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        shadowOf(scanner.camera).invokePreviewCallback(frame(scanner.camera, code));
        assertTrue(scanner.isFinishing());
        edit.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        View view = activity.findViewById(id);
        view.requestFocus();
        shadowOf(activity).setCurrentFocus(view); // Robolectric keeps the activity's focus apart
        ((TextView) view).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog answerDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static AlertDialog confirmDialog() {
        return answerDialog(DialogInterface.BUTTON_POSITIVE);
    }
}
