/*
 * Stand-in for the 360 video library (a renderer, not rebuilt): it builds, takes plugins and
 * touches, and hands the player a Surface; it draws nothing.
 */
package com.tellalin.md360director.vrlib.model;

import com.tellalin.md360director.vrlib.MDVRLibrary;

public class MDHotspotBuilder {

    public float width;
    public float height;
    public MDVRLibrary.IBitmapProvider provider;
    public MDPosition position;
    public MDVRLibrary.ITouchPickListener clickListener;

    public static MDHotspotBuilder create() {
        return new MDHotspotBuilder();
    }

    public MDHotspotBuilder size(float width, float height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public MDHotspotBuilder provider(MDVRLibrary.IBitmapProvider provider) {
        this.provider = provider;
        return this;
    }

    public MDHotspotBuilder position(MDPosition position) {
        this.position = position;
        return this;
    }

    public MDHotspotBuilder listenClick(MDVRLibrary.ITouchPickListener listener) {
        this.clickListener = listener;
        return this;
    }
}
