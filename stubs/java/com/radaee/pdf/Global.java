// Stand-in for Global of the Radaee PDF SDK (commercial, not served): the settings the app reads
// and writes. PDFBox needs no licence or font set-up.
package com.radaee.pdf;

import android.app.Activity;

public class Global {

	/** Folder for temporary files: the app's cache folder once Init has run. */
	public static String tmp_path;
	/** Reader layout: 2 = page curl, 3 = the other mode (set by the settings). */
	public static int def_view;

	public static void Init(Activity act) {
		tmp_path = act.getCacheDir().getPath();
	}
}
