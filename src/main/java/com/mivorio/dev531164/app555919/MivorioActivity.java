package com.mivorio.dev531164.app555919;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. Sets the screen's content through {@link #setContentLayout()}, sets its
 * title, and gives its options menu a way to every screen of {@link #getActivityClasses()},
 * labelled with that screen's title string ({@code <SimpleClassName>_activity_title}).
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/** Menu group of the entries that start the app's screens. */
	private static final int SCREENS_GROUP = 1;

	/** Fully qualified class names of the app's screens, in menu order. */
	public abstract String[] getActivityClasses();

	/** The screen's type label, e.g. "HTML Archive". */
	protected abstract String getActivityTitle();

	/** The screen's ad gate. */
	protected abstract boolean shouldShowAds();

	/** Sets the screen's content view; called by {@link #onCreate(Bundle)}. */
	protected abstract void setContentLayout();

	/** Colours the screen's own controls: a background colour and a text colour, -1 for none. */
	protected void applyThemeColors(int backgroundColor, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar's colour is the theme's colorPrimary; the text colour is left to the
		// screen, which derives it from the toolbar_theme attribute.
		TypedValue value = new TypedValue();
		int primary = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
		applyThemeColors(primary, -1);
	}

	protected void setActivityTitle(int titleId) {
		setTitle(titleId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return createOptionsMenu(getMenuInflater(), menu);
	}

	/**
	 * Registers a receiver for this app's own broadcasts: only a sender that holds the app's
	 * signature permission (declared in the manifest) reaches it, so other apps can't.
	 */
	protected Intent registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return registerReceiver(receiver, filter, getPackageName() + ".permission.APP_BROADCAST", null);
	}

	/** Adds an entry for every screen of {@link #getActivityClasses()} after the screen's own items. */
	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
		String[] classes = getActivityClasses();
		for (int i = 0; i < classes.length; i++) {
			String simpleName = classes[i].substring(classes[i].lastIndexOf('.') + 1);
			int titleId = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
			CharSequence label = titleId != 0 ? getString(titleId) : simpleName;
			menu.add(SCREENS_GROUP, i, Menu.CATEGORY_SECONDARY + i, label);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getGroupId() == SCREENS_GROUP) {
			startActivity(new Intent().setClassName(this, getActivityClasses()[item.getItemId()]));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The ad gate's stand-in: no ad network; an ad unit keyed "none" shows no ad. */
	public static class AdHelper {
		public boolean isEnabled(MivorioActivity activity, String key) {
			return key != null && !key.equals("none");
		}
	}

	/** Shows an alert with a title and a message; its OK button closes it. */
	protected void doShowAlert(String title, String msg) {
		new android.support.v7.app.AlertDialog.Builder(this).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
