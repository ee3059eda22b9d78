/*
 * Runs one of four account procedures against the user web service, chosen by procedureType: check
 * whether a username is registered, register an account, resend credentials, or resend the
 * activation email. call hands the work to applyRequestedProcedure, which builds the request URL
 * from a string-resource template, the app version name, DataHolder.mAppId, URL-encoded arguments
 * and the access token. It then turns the JSON reply into either an error message or null.
 * onPostExecute dismisses the progress dialog and routes any non-empty message to the listener's
 * onError, and otherwise calls the success callback for the procedure. mUserExists is the only
 * value carried from the request to the callback.
 */
package it.gear.mobilereplica.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import it.gear.mobilereplica.activities.RegistrationActivity.RegistrationProcedureType;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.controller.TokenController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONObject;

public final class RegistrationProcedureTask extends BackgroundTask<Void, String> {
	
	private final String mUsername;
	private final String mPassword;
	
	private ProgressDialog mProgressDialog;
	private final String mMessage;
	private final RegistrationProcedureType procedureType;

	/**
	 * Read only for registration, where indexes 0 to 4 are used, so the array needs at least five
	 * entries.
	 */
	private final boolean[] mPrivacyFlags;
	private final Callbacks.RegistrationProceduresListener mRegistrationProceduresListener;
	/**
	 * Set only by a successful username check, from the reply's "exists" field; it stays false
	 * otherwise.
	 */
	private boolean mUserExists;
	
	private final WeakReference<Context> mWeakContext;
	
	public RegistrationProcedureTask(final Context context, final String progressMessage, final RegistrationProcedureType pType, 
									 final Callbacks.RegistrationProceduresListener registrationProceduresListener, 
									 final String username, final String password, boolean[] privacySelections) {
		
		mMessage = progressMessage;
		mUsername = username;
		mPassword = password;
		procedureType = pType;
		mPrivacyFlags = privacySelections;
		mRegistrationProceduresListener = registrationProceduresListener;
		mWeakContext = new WeakReference<>(context);
	}
	
	@Override
	public void onPreExecute() {
		
		final Context tContext = mWeakContext.get();
		if (tContext == null) {
			return;
		}
		
		mProgressDialog = new ProgressDialog(tContext);
		mProgressDialog.setMessage(mMessage);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();
	}
	
	@Override
	public String call() {

        // A null or empty result means success and a non-empty one is a message to show.
        String result;

        if (procedureType == RegistrationProcedureType.VERIFY_USERNAME_PROCEDURE) {
            result = applyRequestedProcedure(mUsername, null, null);
        } else if (procedureType == RegistrationProcedureType.REGISTER_ACCOUNT_PROCEDURE) {
            result = applyRequestedProcedure(mUsername, mPassword, mPrivacyFlags);
        } else if (procedureType == RegistrationProcedureType.RESEND_CREDENTIALS_PROCEDURE
                || procedureType == RegistrationProcedureType.RESEND_ACTIVATION_EMAIL_PROCEDURE) {
            result = applyRequestedProcedure(mUsername, null, null);
        } else {
            // An unknown type yields null, which onPostExecute treats as success; no callback
            // branch matches it, so the listener is never called.
            result = null;
        }

        return result;
	}
	
	@Override
	public void onPostExecute(final String result) {
        try {
            // If onPreExecute found no context, the dialog is null and the exception is caught
            // below, so the listener gets no call.
            mProgressDialog.dismiss();

            // TextUtils.isEmpty treats both null and "" as success.
            if (!TextUtils.isEmpty(result)) {
                if (mRegistrationProceduresListener != null) {
                    mRegistrationProceduresListener.onError(result, procedureType);
                }
            } else if (mRegistrationProceduresListener != null) {
                if (procedureType == RegistrationProcedureType.VERIFY_USERNAME_PROCEDURE) {
                    mRegistrationProceduresListener.onUsernameVerified(mUserExists);
                } else if (procedureType == RegistrationProcedureType.REGISTER_ACCOUNT_PROCEDURE) {
                    mRegistrationProceduresListener.onRegistrationCompleted();
                } else if (procedureType == RegistrationProcedureType.RESEND_CREDENTIALS_PROCEDURE
                        || procedureType == RegistrationProcedureType.RESEND_ACTIVATION_EMAIL_PROCEDURE) {
                    mRegistrationProceduresListener.onCredentialsSent(procedureType);
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	private String applyRequestedProcedure(final String usernameValue, final String passwordValue, boolean[] privacySelections) {
        final Context tContext = mWeakContext.get();
        if (tContext == null) {
            // A null return counts as success, so onPostExecute still fires the success callback
            // even though no request was made.
            return null;
        }

        String returnMessage = null;

		try {
			if (SettingsController.isOnline(tContext)) {
				
				// call only invokes this for the four types handled below, so one of the branches
				// always replaces this empty URL.
				String urlString = "";
				
				if (procedureType == RegistrationProcedureType.VERIFY_USERNAME_PROCEDURE) {
					
					urlString = MobileReplicaController.getNewInstance().getUserDomainRedirect(tContext) +
							        tContext.getString(R.string.check_username_registered,
											tContext.getPackageManager().getPackageInfo(
                                                    tContext.getPackageName(), 0).versionName,
								            DataHolder.mAppId,
								            URLEncoder.encode(usernameValue, "utf-8"));
					
				} else if (procedureType == RegistrationProcedureType.REGISTER_ACCOUNT_PROCEDURE) {

					// The template gets the privacy flags in index order 1, 3, 0, 2, 4, each as 1
					// or 0; for example {true, false, false, true, false} is sent as 0, 1, 1, 0,
					// 0.
					urlString = MobileReplicaController.getNewInstance().getUserDomainRedirect(tContext) +
                                tContext.getString(R.string.register_user,
														tContext.getPackageManager().getPackageInfo(
                                                                tContext.getPackageName(), 0).versionName,
											            DataHolder.mAppId,
											            URLEncoder.encode(usernameValue, "utf-8"),
											            URLEncoder.encode(passwordValue, "utf-8"),
											            privacySelections[1] ? 1 : 0,
											            privacySelections[3] ? 1 : 0,
											            privacySelections[0] ? 1 : 0,
											            privacySelections[2] ? 1 : 0,
											            privacySelections[4] ? 1 : 0);
					
				} else if (procedureType == RegistrationProcedureType.RESEND_CREDENTIALS_PROCEDURE) {
					
					urlString = MobileReplicaController.getNewInstance().getUserDomainRedirect(tContext) +
							    tContext.getString(R.string.resend_credentials,
												tContext.getPackageManager().getPackageInfo(
                                                        tContext.getPackageName(), 0).versionName,
									            DataHolder.mAppId,
									            URLEncoder.encode(usernameValue, "utf-8"));
					
				} else if (procedureType == RegistrationProcedureType.RESEND_ACTIVATION_EMAIL_PROCEDURE) {
					
					urlString = MobileReplicaController.getNewInstance().getUserDomainRedirect(tContext) +
							    tContext.getString(R.string.resend_activation_email_command,
												tContext.getPackageManager().getPackageInfo(
                                                        tContext.getPackageName(), 0).versionName,
									            DataHolder.mAppId,
									            URLEncoder.encode(usernameValue, "utf-8"));
				}
				
				// The token goes straight after the template text, with no separator added here.
				urlString += TokenController.getAccessToken(tContext);
				
				JSONObject resultJson = WebserviceController.getNewInstance().callWebService(urlString, true);
				
				// The request URL carries the password and access token, so only the procedure is logged
				Log.w("--++++--url--++++--", "register: " + procedureType);
				Log.w("--++++--url--++++--", "register response: " + resultJson);
				
				if (resultJson == null) {
					returnMessage = tContext.getString(R.string.operation_error);
				} else {
					// A reply with no err_code, a null one or 0 counts as success and leaves
					// returnMessage null; any other code returns the server's err_descr as it is.
					if (resultJson.isNull("err_code") || resultJson.getInt("err_code") == 0) {
						if (procedureType == RegistrationProcedureType.VERIFY_USERNAME_PROCEDURE) {
							mUserExists = resultJson.optBoolean("exists");
						}
						
					} else {
						returnMessage = resultJson.getString("err_descr");
					}
				}
			} else {
				// When offline, no request is sent and the connectivity message becomes the error.
				returnMessage = tContext.getString(R.string.connectivity_error_message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			returnMessage = tContext.getString(R.string.operation_error);
		}
		
		return returnMessage;
	}
}
