/*
 * A LinearLayout that reads a duration from its XML attributes, loads a fade animation, and hides
 * itself when an animation using its listener ends. SavedState carries a visibility value through
 * a Parcel.
 */
package com.mivorio.dev531164.app555919;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean expanded = false;
    private Animation fadeAnimation = null;
    /**
     * Sets the panel to GONE once an animation finishes, so it takes no layout space afterwards.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationStart(final Animation animation) {}
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
        public final void onAnimationRepeat(Animation animation) {}
    };

    public SlidingPanel(Context context, AttributeSet attributeSet) {

        super(context, attributeSet);

        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);

        // Falls back to 300 when the attribute is absent, the same as the field's initial value.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);

        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);

    }

    static class SavedState extends View.BaseSavedState {

        int visibility;

        private SavedState(Parcel parcel) {
            super(parcel);
            // Read after the base state, in the same order writeToParcel writes it; the two orders
            // must stay matched.
            visibility = parcel.readInt();
        }

        SavedState(Parcel parcel, byte unused) {
            this(parcel);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public final SavedState createFromParcel(Parcel in) {
                // Goes through the byte constructor, which only delegates to the private one.
                return new SavedState(in, (byte) 0);
            }

            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

}
