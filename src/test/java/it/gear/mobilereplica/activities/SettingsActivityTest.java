/*
 * Builds the settings screen and its PreferenceFragment for each test, then works each preference
 * by tapping its row in the fragment's list view, the path a user's tap takes. The tests read what
 * each tap left behind: a stored boolean, a summary text, the intent queued for the info screen
 * with its title and asset address, the permission request and its denied dialog, and the mail
 * intent with its zip attachment. FileProvider's static cache is cleared before the screen is
 * built, so each test's storage roots are built afresh.
 */
package it.gear.mobilereplica.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import it.gear.mobilereplica.AppRun;
import it.gear.wki.edicolapro.R;

/** J33: each preference of the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private SettingsActivity settings;
	private PreferenceFragment fragment;

	@Before
	public void setUp() throws Exception {
		AppRun.host();
		// FileProvider keeps the storage roots of the first test that used it; each test has its own
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// sCache is a private static field, so access checks are lifted and it is read with a null
		// receiver.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Runs posted work so the fragment transaction has executed and findFragmentById can find
		// the fragment.
		ShadowLooper.idleMainLooper();
		fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void preferencesKeepTheirValuesAndBackReportsNoViewChange() {
		// read at launch by the automatic download of the latest issues (J10)
		click(R.string.pref_automatic_download_title);
		// The preference's key is its title string, and one tap turns the default false into true.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(settings.getString(R.string.pref_automatic_download_title), false));
		assertEquals("1.0", fragment.findPreference(settings.getString(R.string.pref_app_version)).getSummary());

		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		// Back must leave RESULT_CANCELED with no result intent.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		assertNull(shadowOf(settings).getResultIntent());
	}

	@Test
	public void infoItemsOpenTheirPageInTheInfoScreen() throws Exception {
		int[] items = {R.string.pref_info_privacy, R.string.faq, R.string.pref_info_copyright, R.string.pref_info_sdk, R.string.contact_us};
		// The two arrays are parallel: the title at index i must open the page at index i, so
		// their orders must stay matched.
		String[] pages = {"privacy/mr_privacy_en.html", "faq/faq_en.html", "license/license_en.html", "notices/pdf_en.html", "about/contact_en.html"};
		for (int i = 0; i < items.length; i++) {
			click(items[i]);
			Intent page = shadowOf(settings).getNextStartedActivity();
			assertEquals(InfoPageActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(settings.getString(items[i]), page.getStringExtra("Title"));
			// The content address is the page's asset path under the Android asset prefix.
			assertEquals("file:///android_asset/" + pages[i], page.getStringExtra("ContentUrl"));
			// Opening the asset throws when the page is not packaged, so each address points at a
			// real file.
			settings.getAssets().open(pages[i]).close();
		}
	}

	@Test
	public void sendFeedbackAsksPermissionsThenMailsTheReport() {
		click(R.string.pref_send_feedback);
		// The permission request appears as an activity started for result, whose extra lists the
		// permissions asked, in order.
		String[] asked = shadowOf(settings).getNextStartedActivityForResult().intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS}, asked);

		// The callback is called directly in place of the system's answer, with both permissions
		// denied.
		fragment.onRequestPermissionsResult(12563, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		AlertDialog denied = (AlertDialog) AppRun.dialog();
		assertEquals(settings.getString(R.string.permission_denied_msg), shadowOf(denied).getMessage().toString());
		// The positive button opens the app's own system settings page, addressed by package:
		// followed by the package name.
		denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Uri.parse("package:" + settings.getPackageName()), shadowOf(settings).getNextStartedActivity().getData());

		// With both permissions granted and storage mounted, the next tap goes straight to the
		// mail.
		shadowOf(settings.getApplication()).grantPermissions(asked);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent mail = mailSent();
		assertEquals(settings.getString(R.string.feedback_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("report.zip", attached.get(0).getLastPathSegment());
	}

	private Intent mailSent() {
		click(R.string.pref_send_feedback);
		// The started intent is a wrapper whose EXTRA_INTENT holds the mail intent, so that inner
		// intent is returned.
		return shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Taps the preference's row in the settings list. */
	private void click(int key) {
		Preference preference = fragment.findPreference(settings.getString(key));
		// Fails at once when the key has no preference, rather than quietly tapping nothing.
		assertNotNull(preference);
		ListView list = fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Rows are matched by identity because the adapter's items are the Preference objects
		// themselves; performItemClick goes through the list's item-click handling, as a real tap
		// would.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == preference)
				list.performItemClick(list, i, adapter.getItemId(i));
		// Runs work the click posted, such as dialogs or started activities, before the caller
		// checks them.
		ShadowLooper.idleMainLooper();
	}
}
