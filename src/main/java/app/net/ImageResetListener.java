/*
 * Clears an ImageView as soon as an image load starts, so a reused view does not keep showing its
 * old picture while the new one loads.
 */
package app.net;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public final class ImageResetListener extends SimpleImageLoadingListener {

    private final ImageView imageView;

    public ImageResetListener(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        // Clears the view held in the field, not the view argument that the loader passes in.
        imageView.setImageBitmap(null);
    }
}
