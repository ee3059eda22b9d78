/*
 * Drives LoginDialog on a freshly set-up MobileReplicaActivity and checks what the user sees and
 * what is left behind: the values collected in reported, the user fields of DataHolder, and the
 * credentials read back through MobileReplicaController. The before-method resets the static
 * DataHolder fields because they outlive each test. Each dialog action is a button click followed
 * by draining the main looper. Steps that wait on the server are polled through AppRun until a
 * result dialog or a callback value appears.
 */
package it.gear.mobilereplica.activities.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import it.gear.mobilereplica.AppRun;
import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.TokenController;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.tasks.BackgroundManager;
import it.gear.mobilereplica.tasks.LoginTask;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

/** The login dialog on the main screen: login (J27), logout (J28), password recovery and activation mail (J30). */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

	private MobileReplicaActivity main;
	/**
	 * Collects every boolean the dialog hands to its callback: true after a login, false after a
	 * logout, and nothing while the form stays open.
	 */
	private final List<Boolean> reported = new ArrayList<>();

	@Before
	public void start() throws Exception {
		AppRun.host();
		DataHolder.mUser = "";
		DataHolder.mUserVerified = 0;
		DataHolder.sWrongPasswordMode = false;
		main = Robolectric.buildActivity(MobileReplicaActivity.class).setup().get();
		// Gives the main screen's start-up work time to finish before any dialog under test is
		// opened.
		AppRun.settle(2);
	}

	private AlertDialog showing() {
		return (AlertDialog) AppRun.dialog();
	}

	/** Waits for a message dialog (after the task's progress dialog) and returns its texts. */
	private String message() {
		AppRun.until(() -> AppRun.dialog() instanceof MobileReplicaDialog, 10);
		// Joins every text in the dialog with a bar, so callers can check with contains without
		// caring which view holds the message.
		return String.join("|", AppRun.texts(showing().getWindow().getDecorView()));
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the click handlers and anything they post before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in through the form as reader@company.example and waits for the result. */
	private AlertDialog logIn() {
		new LoginDialog().createLoginDialog(main, reported::add, false);
		AlertDialog form = showing();
		((EditText) form.findViewById(R.id.username_edit)).setText("reader@company.example");
		((EditText) form.findViewById(R.id.password_edit)).setText("Reader2024");
		press(form, DialogInterface.BUTTON_POSITIVE);
		// The callback is awaited rather than a dialog, and the form is returned so callers can
		// check that it has closed.
		AppRun.until(() -> !reported.isEmpty(), 10);
		return form;
	}

	@Test
	public void logsInWithUserAndPassword() {
		AlertDialog form = logIn();

		// Exactly one callback, and it reports success.
		assertEquals(List.of(true), reported);
		assertFalse(form.isShowing());
		assertEquals("reader@company.example", DataHolder.mUser);
		assertEquals(1, DataHolder.mUserVerified);
		// Stored credentials come back as a two-element array of user and password.
		assertArrayEquals(new String[]{"reader@company.example", "Reader2024"}, MobileReplicaController.getNewInstance().getUserData(main));
	}

	@Test
	public void emptyFieldsAndWrongPasswordKeepTheFormOpen() {
		new LoginDialog().createLoginDialog(main, reported::add, false);
		AlertDialog form = showing();
		EditText user = form.findViewById(R.id.username_edit);
		EditText pwd = form.findViewById(R.id.password_edit);
		// OK on an empty form sets an error on each field, made of that field's hint, a space and
		// the not-valid text.
		press(form, DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.username_field_hint) + " " + main.getString(R.string.not_valid_message), String.valueOf(user.getError()));
		assertEquals(main.getString(R.string.password_field_hint) + " " + main.getString(R.string.not_valid_message), String.valueOf(pwd.getError()));

		user.setText("reader@company.example");
		pwd.setText("Wrong2024");
		press(form, DialogInterface.BUTTON_POSITIVE);
		// The wrong password comes back from the server as the login-failed message, and closing
		// that message returns to the form, which shows the same text in its error line.
		assertTrue(message().contains(main.getString(R.string.pref_connection_state_login_failed)));
		press(showing(), DialogInterface.BUTTON_POSITIVE);

		TextView error = form.findViewById(R.id.error_msg);
		assertTrue(form.isShowing());
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(main.getString(R.string.pref_connection_state_login_failed), error.getText().toString());
		// With no login, nothing is reported or stored, and the stored data reads back as the
		// string "null" for both fields.
		assertTrue(reported.isEmpty());
		assertEquals("", DataHolder.mUser);
		assertArrayEquals(new String[]{"null", "null"}, MobileReplicaController.getNewInstance().getUserData(main));
	}

	@Test
	public void logoutAfterTheWarningForgetsTheUser() {
		// Stores a user and a token pair so that createLoginURL finds someone signed in.
		MobileReplicaController.getNewInstance().saveUserData(main, "reader@company.example", main.getPackageName(), true);
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("ACCESS_TOKEN", "a.b.c").putString("REFRESH_TOKEN", "r").commit();
		LoginDialog login = new LoginDialog();

		// With a user stored, createLoginURL returns LOGOUT and shows the delete-all warning
		// instead of returning an address.
		assertEquals("LOGOUT", login.createLoginURL(main, reported::add));
		assertTrue(message().contains(main.getString(R.string.delete_all_warning_message)));
		// Declining the warning keeps the stored user.
		press(showing(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("reader@company.example", MobileReplicaController.getNewInstance().getUserData(main)[0]);

		// Accepting the second warning reports false, clears the user, the access token and the
		// stored credentials, and after that createLoginURL returns the sign-in page address.
		login.createLoginURL(main, reported::add);
		press(showing(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of(false), reported);
		assertEquals("", DataHolder.mUser);
		assertEquals("", TokenController.loadAccessToken(main));
		assertArrayEquals(new String[]{"null", "null"}, MobileReplicaController.getNewInstance().getUserData(main));
		assertEquals(main.getString(R.string.one_id_login), new LoginDialog().createLoginURL(main, reported::add));
	}

	@Test
	public void recoversThePasswordByMail() {
		new LoginDialog().createLoginDialog(main, reported::add, false);
		AlertDialog form = showing();
		((EditText) form.findViewById(R.id.username_edit)).setText("reader");
		// The recovery dialog starts with the username typed in the form; that value is not an
		// e-mail address, so OK sets the prompt-plus-not-valid error and leaves the dialog open.
		form.findViewById(R.id.forgot_password).performClick();
		AlertDialog recover = showing();
		EditText email = recover.findViewById(R.id.email);
		assertEquals("reader", email.getText().toString());
		press(recover, DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.prompt_email) + " " + main.getString(R.string.not_valid_message), String.valueOf(email.getError()));
		assertTrue(recover.isShowing());

		email.setText("reader@company.example");
		press(recover, DialogInterface.BUTTON_POSITIVE);
		// A valid address closes both dialogs, and the server's answer then arrives as a separate
		// message.
		assertFalse(recover.isShowing() || form.isShowing());
		assertTrue(message().contains(main.getString(R.string.retrieve_password_success)));
		press(showing(), DialogInterface.BUTTON_POSITIVE);

		// an address the server does not know: its message
		new LoginDialog().createLoginDialog(main, reported::add, false);
		showing().findViewById(R.id.forgot_password).performClick();
		recover = showing();
		((EditText) recover.findViewById(R.id.email)).setText("ghost@company.example");
		press(recover, DialogInterface.BUTTON_POSITIVE);
		// For an address the server does not know, the server's own text is shown rather than an
		// app string.
		assertTrue(message().contains("Unknown email address"));
	}

	@Test
	public void changingCredentialsOfAStoredUserAsksForThePasswordWithTheUsernameLocked() {
		MobileReplicaController.getNewInstance().saveUserData(main, "reader@company.example", "Old2024", true);
		// With true, the form is filled from the stored user with the username field disabled, so
		// only the password can be changed.
		new LoginDialog().createLoginDialog(main, reported::add, true);
		EditText user = showing().findViewById(R.id.username_edit);
		assertEquals("reader@company.example", user.getText().toString());
		assertFalse(user.isEnabled());
		assertTrue(showing().findViewById(R.id.password_edit).isEnabled());
	}

	@Test
	public void resendsTheActivationMailWhenCredentialsMustChange() {
		// a stored user whose password no longer decrypts (its key is gone): the form asks for it again
		MRDBAdapter db = new MRDBAdapter();
		db.createOrOpenDB(main);
		db.insertIntoUsers("newbie@company.example", "bG9zdA==", "", true);
		db.close();

		new LoginDialog().createLoginDialog(main, reported::add, true);
		AlertDialog form = showing();
		assertEquals("newbie@company.example", ((EditText) form.findViewById(R.id.username_edit)).getText().toString());
		assertEquals("", ((EditText) form.findViewById(R.id.password_edit)).getText().toString());
		TextView resend = form.findViewById(R.id.resend_activation_email);
		// The resend link is visible in this case; clicking it closes the form, and the server's
		// result comes back as a message.
		assertEquals(View.VISIBLE, resend.getVisibility());
		resend.performClick();
		assertFalse(form.isShowing());
		assertTrue(message().contains(main.getString(R.string.resend_activation_email_success)));
	}

	@Test
	public void retryAfterAFailedFirstLoginIsNoNewAccount() {
		// A failed login made directly through LoginTask, with a callback that ignores its code;
		// the later login through the form must still succeed and store the new password.
		new BackgroundManager().execute(new LoginTask(main, "reader@company.example", "Wrong2024", code -> { }, true, false));
		assertTrue(message().contains(main.getString(R.string.pref_connection_state_login_failed)));
		// The dialog is cancelled rather than answered, then the looper is drained so its cancel
		// handling has run before the next login.
		showing().cancel();
		shadowOf(Looper.getMainLooper()).idle();

		logIn();
		assertEquals(List.of(true), reported);
		assertArrayEquals(new String[]{"reader@company.example", "Reader2024"}, MobileReplicaController.getNewInstance().getUserData(main));
	}
}
