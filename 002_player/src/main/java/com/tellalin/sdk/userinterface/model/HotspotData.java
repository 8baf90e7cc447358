/*
 * Immutable data the player needs to draw one 360 hotspot. AdPresenter fills it from a Hotspot and
 * the downloaded icon, or from a placeholder icon when the download fails.
 */
package com.tellalin.sdk.userinterface.model;

import android.graphics.Bitmap;

/**
 * A hotspot of a 360 video as the player places it: where it sits, where it faces, the text
 * (its click URL) and its icon.
 */
public class HotspotData {

    private final double pixelX;
    private final double pixelY;
    /**
     * AdPresenter always passes 0 for both look-at values.
     */
    private final double lookAtX;
    private final double lookAtY;
    private final String text;
    private final Bitmap bitmap;

    public HotspotData(double pixelX, double pixelY, double lookAtX, double lookAtY, String text, Bitmap bitmap) {
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.lookAtX = lookAtX;
        this.lookAtY = lookAtY;
        this.text = text;
        this.bitmap = bitmap;
    }

    public double getPixelX() {
        return pixelX;
    }

    public double getPixelY() {
        return pixelY;
    }

    public double getLookAtX() {
        return lookAtX;
    }

    public double getLookAtY() {
        return lookAtY;
    }

    public String getText() {
        return text;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
