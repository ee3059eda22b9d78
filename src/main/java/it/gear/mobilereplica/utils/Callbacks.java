/*
 * Collects the callback interfaces through which components report results back to their callers.
 * They cover login checks, newsstand loading and issue downloads, issue version updates, bookmark,
 * note and search selections, purchase data refreshes and the steps of registration.
 */
package it.gear.mobilereplica.utils;

import android.graphics.Bitmap;
import android.view.View;

import it.gear.mobilereplica.activities.RegistrationActivity;
import it.gear.mobilereplica.model.Issue;

/**
 * Declared final and holding only nested interfaces, so it works purely as a namespace and cannot
 * be subclassed.
 */
final public class Callbacks {

    public interface IVerifyLoginCallback {

        public void onLoginVerified(int loginResult);
    }

    public interface EdicolaListener {

        public void onRefreshEdicola(boolean can_refresh);

        public void onEdicolaLoaded();

        public void showErrorInEdicola(String msg);

        public void onIssueInfoLoaded(Issue toReplace, int index, boolean removeFromDownloads, View cover, int download_index);

        /**
         * This is the only method here that returns a value, so the caller gets a boolean back
         * from the listener.
         */
        public boolean onImageLoadingComplete(final int id, final int page_num, final Bitmap image, final String directory);

        public void onDownloadFinishedSuccessfully(int id, int version, String directory);

        public void removeDownloadTask(int id, String dir);

        public void showPdf(Issue issueToShow, boolean update, int id, int page, View image);
    }


    public interface IssueVersionUpdateListener {

        /**
         * Delivers the update archive as raw bytes and the cover as a Bitmap, together with the
         * issue path.
         */
        public void onIssueVersionUpdated(int id, int version, String version_date, byte[] update_archive, Bitmap update_cover, String issue_path);
    }

    public interface IBookmarksNotesCallback {

        public void onBookmarksNotesItemSelected(int page, boolean isBookmarks);
    }

    public interface ISearchResultCallback {

        public void onSearchResultItemSelected(int page);
    }

    public interface ICloseActivityCallback {

        public void onCloseActivity();
    }

    public interface DownloadProgressListener {

        public void onProgressUpdate(int id, int progress, String dir);

        public void onProgressFinished(int id, String dir);
    }

    public interface PurchasedDataUpdateListener {

        public void onPurchasedDataUpdated(boolean showError);
    }

    /**
     * onCredentialsSent and onError take the procedure type, so one listener can tell which
     * procedure finished or failed.
     */
    public interface RegistrationProceduresListener {

        void onUsernameVerified(boolean exists);

        void onCredentialsSent(RegistrationActivity.RegistrationProcedureType type);

        void onError(String message, RegistrationActivity.RegistrationProcedureType type);

        void onRegistrationCompleted();
    }
}
