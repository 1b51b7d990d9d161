package com.mivorio.dev531164.app555919;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme, or from a theme such as toolbar_theme. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour the theme gives attr (the default colour of a colour list), 0 if none. */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		// For a colour state list, getColor gives its default colour.
		int color = a.getColor(0, 0);
		// A TypedArray is pooled: it is recycled once and not read afterwards.
		a.recycle();
		return color;
	}

	/** The resource the theme gives attr, such as a style, 0 if none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int id = a.getResourceId(0, 0);
		a.recycle();
		return id;
	}

	/** context seen through the theme themeId. */
	public static Context getThemedContext(Context context, int themeId) {
		// Only the theme is replaced; resources and everything else still come from context.
		return new ContextThemeWrapper(context, themeId);
	}

	/** The primary text colour of context's theme: the colour of active controls. */
	public static int getTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The secondary text colour of context's theme, else activeColor. */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		// activeColor is used when the theme does not set textColorSecondary.
		int color = a.getColor(0, activeColor);
		a.recycle();
		return color;
	}
}
