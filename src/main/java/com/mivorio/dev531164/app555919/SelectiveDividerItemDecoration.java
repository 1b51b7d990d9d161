/*
 * Spaces out and draws list dividers for a RecyclerView laid out in one orientation.
 * getItemOffsets reserves room for the divider plus padding, and onDraw paints the divider into
 * that room above, or to the left of, each child. Both call shouldDrawDivider, so a view holder
 * implementing Selectable decides for each item whether it gets a divider, and other holders fall
 * back to selectableByDefault.
 */
package com.mivorio.dev531164.app555919;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Padding from the material_padding dimension, added before every item that gets a divider.
     */
    private int defaultPadding;

    private Drawable divider;
    private int orientation;
    private boolean hasHeader;

    private int padding;
    /**
     * Never assigned in this class, so it keeps its default of false and holders not implementing
     * Selectable get no divider.
     */
    private boolean selectableByDefault;

    public interface Selectable {

        /**
         * Determines if a view holder is selectable.
         *
         * @return {@code true} if this view holder can be selected,
         *         {@code false} otherwise.
         */
        boolean isSelectable();

    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {

        // Reads the theme's listDivider drawable; the TypedArray is recycled once the drawable is
        // taken.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != (LinearLayoutManager.HORIZONTAL) && orientation != (LinearLayoutManager.VERTICAL)) {
            throw new IllegalArgumentException("invalid orientation");
        } else {
            this.orientation = orientation;
        }

        // With a header, position 0 is the header and position 1 counts as the first item for
        // padding.
        hasHeader = true;

        defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        padding = defaultPadding;

    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {

        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof Selectable) return ((Selectable) holder).isSelectable();
        else return selectableByDefault;

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int pos = parent.getChildLayoutPosition(view);
        boolean first = pos == (hasHeader ? 1 : 0);
        boolean last = pos == (parent.getAdapter().getItemCount() - 1);
        int spaceFirst = 0;
        int spaceLast = 0;

        // An item that is both first and last gets only the leading padding, because of the else.
        if (first) spaceFirst = padding;
        else if (last) spaceLast = padding;

        // Position 0 never gets divider space.
        if (pos > 0 && shouldDrawDivider(view, parent)) {

            int combinedPaddingFirst = defaultPadding + spaceFirst;
            if (orientation == (LinearLayoutManager.VERTICAL)) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The leading offset is the divider size plus the default padding plus any
                // first-item padding. For example, with defaultPadding 16, padding 16 and a 1 px
                // divider, position 1 gets a top offset of 33 and a middle item gets 17.
                outRect.set(0, combinedPaddingFirst + divider.getIntrinsicHeight(), 0, spaceLast);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(combinedPaddingFirst + divider.getIntrinsicWidth(), 0, spaceLast, 0);
            }

        } else {
            // With no divider, only the first-item or last-item padding is applied.
            if (orientation == (LinearLayoutManager.VERTICAL)) {
                outRect.set(0, spaceFirst, 0, spaceLast);
            } else {
                outRect.set(spaceFirst, 0, spaceLast, 0);
            }
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        if (orientation == (LinearLayoutManager.VERTICAL)) {

            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();

            // Starts at 1 up to ignore drawing a divider above the first child
            for (int i = 1; i < childCount; i++) {
                // i counts attached children, not adapter positions, so after scrolling the
                // topmost visible child also gets no divider drawn.
                final View child = parent.getChildAt(i);

                if (shouldDrawDivider(child, parent)) {

                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // Adds 0.5 before truncating, so a positive translation rounds to the nearest
                    // pixel and the divider follows a translated child.
                    final int translation = (int) (child.getTranslationY() + 0.5f);
                    // The divider is height pixels tall and ends at the top edge of the child's
                    // top margin.
                    final int top = child.getTop() - params.topMargin + translation - height;
                    final int bottom = top + height;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);

                }

            }

        } else {

            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();

            // Starts at 1 up to ignore drawing a divider above the first child
            for (int i = 1; i < childCount; i++) {

                final View child = parent.getChildAt(i);

                if (shouldDrawDivider(child, parent)) {

                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // Same rounding as the vertical case, applied to the horizontal translation.
                    final int translation = (int) (child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin + translation - width;
                    final int right = left + width;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);

                }

            }

        }

    }

}
