/*
 * Runs when the image loader finishes the welcome image. It writes the bitmap to welcomeImagePath
 * as a quality-90 JPEG, then sets it on the background view.
 */
package app.welcome;

import android.graphics.Bitmap;
import android.view.View;

import com.mimenix.WelcomeActivity;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.FileOutputStream;

/**
 * Shows the loaded welcome image and saves it, so the next start shows it before signing in.
 */
public class WelcomeImageListener extends SimpleImageLoadingListener {
    public final WelcomeActivity activity;

    public WelcomeImageListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A null bitmap has nothing to save or show, so the current background stays.
        if (loadedImage == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(activity.welcomeImagePath);
            loadedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.backgroundView.setImageBitmap(loadedImage);
    }
}
