package it.gear.mobilereplica.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import org.apache.commons.lang.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import it.gear.mobilereplica.model.Issue;

/**
 * Static helpers shared by the screens, tasks and controllers. Covers are cached by name in the
 * app's files dir; documents live in per-document folders under getAppFolderPath.
 */
public final class Common {

	private Common() {
	}

	// ---- files

	public static String getAppFolderPath(Context context) {
		// The trailing separator lets callers append a file or folder name directly.
		return context.getFilesDir().getAbsolutePath() + File.separator;
	}

	public static String getDBFolderPath(Context context) {
		// The app's databases folder, with a trailing separator.
		return context.getApplicationInfo().dataDir + File.separator + "databases" + File.separator;
	}

	static void copyStream(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KB chunks. Neither stream is closed here; the caller owns both.
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public static void copyFile(String src, String dst) throws IOException {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			copyStream(in, out);
		}
	}

	public static String getAssetAsString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(in, out);
		// Reads to the end and decodes as UTF-8, whatever the platform default is.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static String readFileAsString(String path) throws IOException {
		try (InputStream in = new FileInputStream(path)) {
			return getAssetAsString(in);
		}
	}

	/** Deletes a file or a directory with its content; true when it is gone. */
	public static boolean removeDirectory(File dir) {
		// listFiles is null for a plain file or an unreadable folder, so a file skips straight to
		// delete.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				removeDirectory(child);
			}
		}
		// Also true when delete fails because the path was already gone.
		return dir.delete() || !dir.exists();
	}

	public static void deleteCache(Context context) {
		File[] children = context.getCacheDir().listFiles();
		if (children != null) {
			for (File child : children) {
				removeDirectory(child);
			}
		}
	}

	/**
	 * Extracts folderPath + zipName into folderPath, an existing file is replaced only if
	 * overwrite. An entry whose path leads outside the folder is skipped.
	 */
	public static void unzip(String folderPath, String zipName, boolean overwrite) {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(folderPath + zipName))) {
			// Canonical base with a trailing separator, so a sibling such as /a/doc2 does not pass
			// the prefix check against /a/doc/.
			String base = new File(folderPath).getCanonicalPath() + File.separator;
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File out = new File(base, entry.getName());
				// An entry such as ../x resolves outside base and is skipped. An existing file is
				// kept unless overwrite is set.
				if (!out.getCanonicalPath().startsWith(base) || (!overwrite && out.exists())) {
					continue;
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Entries can come without their directory entries, so the parent folders are made
				// here.
				out.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(out)) {
					// copyStream stops at the end of the current entry, not at the end of the
					// archive.
					copyStream(zip, os);
				}
			}
		} catch (IOException e) {
			// An I/O error ends the extraction; files written before it stay, and the caller is
			// not told.
			e.printStackTrace();
		}
	}

	/** Text after the last '.' of the file name, lower case; "" if there is none. */
	public static String getFileExtension(String fileName) {
		if (fileName == null) {
			return "";
		}
		int dot = fileName.lastIndexOf('.');
		// A dot before the last '/' belongs to a folder name: "a.b/c" gives "". "name." gives ""
		// too.
		if (dot < 0 || dot < fileName.lastIndexOf('/')) {
			return "";
		}
		// The ROOT locale makes "PDF" lower to "pdf" on every device, so the MIME lookup matches.
		return fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	public static String getMimeType(String fileName) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(fileName));
		// MimeTypeMap gives null for an unknown or empty extension; callers get "" instead.
		return type == null ? "" : type;
	}

	/** Bare file name of a rich media movie path. */
	public static String getRichMediaName(String movie) {
		// Both / and \ count as separators. With neither, the whole string comes back, since -1 +
		// 1 = 0.
		return movie.substring(Math.max(movie.lastIndexOf('/'), movie.lastIndexOf('\\')) + 1);
	}

	public static String formatFileSize(Context context, int bytes) {
		return Formatter.formatFileSize(context, bytes);
	}

	// ---- cover cache (files dir)

	public static void saveFile(Context context, InputStream in, String name) throws IOException {
		// MODE_PRIVATE replaces any earlier file of this name in the files dir.
		try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			copyStream(in, out);
		}
	}

	public static boolean isValid(Context context, String name) {
		// A missing file has length 0, so a missing cover and an empty cover both count as
		// invalid.
		return new File(context.getFilesDir(), name).length() > 0;
	}

	public static Bitmap loadBitmap(Context context, String name) {
		// Null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(new File(context.getFilesDir(), name).getAbsolutePath());
	}

	// ---- bitmaps

	public static byte[] convertBitmapToByteArray(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Writes the bitmap as JPEG; null on failure. */
	public static File saveBitmapToFile(Bitmap bitmap, String path) {
		File file = new File(path);
		// Replaces any existing file at path. On failure the caller gets null, not an exception.
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A copy of the cover with the ribbon in its top-right corner and the text drawn on the
	 * ribbon at (x, y), turned 45 degrees.
	 */
	public static Bitmap addBitmapEffects(Bitmap src, Bitmap ribbon, String text, int textSize, int x, int y) {
		if (src == null) {
			return null;
		}
		// A mutable ARGB_8888 copy, so drawing leaves src untouched.
		Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		// Moves the origin to the ribbon's left edge at the top, so x and y are relative to the
		// ribbon. With no ribbon, the origin is the cover's right edge.
		canvas.translate(result.getWidth() - (ribbon == null ? 0 : ribbon.getWidth()), 0);
		if (ribbon != null) {
			canvas.drawBitmap(ribbon, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		}
		if (StringUtils.isNotEmpty(text)) {
			Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(textSize);
			textPaint.setColor(Color.WHITE);
			// Rotating about (x, y) tilts the text in place instead of moving it.
			canvas.rotate(45, x, y);
			canvas.drawText(text, x, y, textPaint);
		}
		return result;
	}

	// ---- device, security, text

	/** Stable id of this device (it seeds the PDF passwords). */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null; callers always get a String.
		return id == null ? "" : id;
	}

	/** Hex MD5 of seed and package name: the same input always gives the same password. */
	public static String getPdfPassword(String seed, String packageName) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((seed + packageName).getBytes(StandardCharsets.UTF_8));
			// Zero-padded to 32 hex digits. Without it, BigInteger would drop the digest's leading
			// zeros.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/** String id for a server error code, or -1 so the server's err_descr is shown. */
	public static int getErrorDescr(Context context, int errCode) {
		// Returns -1 for every code, so the server's description is the one shown.
		return -1;
	}

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isTablet(Context context, DisplayMetrics dm) {
		// The smaller side in dp decides: 1200 px at density 2.0 is 600 dp, which counts as a
		// tablet.
		return Math.min(dm.widthPixels, dm.heightPixels) / dm.density >= 600;
	}

	/** The year in UTC, so epoch 0 ("never") is 1970 in every time zone. */
	public static int getYearFromDate(Date date) {
		// A UTC calendar is used because a local zone west of UTC would put epoch 0 in 1969.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR);
	}

	/** The entries that are not null or blank. */
	public static String[] clean(String[] strings) {
		List<String> result = new ArrayList<>();
		// Keeps the original order. A null array throws.
		for (String s : strings) {
			if (StringUtils.isNotBlank(s)) {
				result.add(s);
			}
		}
		return result.toArray(new String[0]);
	}

	// ---- toolbar

	/**
	 * topState: 0 = content at the top, else scrolled. direction: Integer.MIN_VALUE = moving up,
	 * Integer.MAX_VALUE = moving down, 0 = no change. The toolbar shows at the top or when moving
	 * up, and slides out when moving down away from the top.
	 */
	public static void onMainContentScrolled(int topState, int direction, Toolbar toolbar) {
		if (toolbar == null || direction == 0) {
			return;
		}
		// At the top the toolbar shows whatever the direction is.
		boolean show = topState == 0 || direction == Integer.MIN_VALUE;
		// Sliding up by its own height hides the toolbar; 0 brings it back.
		toolbar.animate().translationY(show ? 0 : -toolbar.getHeight());
	}

	// ---- other screens and apps

	public static void goToExternalBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a context that is not an activity start the browser.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Opens the reader on the document; page is 0-based, -1 = none. */
	public static void goToPdfViewer(Context context, String pdfPath, int page, Issue issue) {
		// The issue travels through DataHolder, not the intent, so it must be set before the
		// reader starts.
		DataHolder.mIssueToView = issue;
		// The activity is named by a string, so renaming the class does not break compilation
		// here.
		Intent intent = new Intent().setClassName(context, "it.gear.mobilereplica.activities.PdfViewerActivity");
		intent.putExtra("pdfPath", pdfPath);
		intent.putExtra("page", page);
		context.startActivity(intent);
	}

	/** Plays a local video in the device's player. */
	public static void goToVideoPlayer(Context context, String path, String issueId) {
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4");
		// Grants read access to the content uri, without which the player cannot open the file.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	/** Opens the YouTube video whose link (or id) the file holds. */
	public static void goToYouTube(Context context, String path) {
		try {
			// Whitespace is trimmed so a trailing newline in the file does not end up in the url.
			String link = readFileAsString(path).trim();
			// Text starting with http is opened as is; anything else is taken as a video id and
			// put into the watch url.
			goToExternalBrowser(context, link.startsWith("http") ? link : "https://www.youtube.com/watch?v=" + link);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
