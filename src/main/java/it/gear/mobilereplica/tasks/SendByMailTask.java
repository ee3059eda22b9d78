/*
 * Prepares attachments and sends the named PDF by mail through PDFController.sendByMail, using the
 * hash of the issue in DataHolder.mIssueToView. A progress dialog is shown while this runs. The
 * same Handler goes to sendByMail and is used to post every error dialog. An empty result from
 * sendByMail is shown to the user as the no-bookmarks message.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

import java.lang.ref.WeakReference;

public class SendByMailTask extends BackgroundTask<Void, String> {
	
	private final String pdfName;
	private final String subject;
	private final int option;
	/**
	 * Stays null if the context was gone or the dialog failed to show; dismiss then throws in
	 * onPostExecute and the generic error is posted.
	 */
	private ProgressDialog progressDialog;
	private final Handler handler;
	
	private final WeakReference<Context> mWeakContext;

	public SendByMailTask(final Context context, final String pdfName, final String subject, 
			              final int option, final Handler progressMsgHandler) {
		super();
		
		this.pdfName = pdfName;
		this.subject = subject;
		this.option = option;
		handler = progressMsgHandler;
		mWeakContext = new WeakReference<>(context);
	}

	@Override
	public void onPreExecute() {
		
		final Context tContext = mWeakContext.get();
		if (tContext == null) {
			return;
		}

		try {
			progressDialog = ProgressDialog.show(tContext, "", tContext.getResources().getString(
							    R.string.prepare_attachments_waiting_message), true);
		} catch (Throwable e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					new MobileReplicaDialog(tContext, tContext.getResources().getString(
							R.string.unhandled_exception_message)).show();				
				}
			});
		}
	}

	@Override
	public String call() {
		
		final Context tContext = mWeakContext.get();
		if (tContext == null) {
			// An empty string would mean the no-bookmarks message, but onPostExecute returns first
			// when the context is gone.
			return "";
		}
		
		// The issue hash is read from DataHolder.mIssueToView when call runs, not when the task is
		// built.
		return PDFController.getInstance().sendByMail(
				tContext, pdfName, subject, option, handler, 
				DataHolder.mIssueToView.getLastIssueHash());
	}

	@Override
	public void onPostExecute(final String result) {
		
		final Context tContext = mWeakContext.get();
		if (tContext == null) {
			return;
		}

		try {
			progressDialog.dismiss();
			
			// An empty result is treated as nothing to attach.
			if (result.equals("")) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						new MobileReplicaDialog(tContext, tContext.getResources().getString(
								R.string.no_bookmarks_message)).show();				
					}
				});
			}
			
		} catch (Throwable e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The cast needs the context to be an Activity; no dialog is shown while it is
					// finishing.
					if (!((Activity)tContext).isFinishing()) {
						new MobileReplicaDialog(tContext, tContext.getResources().getString(
								R.string.unhandled_exception_message)).show();
					}				
				}
			});
		}
	}
}
