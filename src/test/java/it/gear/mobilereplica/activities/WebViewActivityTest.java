/*
 * Checks that asking PDFController to open a web address starts WebViewActivity with an intent
 * that, once the activity is built from it, loads exactly that address into a WebView in the
 * window's view tree, and that releasing the back key finishes the activity.
 */
package it.gear.mobilereplica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import it.gear.mobilereplica.controller.PDFController;

/** J35: a web document opens in the Cordova web view. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Test
	public void webDocumentLoadsItsAddressAndBackCloses() {
		String uri = "https://127.0.0.1:8443/webdocs/weekly_news_special/index.html";
		Activity issue = Robolectric.buildActivity(Activity.class).setup().get();
		PDFController.getInstance().openWebView(issue, uri);
		// Robolectric only records the intent started from the plain host activity, so the test
		// reads it back and builds the web activity from it by hand.
		Intent started = shadowOf(issue).getNextStartedActivity();
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		// Runs posted main-thread work so the load has happened before the last loaded URL is
		// read.
		ShadowLooper.idleMainLooper();

		assertEquals(uri, shadowOf(find(web.getWindow().getDecorView())).getLastLoadedUrl());
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
	}

	/**
	 * Depth-first search that returns the first WebView or null; the loop condition also ends the
	 * walk at leaf views, which are not ViewGroups.
	 */
	private static WebView find(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}
}
