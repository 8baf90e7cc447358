/*
 * Stand-in for the 360 video library (a renderer, not rebuilt): it builds, takes plugins and
 * touches, and hands the player a Surface; it draws nothing.
 */
package com.tellalin.md360director.vrlib.model;

/**
 * Where a hotspot sits, in pixels of the video frame, and the direction it faces.
 */
public class MDPosition {

    private double pixelX;
    private double pixelY;
    private double lookAtX;
    private double lookAtY;

    public static MDPosition newInstance() {
        return new MDPosition();
    }

    public void setPixelX(double pixelX) {
        this.pixelX = pixelX;
    }

    public void setPixelY(double pixelY) {
        this.pixelY = pixelY;
    }

    public void calculateLookAt(double lookAtX, double lookAtY) {
        this.lookAtX = lookAtX;
        this.lookAtY = lookAtY;
    }

    public double getPixelX() {
        return pixelX;
    }

    public double getPixelY() {
        return pixelY;
    }
}
