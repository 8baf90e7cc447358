/*
 * One VAST hotspot of a 360 video, immutable. AdPresenter downloads its icon and copies its
 * position and click URL into a HotspotData for the player.
 */
package com.tellalin.vast.model;

import java.io.Serializable;

/**
 * A clickable point of a 360 video, at pixelX/pixelY of the video frame.
 */
public class Hotspot implements Serializable {

    private final String clickUrl;
    private final double pixelX;
    private final double pixelY;
    private final String iconUrl;

    public Hotspot(String clickUrl, double pixelX, double pixelY, String iconUrl) {
        this.clickUrl = clickUrl;
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.iconUrl = iconUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public double getPixelX() {
        return pixelX;
    }

    public double getPixelY() {
        return pixelY;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
