/*
 * Drives registration through activities built by Robolectric: the login dialog's register link
 * opens the form, each field is filled and then left so its check runs, and the form hands off to
 * the privacy screen and then the consents screen. Each finished screen's recorded result is
 * passed to the screen below it with receiveResult, and the last screen's effect is checked on the
 * server with verifyLogin. Other tests build the recovery screen or the form directly to check the
 * error label, the returned password, and a background registration task whose address and
 * password contain reserved characters.
 */
package it.gear.mobilereplica.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.gear.mobilereplica.AppRun;
import it.gear.mobilereplica.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.tasks.BackgroundManager;
import it.gear.mobilereplica.tasks.BackgroundTask;
import it.gear.mobilereplica.tasks.RegistrationProcedureTask;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

/** Registration from the login form: the form's checks, the consents, the server's account, then One ID (J29). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

	@Before
	public void start() throws Exception {
		AppRun.host();
		// Clears the static signed-in user so one test's login cannot carry over into the next.
		DataHolder.mUser = "";
	}

	/** Types into a field and leaves it, as the user moves to the next one; waits for a check it starts. */
	private static void fill(Activity screen, int field, String text) {
		EditText edit = screen.findViewById(field);
		edit.requestFocus();
		edit.setText(text);
		// Focus moves to the confirm-password field so the field just edited loses focus, which is
		// when its check runs.
		screen.findViewById(R.id.reg_confirm_password).requestFocus();
		// Waits, with a limit of 10, until the current dialog is no longer a ProgressDialog, so a
		// check that shows one has ended before the caller reads the error label.
		AppRun.until(() -> !(AppRun.dialog() instanceof ProgressDialog), 10);
	}

	/**
	 * Returns the label's text only while it is visible and an empty string while it is hidden, so
	 * comparing with an empty string means no error is shown.
	 */
	private static String error(Activity screen) {
		TextView error = screen.findViewById(R.id.reg_error);
		return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
	}

	@Test
	public void registersWithTheConsentsThenSignsInOnOneId() throws Exception {
		MobileReplicaActivity main = Robolectric.buildActivity(MobileReplicaActivity.class).setup().get();
		AppRun.settle(2);
		// The callback ignores the login outcome; only the dialog's register link is used.
		new LoginDialog().createLoginDialog(main, logged -> { }, false);
		AppRun.dialog().findViewById(R.id.register_user).performClick();
		RegistrationActivity form = AppRun.follow(5);

		fill(form, R.id.reg_email, "anna.rossi@company.example");
		fill(form, R.id.reg_confirm_email, "anna.rossi@company.example");
		fill(form, R.id.reg_password, "Sunrise2025");
		fill(form, R.id.reg_confirm_password, "Sunrise2025");
		// An empty result means every field passed its check, including both confirmations.
		assertEquals("", error(form));
		form.findViewById(R.id.register_button).performClick();
		PrivacyPolicyActivity privacy = AppRun.follow(5);
		privacy.findViewById(R.id.accept_button).performClick();
		AcknowledgementActivity consents = AppRun.follow(5);
		// Flags 1, 3 and 5 are agreed and 2 and 4 refused, so each flag carries its own choice.
		for (int choice : new int[]{R.id.privacy_flag_1_agree, R.id.privacy_flag_2_no_agree, R.id.privacy_flag_3_agree,
				R.id.privacy_flag_4_no_agree, R.id.privacy_flag_5_agree})
			consents.findViewById(choice).performClick();
		consents.findViewById(R.id.accept_button).performClick();
		assertTrue(consents.isFinishing());
		// The consents screen's recorded result goes to the privacy screen, which then finishes;
		// its own result then goes to the form.
		shadowOf(privacy).receiveResult(consents.getIntent(), Activity.RESULT_OK, shadowOf(consents).getResultIntent());
		assertTrue(privacy.isFinishing());
		shadowOf(form).receiveResult(privacy.getIntent(), Activity.RESULT_OK, shadowOf(privacy).getResultIntent());

		AppRun.until(form::isFinishing, 10);
		// The next started intent must carry the One ID sign-in address taken from resources.
		assertEquals(Uri.parse(main.getString(R.string.one_id_login)), AppRun.nextStarted().getData());
		// An empty string from verifyLogin marks a successful login, so the account exists with
		// this password.
		assertEquals("", MobileReplicaController.getNewInstance().verifyLogin(main, "anna.rossi@company.example", "Sunrise2025"));
	}

	@Test
	public void recoveryScreenShowsItsMessageWhenTheLoginFails() {
		RecoverCredentialsActivity recover = Robolectric.buildActivity(RecoverCredentialsActivity.class).setup().get();
		// Status 2 takes the failure path, which writes the failure message into the error label.
		recover.onLoginVerified(2);
		assertEquals(recover.getString(R.string.recover_credentials_failure), error(recover));
	}

	@Test
	public void recoveryScreenReturnsThePasswordEntered() {
		RecoverCredentialsActivity recover = Robolectric.buildActivity(RecoverCredentialsActivity.class).setup().get();
		((EditText) recover.findViewById(R.id.reg_password)).setText("Sunrise2025");
		// Status 1 takes the success path, which returns the typed password in the PASSWORD extra
		// of the result.
		recover.onLoginVerified(1);
		assertEquals("Sunrise2025", shadowOf(recover).getResultIntent().getStringExtra("PASSWORD"));
	}

	@Test
	public void refusesAKnownAddressAndAWeakPassword() {
		RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		// The server already knows this address, so leaving the field shows the inline error and
		// then a warning dialog naming the address.
		fill(form, R.id.reg_email, "reader@company.example");
		assertEquals(form.getString(R.string.email_already_exists), error(form));
		AppRun.until(() -> AppRun.dialog() instanceof MobileReplicaDialog, 5);
		assertTrue(AppRun.texts(AppRun.dialog().getWindow().getDecorView())
				.contains(form.getString(R.string.email_already_exists_warning, "reader@company.example")));
		((AlertDialog) AppRun.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the dismissal posted by the negative button before the next field is filled.
		shadowOf(Looper.getMainLooper()).idle();

		// This password differs from the accepted one only by having no capital letter.
		fill(form, R.id.reg_password, "sunrise2025");
		assertEquals(form.getString(R.string.weak_password), error(form));
		form.findViewById(R.id.register_button).performClick();
		// With an error still shown, the register tap must start no activity.
		assertEquals(null, AppRun.nextStarted());
	}

	@Test
	public void registersAnAddressAndPasswordWithReservedCharacters() {
		RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		// The form serves as both context and listener, with five consent flags in the order
		// agreed, refused, agreed, refused, agreed.
		RegistrationProcedureTask task = new RegistrationProcedureTask(form, "", RegistrationActivity.RegistrationProcedureType.REGISTER_ACCOUNT_PROCEDURE,
				form, "anna+news@company.example", "Sun&rise2025", new boolean[]{true, false, true, false, true});
		new BackgroundManager().execute(task);
		// The login is checked only once the task reports FINISHED.
		AppRun.until(() -> task.getStatus() == BackgroundTask.Status.FINISHED, 10);
		// The login succeeds only if the plus sign and the ampersand were stored unchanged, so
		// they must survive encoding into the request.
		assertEquals("", MobileReplicaController.getNewInstance().verifyLogin(form, "anna+news@company.example", "Sun&rise2025"));
	}
}
