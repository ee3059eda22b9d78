/*
 * Exercises static helpers of Common under Robolectric: file-extension parsing, PDF password
 * derivation, unzip into a document folder, the cover bitmap cache keyed by name, and the toolbar
 * translation driven by onMainContentScrolled. Files are written under the application's files
 * directory. The toolbar test attaches a toolbar 50 pixels high to an activity. After each scroll
 * call it advances the main looper by one second, so the translation has settled before it is
 * read.
 */
package it.gear.mobilereplica.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void fileExtensionIsTheLowerCaseTextAfterTheLastDot() {
		// The extension is lower-cased and taken after the last dot only, so the dot before 2024
		// and the one in pdf.dr do not count.
		assertEquals("pdf", Common.getFileExtension("/docs/issue.2024.PDF"));
		assertEquals("dr", Common.getFileExtension("issue.pdf.dr"));
		// Dots in the directory part give no extension when the file name has none; null also
		// gives the empty string.
		assertEquals("", Common.getFileExtension("/data/it.gear.app/files/noext"));
		assertEquals("", Common.getFileExtension(null));
	}

	@Test
	public void pdfPasswordIsStableForTheSameInputAndDiffersForAnother() {
		String password = Common.getPdfPassword("hash1" + "device", "it.gear.app");
		assertEquals(password, Common.getPdfPassword("hash1" + "device", "it.gear.app"));
		assertNotEquals(password, Common.getPdfPassword("hash2" + "device", "it.gear.app"));
		// Only the stability, the difference between inputs and the upper length bound are
		// checked, not a format.
		assertTrue(password.length() <= 32);
	}

	@Test
	public void unzipExtractsInsideTheFolderAndSkipsEntriesLeadingOutside() throws Exception {
		File folder = new File(context.getFilesDir(), "doc");
		folder.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "doc.zip")))) {
			// This entry's name climbs out of the folder; after unzip, evil.txt must not exist one
			// level up, in the files directory.
			zip.putNextEntry(new ZipEntry("../evil.txt"));
			zip.write("evil".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("media/doc.pdf"));
			zip.write("pdf".getBytes(StandardCharsets.UTF_8));
		}

		Common.unzip(folder.getPath() + File.separator, "doc.zip", true);

		assertEquals("pdf", Common.readFileAsString(new File(folder, "media/doc.pdf").getPath()));
		assertFalse(new File(context.getFilesDir(), "evil.txt").exists());
	}

	@Test
	public void coverCacheSavesValidatesAndLoads() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

		// Nothing is cached under cover1 before saveFile, so isValid is false at first.
		assertFalse(Common.isValid(context, "cover1"));
		Common.saveFile(context, new ByteArrayInputStream(png.toByteArray()), "cover1");

		assertTrue(Common.isValid(context, "cover1"));
		Bitmap cover = Common.loadBitmap(context, "cover1");
		assertNotNull(cover);
		// The loaded bitmap is 4×3, the same size as the PNG that was saved.
		assertEquals(4, cover.getWidth());
		assertEquals(3, cover.getHeight());
	}

	@Test
	public void toolbarHidesWhenScrollingDownAndShowsWhenScrollingUpOrAtTop() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Toolbar toolbar = new Toolbar(new ContextThemeWrapper(activity, androidx.appcompat.R.style.Theme_AppCompat));
		activity.addContentView(toolbar, new ViewGroup.LayoutParams(100, 50));
		shadowOf(Looper.getMainLooper()).idle();

		// With the toolbar 50 px high, hiding moves it up by its full height, to -50.
		assertEquals(-50f, scroll(toolbar, Integer.MAX_VALUE, Integer.MAX_VALUE), 0f);
		// A direction of 0 leaves the toolbar where it was (still -50).
		assertEquals(-50f, scroll(toolbar, Integer.MAX_VALUE, 0), 0f);
		assertEquals(0f, scroll(toolbar, Integer.MAX_VALUE, Integer.MIN_VALUE), 0f);
		assertEquals(-50f, scroll(toolbar, Integer.MAX_VALUE, Integer.MAX_VALUE), 0f);
		// A topState of 0 shows the toolbar again even though the direction is downward.
		assertEquals(0f, scroll(toolbar, 0, Integer.MAX_VALUE), 0f);
		// A null toolbar must not throw.
		Common.onMainContentScrolled(0, Integer.MIN_VALUE, null);
	}

	private static float scroll(Toolbar toolbar, int topState, int direction) {
		Common.onMainContentScrolled(topState, direction, toolbar);
		// One second of main-looper time lets any delayed or animated translation finish before
		// getTranslationY is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return toolbar.getTranslationY();
	}
}
