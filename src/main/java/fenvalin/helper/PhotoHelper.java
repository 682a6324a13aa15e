package fenvalin.helper;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

import fenvalin.InventoryApplication;

/**
 * Reads the photos that the camera app writes to the root of external storage.
 */
public class PhotoHelper {

    /**
     * Returns "<external storage>/<imageName>.jpg" scaled to 800 px wide, keeping the aspect ratio
     * with integer division, as the cabinet screen and Cabinet.getJson scale the same files.
     */
    public static Bitmap getLocalBitmap(String imageName) throws IOException {
        int newWidth = 800;
        Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + imageName + ".jpg"));
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(InventoryApplication.getInstance().getContentResolver(), imageUri);
        return Bitmap.createScaledBitmap(bitmap, newWidth, bitmap.getHeight() * newWidth / bitmap.getWidth(), true);
    }
}
