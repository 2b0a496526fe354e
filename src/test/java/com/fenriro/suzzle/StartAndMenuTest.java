/*
 * Robolectric tests of the app's start and of FirstActivity's options menu. The first test builds
 * the activity in steps to see the splash before the menu. It then walks the first-run dialogs and
 * starts the app twice more to see which dialogs return. The second test picks each menu item
 * through a RoboMenu and checks the screen, dialog or chooser intent that results. The state
 * carried across launches lives in the app's preferences.
 */
package com.fenriro.suzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** Jobs 1, 3 and 4: the start of the app and its options menu, through FirstActivity's own screens. */
public class StartAndMenuTest extends AppTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app through its launcher intent, without waiting or closing anything. */
	private static FirstActivity launch() {
		// The launcher intent starts FirstActivity as the home screen would.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
	}

	private static void waitForMenu(final FirstActivity activity) {
		waitUntil(() -> activity.findViewById(R.id.btnChildMode) != null);
		// Waits for the menu's Child mode button, then lets dialogs queued after it appear.
		settle(100);
	}

	/** Picks an item of FirstActivity's own options menu. */
	private static void chooseMenuItem(FirstActivity activity, int id) {
		// A RoboMenu filled by the activity's own onCreateOptionsMenu lets items be found by id.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The true result shows the activity handled the item rather than passing it on.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(id)));
	}

	@Test
	public void launchShowsSplashThenMenuWithFirstRunChangelogAndHowToDialogs() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// Only create has run, so the splash is up and the menu is not.
		ActivityController<FirstActivity> starting = Robolectric.buildActivity(FirstActivity.class, launch).create();
		FirstActivity first = starting.get();
		assertNull("menu before the splash time", first.findViewById(R.id.btnChildMode));
		assertTrue(texts(first.getWindow().getDecorView()).contains("Suzzle"));
		starting.start().postCreate(null).resume().visible();
		// The cookie notice comes first; its positive button leads to the privacy disclaimer.
		AlertDialog cookies = (AlertDialog) waitForDialogWith("Tap Details to read more.");
		cookies.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Dialog disclaimer = waitForDialogWith("INFORMATIVA SU COOKIE E PRIVACY");
		((AlertDialog) disclaimer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitForMenu(first);
		String menuTexts = texts(first.getWindow().getDecorView());
		for (String button : new String[] {"Child mode", "Training", "Play online", "Facebook account", "Suzzle account"}) {
			assertTrue(button, menuTexts.contains(button));
		}
		// the version code (2) grew from none: the changelog, then the how-to with "don't show again"
		Dialog changelog = waitForDialogWith("ChangeLog ver. 1.1");
		changelog.findViewById(R.id.dialog_webview_close).performClick();
		Dialog howTo = waitForDialogWith("How to play");
		// The first-run how-to offers the "don't show again" box.
		assertEquals(View.VISIBLE, howTo.findViewById(R.id.cb_howto).getVisibility());
		howTo.findViewById(R.id.dialog_webview_close).performClick();
		// The read defaults to true, so false proves that closing with the box unticked wrote the
		// preference.
		assertFalse(Utility.getBooleanPref(app(), Utility.PREF_PERSONAL_DONT_SHOW, true));

		// second start: no cookie dialog, no changelog, the how-to again; "don't show again" ticked
		FirstActivity second = launch();
		waitForMenu(second);
		assertFalse(dialogTexts().contains("Cookies"));
		assertFalse(dialogTexts().contains("ChangeLog"));
		howTo = waitForDialogWith("How to play");
		((CheckBox) howTo.findViewById(R.id.cb_howto)).setChecked(true);
		howTo.findViewById(R.id.dialog_webview_close).performClick();
		// This read defaults to false, so true proves the ticked box was saved.
		assertTrue(Utility.getBooleanPref(app(), Utility.PREF_PERSONAL_DONT_SHOW, false));

		FirstActivity third = launch();
		waitForMenu(third);
		// With the box saved and the version already seen, the third start shows no dialog.
		assertNull(shownDialog());

		// back asks before closing; "no" keeps the app
		third.onBackPressed();
		Dialog ask = waitForDialogWith("Do you want to close the app?");
		((Button) ask.findViewById(R.id.dialog_choose_option_right)).performClick();
		assertFalse(ask.isShowing());
		assertFalse(third.isFinishing());
	}

	@Test
	public void menuOpensSettingsHelpShareAndFeedbackMail() {
		FirstActivity menu = launchMenu();

		chooseMenuItem(menu, R.id.action_settings);
		SettingsActivity settings = followStartedActivity(menu, SettingsActivity.class);
		// The settings screen holds the side width preference.
		assertNotNull(settings.findPreference(Utility.PREF_SIDE_WIDTH));

		chooseMenuItem(menu, R.id.action_help);
		Dialog help = waitForDialogWith("How to play");
		// From the menu, the how-to hides the checkbox and loads the English page from the assets.
		assertEquals(View.GONE, help.findViewById(R.id.cb_howto).getVisibility());
		assertEquals("file:///android_asset/eng/howto.html",
				shadowOf((WebView) help.findViewById(R.id.dialog_webview_content)).getLastLoadedUrl());
		help.findViewById(R.id.dialog_webview_close).performClick();

		chooseMenuItem(menu, R.id.action_share);
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		// Sharing goes through a chooser that wraps a plain-text SEND intent naming the app.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Suzzle"));

		chooseMenuItem(menu, R.id.action_feedback);
		Dialog feedback = shownDialog();
		((Spinner) feedback.findViewById(R.id.spinFeedbackType)).setSelection(1);
		((EditText) feedback.findViewById(R.id.edtTextName)).setText("Anna");
		((EditText) feedback.findViewById(R.id.edtFeedbackBody)).setText("The clock stops");
		feedback.findViewById(R.id.btnSendFeedback).performClick();
		chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Bug report - Suzzle ver. 1.1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail text is the body, a blank line, then the name.
		assertEquals("The clock stops\n\nAnna", mail.getStringExtra(Intent.EXTRA_TEXT));
		// The mail goes to exactly one address.
		assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
	}
}
