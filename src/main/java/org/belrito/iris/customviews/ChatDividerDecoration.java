/*
 * Draws a divider under every list row but the last, in two steps that RecyclerView calls:
 * getItemOffsets reserves the divider's height below the row, and onDraw paints the drawable into
 * that gap.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the given drawable as a line across the list below every row but the last. A drawable
 * without its own height is drawn one pixel high.
 */
public class ChatDividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public ChatDividerDecoration(Context context, int drawableResId) {
        // May be null; hasDividerBelow then gives false everywhere, and no space or line is added.
        divider = ContextCompat.getDrawable(context, drawableResId);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        if (hasDividerBelow(parent.getChildAdapterPosition(view), state)) {
            outRect.bottom = dividerHeight();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDividerBelow(parent.getChildAdapterPosition(child), state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bottom margin and the row's translation are added, so the line follows rows that
            // move during an animation.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + dividerHeight());
            divider.draw(canvas);
        }
    }

    private boolean hasDividerBelow(int position, RecyclerView.State state) {
        // Example: with 5 items, positions 0 to 3 get a divider and position 4 does not.
        // NO_POSITION, given for a row being removed, gets none.
        return divider != null && position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1;
    }

    private int dividerHeight() {
        int height = divider.getIntrinsicHeight();
        // A drawable with no intrinsic height reports 0 or -1, which becomes 1 pixel.
        return height > 0 ? height : 1;
    }
}
