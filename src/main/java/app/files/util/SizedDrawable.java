/*
 * Wraps another drawable so it is shown at a fixed size given in dp. The constructor converts that
 * size to pixels and sets the bounds. The overridden setBounds passes every bounds change on to
 * the wrapped drawable, whose bounds then also serve as the intrinsic width and height. Drawing,
 * alpha, colour filter and opacity all go to the wrapped drawable, and each of these methods skips
 * it when it is null.
 */
package app.files.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class SizedDrawable extends Drawable {
    private final Drawable drawable;

    public SizedDrawable(Drawable drawable, float widthInDP, float heightInDP) {
        // This must be assigned before setBounds runs below, because the override reads it. For
        // example, 24 dp at density 2 becomes 48.5, and the int cast makes it 48.
        this.drawable = drawable;
        setBounds(0, 0,
                (int) ViewUtils.dpToPx(widthInDP),
                (int) ViewUtils.dpToPx(heightInDP)
        );
    }

    /**
     * Every method reads the wrapped drawable through this accessor, so an override here changes
     * what all of them act on.
     */
    protected Drawable getDrawable() {
        return drawable;
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        Drawable drawable = getDrawable();
        // Because the intrinsic size is read from the wrapped drawable's bounds, it follows any
        // later setBounds call.
        return drawable != null ? drawable.getBounds().height() : 0;
    }

    @Override
    public int getIntrinsicWidth() {
        Drawable drawable = getDrawable();
        return drawable != null ? drawable.getBounds().width() : 0;
    }

    @Override
    public int getOpacity() {
        Drawable drawable = getDrawable();
        return drawable != null ? drawable.getOpacity() : PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.setBounds(left, top, right, bottom);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.setColorFilter(cf);
        }
    }
}
