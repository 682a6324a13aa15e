package fenvalin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return open(from, cls);
    }

    /** Hands the finished child's result back to its parent, as the framework does. */
    static void returnResult(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        View view = activity.findViewById(id);
        view.requestFocus();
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
