/*
 * Stand-in for the 360 video library (a renderer, not rebuilt): it builds, takes plugins and
 * touches, and hands the player a Surface; it draws nothing.
 */
package com.tellalin.md360director.vrlib;

/**
 * The camera of the 360 scene.
 */
public class MD360Director {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public MD360Director build() {
            return new MD360Director();
        }
    }
}
