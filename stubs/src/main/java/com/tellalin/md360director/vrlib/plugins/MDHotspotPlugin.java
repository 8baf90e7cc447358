/*
 * Stand-in for the 360 video library (a renderer, not rebuilt): it builds, takes plugins and
 * touches, and hands the player a Surface; it draws nothing.
 */
package com.tellalin.md360director.vrlib.plugins;

import android.graphics.Bitmap;

import com.tellalin.md360director.vrlib.model.MDHotspotBuilder;

/**
 * A hotspot in the scene; its texture is asked of its provider when it is added.
 */
public class MDHotspotPlugin implements IMDHotspot {

    private final MDHotspotBuilder builder;
    private Bitmap texture;

    public MDHotspotPlugin(MDHotspotBuilder builder) {
        this.builder = builder;
    }

    public MDHotspotBuilder getBuilder() {
        return builder;
    }

    public void loadTexture() {
        builder.provider.onProvideBitmap(bitmap -> texture = bitmap);
    }

    public Bitmap getTexture() {
        return texture;
    }
}
