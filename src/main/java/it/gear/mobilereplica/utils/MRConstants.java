/*
 * Holds app-wide constants read by other classes: activity and permission request codes, timeouts
 * in milliseconds, dialog and action kinds, subscription type and status strings, device model
 * lists, byte size limits, share and media kinds, and sort orders. Values in each group are plain
 * ints, so only the place that reads a value gives it meaning.
 */
package it.gear.mobilereplica.utils;

import android.graphics.Color;

public class MRConstants {

	public static final String	REMOTE_LOGGER_URL	= "http://logger.example/trace/index.php";
	public static final String	FLURRY_APP_ID		= "YOUR_FLURRY_APP_ID";
	public static final String	TAG					= "MobileReplica";

	/**
	 * Unlike the rest, this field and the two request codes below are not final. They are not
	 * compile-time constants, and any class can reassign them.
	 */
	public static int			NOTE_EDIT_TEXT_MIN_LINES	= 3;

	public static int			NOTE_ACTIVITY_REQUEST_CODE	= 2105;
	public static int			TOC_ACTIVITY_REQUEST_CODE	= 15986;

	public static final int		MODIFY_FINISH_MENU_ITEM		= 210584;

	public static final String	MODEL_NEXUS_6		= "Nexus 6";
	/**
	 * Model lists are pipe-delimited with a pipe at both ends, so a search for "|" + model + "|"
	 * can match only a whole entry. The two MODEL_SAMSUNG_S6 literals join at "SCV31|SM-G925F|",
	 * which keeps exactly one pipe between entries.
	 */
	public static final String	MODEL_MOTO_X_FORCE	= "|XT1580|XT1581|";
	public static final String	MODEL_SAMSUNG_S6	= "|SM-G920F|SM-G920I|SM-G920X|SAMSUNG-SM-G920AZ|SAMSUNG-SM-G920A|SM-G920W8|SM-G9200|SM-G9208|SM-G9209|SM-G920K|SM-G920L|SM-G920T1|SM-G920S|SM-G920P|SM-G920T|SM-G920R4|SM-G920V|SCV31|" +
																"SM-G925F|SM-G925I|SM-G925X|SAMSUNG-SM-G925A|SM-G925W8|SM-G9250|SM-G925K|SM-G925L|SM-G925S|SM-G925P|SM-G925T|SM-G925R4|SM-G925V|";

	public static final String	MANUFACTURER_MOTOROLA	= "motorola";
	public static final String	MANUFACTURER_SAMSUNG	= "samsung";

	/**
	 * Millisecond values: 4000 is four seconds.
	 */
	public static final int		BACK_BUTTON_PRESS_INTERVAL		= 4000;
	public static final int		SUBSCRIPTION_REQUEST_CODE		= 11111;
	public static final int		REGISTER_ACCOUNT_REQUEST_CODE	= 26523;

	public static final int		TOAST_TIME_OUT_3				= 3000;
	public static final int		TOAST_TIME_OUT_4				= 4000;

	public static final int		DIALOG_STANDARD			= 1;
	public static final int		DIALOG_WITH_ONE_BUTTON	= 2;
	public static final int		DIALOG_WITH_TWO_BUTTON	= 3;
	public static final int		DIALOG_WITH_THREE_BUTTON= 4;

	/**
	 * These values overlap DIALOG_WITH_TWO_BUTTON and DIALOG_WITH_THREE_BUTTON (3 and 4), so the
	 * two groups can be told apart only by where they are read.
	 */
	public static final int		OPEN_URL		= 3;
	public static final int		DO_NOTHING		= 4;

	public static final String	CLOSE_SCREEN_ACTION	= "CLOSE_ACTIVITY";

	public static final String	STATUS_ACTIVE		= "active";
	public static final String	TYPE_DEMO			= "demo";
	public static final String	TYPE_INAPP_NON_CONSUMABLE	= "inapp";
	public static final String	TYPE_SUBS			= "subscription";

	public static final int		CONNECTED_SUCCESSFULLY	= 1;
	public static final int		NOT_AUTHORIZED			= 2;
	public static final int		NO_CONNECTION			= 3;

	public static final int		CONNECTION_TIME_OUT		= 2000;
	public static final int		SPLASH_SCREEN_TIME_OUT	= 2000;

	public static final int		DOWNLOAD_BOOK		= 1;
	public static final int		DOWNLOAD_PREVIEW	= 2;
	public static final int		DOWNLOAD_LEVEL_2	= 3;


	// Single page and double page view
	public static final int		SINGLE_PAGE	= 0;
	public static final int		DOUBLE_PAGE	= 1;

	// Request codes for write storage permission
	public static final int		EMAIL_PERMISSIONS_REQUEST_WRITE_SDCARD = 12563;
	/**
	 * All request codes in this class stay below 65536, the limit androidx activities place on
	 * request codes; MODIFY_FINISH_MENU_ITEM is a menu id and is not bound by it.
	 */
	public static final int		SHARE_PERMISSIONS_REQUEST_WRITE_SDCARD = 18433;
	public static final int		PRINT_PERMISSIONS_REQUEST_WRITE_SDCARD = 34493;

	/**
	 * 512 * 1000 is 512,000 bytes, slightly under 512 * 1024 = 524,288.
	 */
	public static final int		EMAIL_ATTACHMENT_SIZE_CHECK_LIMIT	= 512 * 1000;


	public static final String	DOWNLOAD_FINISHED_RECEIVER_ACTION = "it.gear.mobilereplica.DOWNLOAD_FINISHED";

	/**
	 * 50 * 1024 * 1024 = 52,428,800, computed as an int and widened to long.
	 */
	public static final long	BIG_DOCUMENT_SIZE	= 50 * 1024 * 1024;//Bytes i.e. 50MB

	/**
	 * Color.WHITE is opaque white, 0xFFFFFFFF.
	 */
	public static final int		BITMAP_ERASE_COLOR	= Color.WHITE;

	public static final int		SHARE_VIA_FACEBOOK		= 1;
	public static final int		SHARE_VIA_TWITTER		= 2;
	public static final int		SHARE_VIA_LINKEDIN		= 3;

	public static final int		EMBEDDED_MEDIA			= 1;
	public static final int		ATTACHED_MEDIA			= 2;
	public static final int		EXTRACTED_MEDIA			= 3;
	/**
	 * ENCRYPT_MAX_SIZE and BYTE_LIMIT both equal 5 * 1024 * 1024 = 5,242,880 bytes, one as a long
	 * and one as an int.
	 */
	public static final long	ENCRYPT_MAX_SIZE		= 5 * 1024L * 1024L;
	public static final int		BYTE_LIMIT				= 5 * 1024 * 1024;

	public static final int		TABLET_FONT_SIZE		= 18;
	public static final int		TABLET_LARGE_FONT_SIZE	= 24;

	public static final int		ORDER_BY_CATEGORY	= 3;
	public static final int		ORDER_BY_DATE		= 4;
	public static final int		ORDER_BY_TITLE		= 5;
	public static final int		ORDER_BY_ISSUES		= 6;

	public static final String	COMMAND_FILE		= "commands_webApp.txt";

}
