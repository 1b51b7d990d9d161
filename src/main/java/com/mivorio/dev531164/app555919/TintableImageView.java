/*
 * An ImageView that tints its drawable with a color state list read from the tint attribute. It
 * applies the tint as an SRC_IN color filter and reapplies it when the view's drawable state
 * changes.
 */
package com.mivorio.dev531164.app555919;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);

    }

    public TintableImageView(Context context, AttributeSet attrs) {

        super(context, attrs);
        loadAttributes(context, attrs, 0);

    }

    private void applyTint() {

        if (tint != null) {
            // Picks the list's color for the current drawable state, or 0 when no state matches.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }

    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {

        try {

            // With a null context no attributes are read and tint stays null.
            if (context != null) {

                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

                final int id = a.getResourceId(R.styleable.TintableImageView_tint, 0);

                // A resource id is resolved through AppCompatResources; otherwise the attribute's
                // inline color is used.
                if (id != 0) {
                    tint = AppCompatResources.getColorStateList(context, id);
                } else {
                    tint = a.getColorStateList(R.styleable.TintableImageView_tint);
                }

                a.recycle();

                applyTint();

            }

        } catch (Resources.NotFoundException e) {
            // A missing tint resource leaves the image untinted
        }

    }

    @Override
    protected void drawableStateChanged() {

        super.drawableStateChanged();

        // Only a stateful list can change color with state, so other lists skip the refilter.
        if ((tint != null) && (tint.isStateful())) {
            applyTint();
        }

    }

}
