/*
 * Opens the camera in onResume and releases it in onPause, while the surface callbacks attach the
 * preview whenever the surface is created or resized. The preview therefore runs only while both a
 * camera and a surface exist. Each preview frame is decoded with ZXing from its luminance plane.
 * The first frame that decodes stops further callbacks, stores the text and closes the screen.
 */
package fenvalin.activity;

import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import fenvalin.R;
import fenvalin.helper.DefaultsHelper;

/**
 * Reads a barcode from the camera preview. The code is handed back through
 * DefaultsHelper.saveScannedCode, which EditCabinetActivity.onResume picks up, and the screen
 * closes. Frames without a readable code are skipped until one is found.
 */
public class BarcodeScanningActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Surface the preview is drawn on; this activity registers itself as the callback of its
     * holder.
     */
    SurfaceView previewView;
    /**
     * Open camera between onResume and onPause, null otherwise; startPreview does nothing while it
     * is null.
     */
    Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanning);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }

        getSupportActionBar().setTitle(R.string.title_scan);

        previewView = (SurfaceView) findViewById(R.id.preview_surfaceview);
        previewView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opened here rather than in onCreate so that it pairs with the release in onPause and is
        // opened again when the screen comes back.
        camera = Camera.open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before stopping and releasing, so no frame is delivered to a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    void startPreview(SurfaceHolder holder) {
        // The surface can appear before onResume opens the camera or after onPause has released
        // it; in either case there is nothing to attach.
        if (camera == null) {
            return;
        }
        try {
            // Stopping first lets surfaceChanged restart a preview that is already running, now
            // bound to the given holder.
            camera.stopPreview();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size change needs the preview restarted; startPreview copes with a preview that is
        // already running.
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Preview frames come in the camera's default NV21 format, whose first width x height bytes
     * are the luminance plane that ZXing reads.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The size is read for each frame so the source matches the buffer layout; for example,
        // 640x480 gives 307200 luminance bytes at the start of data.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop starts at (0,0) and spans the whole frame, and false leaves the image
        // unmirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Stops further frames, so a later frame cannot save a code and finish a second time.
            camera.setPreviewCallback(null);
            DefaultsHelper.saveScannedCode(result.getText());
            finish();
        } catch (NotFoundException e) {
            // no barcode in this frame
        }
    }
}
