/*
 * Stand-in for the 360 video library (a renderer, not rebuilt): it builds, takes plugins and
 * touches, and hands the player a Surface; it draws nothing.
 */
package com.tellalin.md360director.vrlib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.Surface;

import com.tellalin.md360director.vrlib.model.MDRay;
import com.tellalin.md360director.vrlib.plugins.IMDHotspot;
import com.tellalin.md360director.vrlib.plugins.MDHotspotPlugin;
import com.tellalin.md360director.vrlib.texture.MD360BitmapTexture;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a video through a Surface it hands to the player, holds hotspot plugins and picks the
 * hotspot a tap lands on (its icon, centred on its place), mapping video pixels onto the view.
 */
public class MDVRLibrary {

    public interface IOnSurfaceReadyCallback {
        void onSurfaceReady(Surface surface);
    }

    public interface INotSupportCallback {
        void onNotSupport(int mode);
    }

    public interface IBitmapProvider {
        void onProvideBitmap(MD360BitmapTexture.Callback callback);
    }

    public interface ITouchPickListener {
        void onHotspotHit(IMDHotspot hitHotspot, MDRay ray);
    }

    private final GLSurfaceView view;
    private final List<MDHotspotPlugin> hotspots = new ArrayList<>();
    private int textureWidth = 1;
    private int textureHeight = 1;
    private Surface surface;

    private MDVRLibrary(GLSurfaceView view) {
        this.view = view;
    }

    public static Builder with(Activity activity) {
        return new Builder();
    }

    public void onTextureResize(int width, int height) {
        textureWidth = Math.max(width, 1);
        textureHeight = Math.max(height, 1);
    }

    public void addPlugin(MDHotspotPlugin plugin) {
        plugin.loadTexture();
        hotspots.add(plugin);
    }

    public void notifyPlayerChanged() {
    }

    /**
     * Lifecycle and orientation calls do nothing here, where the library passes them to its GL
     * view and sensors.
     */
    public void onOrientationChanged(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onDestroy() {
        if (surface != null) {
            surface.release();
        }
    }

    /**
     * Maps each hotspot's video pixel linearly onto the view and tests the icon's box, not a ray
     * cast into the sphere.
     */
    public void forceTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || hotspots.isEmpty()) {
            return;
        }
        MDHotspotPlugin nearest = null;
        double best = Double.MAX_VALUE;
        for (MDHotspotPlugin hotspot : hotspots) {
            double dx = hotspot.getBuilder().position.getPixelX() * view.getWidth() / textureWidth - event.getX();
            double dy = hotspot.getBuilder().position.getPixelY() * view.getHeight() / textureHeight - event.getY();
            Bitmap icon = hotspot.getTexture();
            boolean onIcon = icon != null && Math.abs(dx) * 2 <= icon.getWidth() && Math.abs(dy) * 2 <= icon.getHeight();
            if (onIcon && dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                nearest = hotspot;
            }
        }
        if (nearest != null && nearest.getBuilder().clickListener != null) {
            nearest.getBuilder().clickListener.onHotspotHit(nearest, new MDRay(event.getX(), event.getY()));
        }
    }

    public static class Builder {
        private IOnSurfaceReadyCallback surfaceReadyCallback;

        /**
         * Display, interactive and not-supported settings are ignored.
         */
        public Builder displayMode(int mode) {
            return this;
        }

        public Builder interactiveMode(int mode) {
            return this;
        }

        public Builder asVideo(IOnSurfaceReadyCallback callback) {
            this.surfaceReadyCallback = callback;
            return this;
        }

        public Builder ifNotSupport(INotSupportCallback callback) {
            return this;
        }

        public Builder directorFactory(MD360DirectorFactory factory) {
            factory.createDirector(0);
            return this;
        }

        public MDVRLibrary build(GLSurfaceView view) {
            MDVRLibrary library = new MDVRLibrary(view);
            library.surface = new Surface(new SurfaceTexture(0));
            // Runs the callback inside build, before it returns, where the library waits for its
            // GL surface.
            surfaceReadyCallback.onSurfaceReady(library.surface);
            return library;
        }
    }
}
