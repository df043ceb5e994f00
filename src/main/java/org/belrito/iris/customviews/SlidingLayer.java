/*
 * A FrameLayout that opens by sliding from its closed offset to no translation, and closes by
 * sliding back and then hiding itself. Both calls set the opened flag first, and the end-of-close
 * step hides the layer only if it is still closed.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layer that slides in from the edge it sticks to and out again. It starts closed (gone).
 * isOpened() changes as soon as openLayer or closeLayer is called, before any animation ends.
 */
public class SlidingLayer extends FrameLayout {

    /**
     * The layer sticks to the bottom edge and slides up to open.
     */
    public static final int STICK_TO_BOTTOM = -5;

    /**
     * Any value other than STICK_TO_BOTTOM makes the layer close upward, by its height.
     */
    private int stickTo = STICK_TO_BOTTOM;
    private boolean opened;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(GONE);
    }

    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnim) {
        opened = true;
        // A running slide is stopped so it cannot finish at the wrong offset.
        animate().cancel();
        setVisibility(VISIBLE);
        if (smoothAnim) {
            // Example: a 200-pixel layer at the bottom starts 200 pixels down and slides to 0.
            setTranslationY(getClosedOffset());
            animate().translationY(0f).start();
        } else {
            setTranslationY(0f);
        }
    }

    public void closeLayer(boolean smoothAnim) {
        opened = false;
        animate().cancel();
        if (smoothAnim) {
            animate().translationY(getClosedOffset()).withEndAction(this::hideIfClosed).start();
        } else {
            setTranslationY(getClosedOffset());
            hideIfClosed();
        }
    }

    private void hideIfClosed() {
        // A layer opened again before the close slide ended stays visible.
        if (!opened) {
            setVisibility(GONE);
        }
    }

    /**
     * A layer at the bottom hides below its own top edge; any other one above it.
     */
    private float getClosedOffset() {
        // Before layout the height is 0, so the layer opens and closes in place without a slide.
        return stickTo == STICK_TO_BOTTOM ? getHeight() : -getHeight();
    }
}
