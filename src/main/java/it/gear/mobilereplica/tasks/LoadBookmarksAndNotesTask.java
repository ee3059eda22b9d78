/*
 * Fetches a PDF's notes and bookmarks through PDFController, stores them on that shared controller
 * and opens BookmarksNotesDialog to show them, with a progress dialog around the work.
 * onPreExecute shows the spinner. call returns "" when the context is gone or no list comes back,
 * and "Done" after launching the dialog. onPostExecute dismisses the spinner and shows a "no notes
 * or bookmarks" message for the empty result.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.radaee.pdf.Document;

import it.gear.mobilereplica.activities.dialogs.BookmarksNotesDialog;
import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * 
 * This class represents a background job responsible of loading pdf's bookmarks and notes
 *
 */
public class LoadBookmarksAndNotesTask extends BackgroundTask<Void, String> {

    private final String pdfName;
    private ProgressDialog progressDialog;
    /**
     * Held weakly so the task does not keep the context alive; each step returns early once it has
     * been collected.
     */
    private final WeakReference<Context> mWeakContext;
    private final Document mDocument;

    public LoadBookmarksAndNotesTask(Context context, String pdfName, Document document) {
        this.pdfName = pdfName;
        this.mDocument = document;
        mWeakContext = new WeakReference<Context>(context);
    }

    @Override
    public void onPreExecute() {
        Context context = mWeakContext.get();
        if (context == null)
            return;

        try {
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading_wait_message), true);
        } catch (Throwable e1) {
            new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
        }
    }

    @Override
    public String call() {

        Context context = mWeakContext.get();
        // An empty string is the same signal as a missing list.
        if (context == null)
            return "";

        PDFController pdfController = PDFController.getInstance();

        Vector<PageAttachments> notesBookmarks = pdfController
                .getNotesAndBookmarks(context, pdfName, DataHolder.mIssueToView.getLastIssueHash(), mDocument);

        if (notesBookmarks == null)
            return "";

        // The list reaches BookmarksNotesDialog only through the PDFController singleton, so it
        // must be stored before the activity starts; the intent carries no data.
        pdfController.setNotesBookmarks(notesBookmarks);

        Intent intent = new Intent(context, BookmarksNotesDialog.class);
        // Needed because the context may not be an Activity, and starting an activity from any
        // other context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);

        return "Done";
    }

    @Override
    public void onPostExecute(String result) {

        Context context = mWeakContext.get();
        if (context == null)
            return;

        try {

            progressDialog.dismiss();

            // Only the empty result shows the message; "Done" just closes the spinner.
            if (result.equals("")) {
                new MobileReplicaDialog(context, context.getString(R.string.no_pdf_notes_bookmarks_message))
                        .show();
            }

        } catch (Throwable e) {
            // The fallback message is skipped when the activity is already finishing.
            if (!((Activity) context).isFinishing()) {
                new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
            }
        }
    }
}
