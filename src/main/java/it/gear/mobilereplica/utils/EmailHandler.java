/*
 * Sends an email through the system chooser. It fills an ACTION_SEND_MULTIPLE intent with the
 * recipients, subject and HTML-rendered body, and turns each attachment path into a FileProvider
 * content URI. Every package that resolves the chooser gets read and write access to those URIs,
 * then the chooser starts. If no activity can take the intent, a dialog says email is not
 * configured.
 */
package it.gear.mobilereplica.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.core.content.FileProvider;

import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.wki.edicolapro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EmailHandler {

	/**
	 * to and cc are each sent as a one-element array, and type becomes the intent's MIME type.
	 * When attachments is null, no stream extra is added.
	 */
	public static void sendEmail(Context mContext, String to, String cc, String subject, String body, String type, List<String> attachments) {
		try {
			Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			emailIntent.setType(type);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
			emailIntent.putExtra(Intent.EXTRA_CC, new String[] { cc });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// for Android N and above
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
			} else {
				// deprecated in Android N
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
			}
			Intent chooserIntent = Intent.createChooser(emailIntent, mContext.getString(R.string.send_email_using_message));
			List<ResolveInfo> resInfos = mContext.getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
			ArrayList<Uri> uris = new ArrayList<Uri>();
			if (attachments != null) {
				for (String path : attachments) {
					File fileIn = new File(path);
					// The authority is the app's package name plus ".provider" and must match the
					// declared provider. FileProvider throws IllegalArgumentException for a file
					// outside its configured paths, and this method does not catch that exception.
					Uri u = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", fileIn);
					uris.add(u);
					// Besides the flags set on the intent, each URI is granted by name to every
					// package the chooser query returned.
					for (ResolveInfo resolveInfo : resInfos) {
						String packageName = resolveInfo.activityInfo.packageName;
						mContext.grantUriPermission(packageName, u, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				}
				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}
			mContext.startActivity(chooserIntent);

		} catch (ActivityNotFoundException ne) {
			new MobileReplicaDialog(mContext, mContext.getString(R.string.email_not_configured_warning)).show();
		} catch (ClassCastException ce) {
			ce.getMessage();
		}
	}

}
