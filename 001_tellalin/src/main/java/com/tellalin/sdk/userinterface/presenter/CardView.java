/*
 * The activity implements CardListener, so an image card's presenter can set the image, toggle
 * progress and report readiness or closing.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.graphics.Bitmap;

/**
 * The contract between an image card's presenter and the activity that shows it.
 */
public interface CardView {

    interface CardListener {
        void onImageLoaded(Bitmap bitmap);

        void showProgress(boolean show);

        void onCardReady();

        void onCardClosed(boolean backPressed);
    }
}
