/*
 * Builds an image card in code, so it needs no XML layout. Callers look up its three children with
 * findViewWithTag and the public TAG constants.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * An image card: the image, a close button and a progress indicator, found by their tags.
 */
public class TellalinImageLayout extends FrameLayout {

    public static final String TAG_IMAGE = "tellalin_tag_img_view_ad";
    public static final String TAG_CLOSE = "tellalin_tag_img_btn_close";
    public static final String TAG_PROGRESS = "tellalin_tag_progress";

    public TellalinImageLayout(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        ImageView image = new ImageView(context);
        image.setTag(TAG_IMAGE);
        // FIT_CENTER keeps the image's aspect ratio, and the black background fills the bars left
        // around it.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ProgressBar progress = new ProgressBar(context);
        progress.setTag(TAG_PROGRESS);
        // The progress bar starts hidden and is centred, so whoever loads the image turns it on.
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Button close = new Button(context);
        close.setTag(TAG_CLOSE);
        close.setText("Close");
        // Added last, so the close button draws above the image and the progress bar, in the top
        // end corner.
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }
}
