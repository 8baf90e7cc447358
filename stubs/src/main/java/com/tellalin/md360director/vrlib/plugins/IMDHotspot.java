/*
 * Stand-in for the 360 video library (a renderer, not rebuilt): it builds, takes plugins and
 * touches, and hands the player a Surface; it draws nothing.
 */
package com.tellalin.md360director.vrlib.plugins;

public interface IMDHotspot {
}
