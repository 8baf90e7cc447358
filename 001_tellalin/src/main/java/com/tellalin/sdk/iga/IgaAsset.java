/*
 * A plain holder for one in-game ad image, with public fields set directly.
 */
package com.tellalin.sdk.iga;

/**
 * One downloaded in-game ad image: its offer, local path and square size.
 */
public class IgaAsset {
    public String offerId;
    public String path;
    public int width;
    public int height;
}
