/*
 * Searches an open PDF Document for a query through PDFController, under a cancellable progress
 * dialog. When there is a match it opens PDFSearchResultActivity; when there is none it shows the
 * empty-result dialog. call reduces the controller's result to "Done" or "NoMatch", and only the
 * query is put in the Intent.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.radaee.pdf.Document;

import it.gear.mobilereplica.activities.PDFSearchResultActivity;
import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.wki.edicolapro.R;

import java.lang.ref.WeakReference;

public class SearchPDFTask extends BackgroundTask<Void, String> {
	
	private final String pdfName;
	private final String filePath;
	private final String query;
	private final Document pdfDoc;
	/**
	 * Built in the constructor from the context passed in; pressing back cancels it before the
	 * default back handling.
	 */
	private final ProgressDialog progressDialog;
	
	private final WeakReference<Context> mWeakContext;
	
	public SearchPDFTask(final Context context, final String pdfName, final Document pdfDoc,
						 final String query, final String filePath) {
		super();
		
		this.pdfName = pdfName;
		this.pdfDoc = pdfDoc;
		this.query = query;
		this.filePath = filePath;
		mWeakContext = new WeakReference<>(context);
		
		progressDialog = new ProgressDialog(context) {
			@Override
			public void onBackPressed() {
				this.cancel();
				super.onBackPressed();
			}
		};
	}

	@Override
	public void onPreExecute() {
		
		final Context tContext = mWeakContext.get();
		if (tContext == null) {
			return;
		}
		
		try {
			progressDialog.setMessage(tContext.getString(R.string.search_wait_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		} catch (Throwable e) {
			new MobileReplicaDialog(tContext, tContext.getString(R.string.unhandled_exception_message))
			    .show();			
		}
	}

	@Override
	public String call() {
		
		final Context tContext = mWeakContext.get();
		if (tContext == null) {
			// A lost context is reported as no match, and onPostExecute then returns early on the
			// same check.
			return "NoMatch";
		}
		
		// Any non-null result from searchPDF counts as a match.
		return (PDFController.getInstance().searchPDF(
				tContext, pdfName, pdfDoc, query, filePath) != null) ? "Done" : "NoMatch";
	}

	@Override
	public void onPostExecute(final String result) {
		
		final Context tContext = mWeakContext.get();
		if (tContext == null) {
			return;
		}
		
		try {
			progressDialog.dismiss();
			
			if (result.equals("NoMatch")) {
				new MobileReplicaDialog(tContext, tContext.getString(R.string.empty_search_result)).show();
			} else {
				final Intent intent = new Intent(tContext, PDFSearchResultActivity.class);
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
				// Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("QUERY", query);
				tContext.startActivity(intent);
			}
			
		} catch (Throwable e) {
			
			// The cast needs the context to be an Activity, and the dialog is skipped while it is
			// finishing.
			if (!((Activity)tContext).isFinishing()) {
				new MobileReplicaDialog(tContext, tContext.getString(R.string.unhandled_exception_message))
				    .show();
			}			
		}
	}
}
