/*
 * Displays one image full screen, chosen from the intent extras. A local URI is decoded at full
 * size through the content resolver. Without it, Picasso loads the URL into the same view
 * asynchronously. A failed local decode leaves the view empty.
 */
package fenvalin.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.io.IOException;

import fenvalin.R;

/**
 * Shows one cabinet photo in full: a local file from the "imageUri" extra, or else the copy on the
 * server from the "imageUrl" extra.
 */
public class PhotoActivity extends AppCompatActivity {

    ImageView photoImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }

        getSupportActionBar().setTitle(R.string.title_photo);

        photoImageView = (ImageView) findViewById(R.id.photo_imageview);

        Intent i = getIntent();
        Uri imageUri = i.getParcelableExtra("imageUri");
        // A local URI takes precedence even when a URL is also present.
        if (imageUri != null) {
            try {
                // Unlike PhotoHelper.getLocalBitmap, this bitmap is not scaled to 800 px wide.
                photoImageView.setImageBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Picasso.get().load(i.getStringExtra("imageUrl")).into(photoImageView);
        }
    }
}
