/*
 * Fetches the latest issue of a product from the web service, builds an Issue from it and, in
 * preview mode, checks whether the preview file still has to be downloaded. call returns "" on
 * success and otherwise a message for the user ("ERROR" if the context is gone). onPostExecute
 * hands the issue, the list position and the download flag to the EdicolaListener, or shows an
 * error dialog and hides the item's progress bar. issue and needToDownload are filled in call and
 * read in onPostExecute.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.controller.TokenController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.fragments.EdicolaFragment;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.wki.edicolapro.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class RetrieveIssueDetailsTask extends BackgroundTask<Void, String> {
	
	private final String url;
	private final View previewView;
	private final int position;
	private final int mDownloadMode;
	private final String mProdCode;
	private final String mProdTitle;
	
	/**
	 * Assigned only in preview mode; in every other mode it stays false.
	 */
	private boolean needToDownload;
	private Issue issue;
	private final Callbacks.EdicolaListener mEdicolaListener;
	
	private final WeakReference<Context> mWeakContext;
	
	public RetrieveIssueDetailsTask(final Context context, final String serviceUrl, final int pos,
									final Callbacks.EdicolaListener edicolaListener, final View view,
									final int downloadMode, final String prodCode, final String prodTitle) {
		
		url = serviceUrl;
		previewView = view;
		position = pos;
		mDownloadMode = downloadMode;
		mProdCode = prodCode;
		mProdTitle = prodTitle;
		mEdicolaListener = edicolaListener;

		mWeakContext = new WeakReference<>(context);
	}

	@Override
	public String call() {
		
		final Context tContext = mWeakContext.get();
		if (tContext == null) {
			return "ERROR";
		}
		
		try {
			
			final WebserviceController tWebserviceController = WebserviceController.getNewInstance();
			// The caller's url fragment sits between the domain redirect and the access token.
			final String tRequestUrl = MobileReplicaController.getNewInstance().getUserDomainRedirect(tContext) +
					        								url + TokenController.getAccessToken(tContext);
			
			final JSONObject responseJson = tWebserviceController.callWebService(tRequestUrl, true);
			
			if (responseJson == null) {
				return tContext.getString(R.string.operation_error);
			} else if (!responseJson.isNull("err_code") && responseJson.getInt("err_code") != 0) {
				
				// getErrorDescr gives -1 when the code has no mapped string resource, and then the
				// server's own err_descr is shown.
				final int tError = Common.getErrorDescr(tContext, responseJson.getInt("err_code"));
				return (tError == -1) ? responseJson.getString("err_descr") : tContext.getString(tError);
			} else {
				
				final JSONObject issueJson = responseJson.getJSONObject("last_issue");

                issue = new Issue();
                // The returned instance replaces the new one and may be null, which the preview
                // branch guards against.
                issue = MobileReplicaController.getNewInstance().saveFromJsonIntoIssue(issue, issueJson, mProdCode, mProdTitle);
				
				if (mDownloadMode == MRConstants.DOWNLOAD_PREVIEW && issue != null) {
					
					// True when checkPreviewFile returns false for the issue's PDF file name and
					// size.
					needToDownload = !PDFController.getInstance().checkPreviewFile(
							            tContext, issue.getPdfFileName(), issue.getPdfSize());

					
					issue.setSamplePages(issueJson.optInt("sample_pages"));
				}
			}
		}
		catch (Exception e) {
			return tContext.getString(R.string.operation_error);
		}
		
		return "";
	}
	
	@Override
	public void onPostExecute(final String result) {
		
		final Context tContext = mWeakContext.get();
		if (tContext == null) {
			return;
		}
		
		try {
			
			// Connectivity is checked again here and wins over the result, so even a successful
			// call shows the connectivity error if the device is now offline.
			if (!SettingsController.isOnline(tContext)) {
				
				handleError(tContext.getString(R.string.connectivity_error_message));
			} else if (result.equals("")) {
				
				if (mEdicolaListener != null) {
					mEdicolaListener.onIssueInfoLoaded(issue, position, needToDownload, previewView, mDownloadMode);
				}
			} else {
				handleError(result);
			}
		} catch (Throwable e) {
			
			// The cast needs the context to be an Activity; it also covers exceptions thrown by
			// the listener.
			if (!((Activity)tContext).isFinishing()) {
				handleError(tContext.getString(R.string.unhandled_exception_message));
			}
		}
	}
	
	private void handleError(final String error) {
		
		final Context tContext = mWeakContext.get();
		if (tContext == null) {
			return;
		}
		
		try {
			
			if (!((Activity)tContext).isFinishing()) {
				new MobileReplicaDialog(tContext, error).show();
			}

			// The progress bar is hidden only when the view's tag is an EdicolaViewHolder.
			if (previewView.getTag() instanceof EdicolaFragment.EdicolaViewHolder) {
				(((EdicolaFragment.EdicolaViewHolder)previewView.getTag()).progressBar)
						.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// Any failure while showing the error is swallowed.
			e.getMessage();
		}
	}
}
