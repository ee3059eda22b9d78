// Stand-in for DialogAction of material-dialogs 0.9.x (its AAR needs the Android Support Library,
// which is not served): which button was pressed.
package com.afollestad.materialdialogs;

public enum DialogAction {
	POSITIVE,
	/**
	 * There is no NEUTRAL value here, unlike material-dialogs, which also has NEUTRAL.
	 */
	NEGATIVE
}
