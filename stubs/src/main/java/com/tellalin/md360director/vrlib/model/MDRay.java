/*
 * Stand-in for the 360 video library (a renderer, not rebuilt): it builds, takes plugins and
 * touches, and hands the player a Surface; it draws nothing.
 */
package com.tellalin.md360director.vrlib.model;

/**
 * The ray of a touch into the scene, from the touch point in view coordinates.
 */
public class MDRay {

    final float x;
    final float y;

    public MDRay(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
