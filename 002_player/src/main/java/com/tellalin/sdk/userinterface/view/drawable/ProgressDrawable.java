/*
 * Draws a horizontal bar by filling the whole bounds with the track paint and then a left-anchored
 * rectangle in the played paint, whose width follows a clamped percentage.
 */
package com.tellalin.sdk.userinterface.view.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A thin bar: a dim track with the played part, in percent, drawn over it.
 */
public class ProgressDrawable extends Drawable {

    private final Paint track = new Paint();
    private final Paint played = new Paint();
    private float progress;

    public ProgressDrawable(int trackColor, int playedColor) {
        track.setColor(trackColor);
        played.setColor(playedColor);
    }

    public void setProgress(float percent) {
        // Clamps to 0..100, so 150 draws a full bar and -5 an empty one; invalidateSelf asks the
        // host view to redraw.
        progress = Math.max(0, Math.min(100, percent));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, track);
        // The played part's right edge is left + width * progress / 100, so bounds from 10 to 210
        // at 25 percent end at 60.
        canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width() * progress / 100, bounds.bottom, played);
    }

    @Override
    public void setAlpha(int alpha) {
        track.setAlpha(alpha);
        played.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        track.setColorFilter(colorFilter);
        played.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
