/*
 * Shows a progress dialog while the PDF of an issue is optimized, then opens the PDF viewer on the
 * requested page. call runs the PDFController optimization, strips ".dr" from the stored path and
 * saves the issue's URL and commands. onPostExecute dismisses the dialog and passes the path to
 * Common.goToPdfViewer. mPdfPath is the only state that call changes and onPostExecute reads.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Common;
import it.gear.wki.edicolapro.R;

import java.lang.ref.WeakReference;

public final class PdfOptimizationTask extends BackgroundTask<Void, Void> {
	
	private final Issue mIssue;
	private String mPdfPath;
	private final int mPageToShow;
	/**
	 * Stays null when the context was gone in onPreExecute, which is why onPostExecute checks it
	 * before dismissing.
	 */
	private MaterialDialog mProgressDialog;
	
	private final WeakReference<Context> mWeakContext;
	
	public PdfOptimizationTask(final Context context, final Issue issueToView, final int pageNumber, final String pdfToView) {
		super();
		
		mIssue = issueToView;
		mPdfPath = pdfToView;
		mPageToShow = pageNumber;
		mWeakContext = new WeakReference<>(context);
	}
	
	@Override
	public void onPreExecute() {
		
		final Context tContext = mWeakContext.get();
		if (tContext == null) {
			return;
		}
		
		mProgressDialog = new MaterialDialog.Builder(tContext)
		    											 .content(R.string.pdf_optimization_msg)
														 .progress(true, 0)
														 .show();
	}
	
	@Override
	public Void call() {
		
		final Context tContext = mWeakContext.get();
		if (tContext == null) {
			return null;
		}
		
		PDFController.getInstance().startPdfOptimization(tContext, mIssue);
		
		// Every ".dr" is removed, so "issue.pdf.dr" becomes "issue.pdf"; this runs only after the
		// optimization call has returned.
		mPdfPath = mPdfPath.replace(".dr", "");
		PDFController.getInstance().saveUrlAndCommands(tContext, mIssue);
		
		return null;
	}
	
	@Override
	public void onPostExecute(final Void result) {
		
		final Context tContext = mWeakContext.get();
		if (tContext == null) {
			return;
		}
		
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

        // If call returned early because the context was gone, the path still carries its ".dr".
        Common.goToPdfViewer(tContext, mPdfPath, mPageToShow, mIssue);
	}
}
