/*
 * Downloads one issue's PDF in the background, fetching its cover first if none is stored, and
 * tracks the download in a system notification with a 0–100 progress bar. The constructor takes a
 * notification id from preferences, and onPreExecute posts the notification and stores the next
 * id. call() passes the task itself to the PDF downloader; updateProgressbar and
 * updateNotificationProgress are the entry points for reporting progress. On the main thread,
 * onPostExecute removes the notification and informs the listeners. It then shows an error dialog,
 * opens the preview, or reports and broadcasts the finished download.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.wki.edicolapro.R;

import java.lang.ref.WeakReference;

public final class DownloadPdfTask extends BackgroundTask<Integer, String> {

    private final Issue issue;
    private final int position;
    private final Callbacks.EdicolaListener mEdicolaListener;
    private final Callbacks.DownloadProgressListener downloadProgressListener;
    private final WeakReference<Context> mWeakContext;
    private final int notificationId;
    private NotificationManager notificationManager;
    private Notification.Builder mBuilder;
    private final int mDownloadMode;

    public DownloadPdfTask(Context con, Issue _issue, int _position, Callbacks.EdicolaListener edicolaListener,
                           Callbacks.DownloadProgressListener downloadListener, int downloadMode) {
        issue = _issue;
        position = _position;
        mDownloadMode = downloadMode;
        mEdicolaListener = edicolaListener;
        downloadProgressListener = downloadListener;
        mWeakContext = new WeakReference<>(con);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(con);
        // Read once here; onPreExecute stores this value plus one, so with 4 stored this task uses
        // 4 and the next task uses 5, and parallel downloads keep separate notifications. Defaults
        // to 0.
        notificationId = sharedPref.getInt("DR_NOTIFICATION_ID", 0);
    }

    @Override
    public void onPreExecute() {
        Context context = mWeakContext.get();
        if (context == null){
            return ;
        }

        try {
            Intent notificationIntent = new Intent(context, MobileReplicaActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE exists only from API 23, so older versions pass no extra flag.
            int mutabilityFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent intent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | mutabilityFlag);


            // build notification
            mBuilder = new Notification.Builder(context);
            mBuilder.setTicker(context.getString(R.string.tv_download_text));
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setContentTitle(context.getString(R.string.tv_download_text));
            mBuilder.setContentText(issue.getProdTitle() + " / " + issue.getIssueTitle());
            mBuilder.setSmallIcon(R.drawable.icon);
            // Determinate bar out of 100; onProgressUpdate later moves it to values[0].
            mBuilder.setProgress(100, 0, false);
            mBuilder.setContentIntent(intent);

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels are required from Android O. The package name is used as the channel id, so
            // all download notifications share one channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = context.getPackageName();
                NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.tv_download_text), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setVibrationPattern(new long[]{0});
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
                mBuilder.setChannelId(channelId);
            }
            // The same id is reused for the progress updates and for cancel() in onPostExecute.
            notificationManager.notify(notificationId, mBuilder.build());
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putInt("DR_NOTIFICATION_ID", notificationId + 1);
            edit.commit();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

    }


    @Override
    public String call() {
        Context context = mWeakContext.get();
        if (context == null) {
            // Without a context no download is attempted.
            return "ERROR";
        }

        String downloadResult = "";
        try {
            String downloadUrl = "";

            // Check if cover is not present locally
            if (issue.getCover() == null) {
                // The cover URL is the user's domain redirect, followed by the issue image URL and
                // the cover command string.
                MobileReplicaController controller = MobileReplicaController.getNewInstance();
                downloadUrl = controller.getUserDomainRedirect(context);
                downloadUrl += issue.getImageUrl() + context.getString(R.string.cover_command);
                Bitmap cover = controller.downloadIssueCover(context, downloadUrl, issue.getLastIssueHash(), "");
                // When the download fails, the bundled error_cover image is stored instead, so the
                // issue has cover bytes either way.
                if (cover == null) {
                    // set image unavailable
                    byte[] img = Common.convertBitmapToByteArray(context, BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.error_cover));
                    issue.setCover(img);
                }
                else {
                    byte[] img = Common.convertBitmapToByteArray(context, cover);
                    issue.setCover(img);
                }
            }

            int pdfSize = issue.getPdfSize();
            // If size is 0 or less CDS doesn't send the right value download will be prohibited
            if (pdfSize <= 0){
                // This message is returned as-is, and onPostExecute shows it in a dialog when the
                // device is online.
                downloadResult = context.getString(R.string.download_pdf_failure);
                return downloadResult;
            }

            // Download PDF.
            downloadResult = PDFController.getInstance().downloadPDF(context, issue.getPdfUrl(),
                    issue.getPdfFileName(), issue.getPdfSize(), this);

            // "DONE" is the success token from downloadPDF; on success call() returns "" instead,
            // which onPostExecute treats as success too.
            // If the download is successful register the issue
            if (downloadResult.equals("DONE")) {

                // If download mode is 1 or 3 register files
                if (mDownloadMode == MRConstants.DOWNLOAD_BOOK || mDownloadMode == MRConstants.DOWNLOAD_LEVEL_2) {
                    // Attachments are handled before the issue is inserted.
                    PDFController.getInstance().manageDocumentsAttachments(context, issue);
                    PDFController.getInstance().insertIssue(context, issue);
                }

                // An empty string is the success value that onPostExecute checks for.
                return "";
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // An empty result here means the download failed with no message of its own (an
        // exception, no stream, or a transfer cut short), and "DONE" an exception while
        // registering the downloaded issue, so both are reported as a generic failure.
        if (downloadResult.equals("") || downloadResult.equals("DONE")){
          downloadResult = context.getString(R.string.download_pdf_failure);
        }
        return downloadResult;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the main thread via publishProgress; values[0] is taken as a percentage of 100.
        mBuilder.setProgress(100, values[0], false);
        notificationManager.notify(notificationId, mBuilder.build());
    }

    @Override
    public void onPostExecute(String result) {
        Context context = mWeakContext.get();
        if (context == null) {
            return;
        }

        try {
            // Listeners are told the download ended before the result is examined, so their
            // progress UI and task entry are cleared on both success and failure.
            if (downloadProgressListener != null) {
                downloadProgressListener.onProgressFinished(position, issue.getProdCode());
            }

            // The notification is removed whatever the outcome.
            notificationManager.cancel(notificationId);

            if (mEdicolaListener != null) {
                mEdicolaListener.removeDownloadTask(position, issue.getProdCode());
            }

            // When offline, the connectivity dialog is shown instead of a failed download's
            // result; a completed download goes on as below.
            if (!result.equals("") && !SettingsController.isOnline(context)) {
                new MobileReplicaDialog(context, context.getString(R.string.connectivity_error_message)).show();
                return;
            }

            // if result is not done show dialog error message
            if (!result.equals("") && !result.equals("DONE")) {
                new MobileReplicaDialog(context, result).show();
            }
            else {
                // A preview download opens the issue directly; every other mode reports success
                // and broadcasts DOWNLOAD_FINISHED with the PROD_CODE extra.
                if (mDownloadMode == MRConstants.DOWNLOAD_PREVIEW) { // Issue will be opened
                    if (mEdicolaListener != null) {
                        mEdicolaListener.showPdf(issue, true, 0, position, null);
                    }
                }
                else { // In other cases just notify that the download is finished
                    if (mEdicolaListener != null) {
                        mEdicolaListener.onDownloadFinishedSuccessfully(position, mDownloadMode, issue.getProdCode());
                    }

                    Intent finishedIntent = new Intent("it.gear.mobilereplica.DOWNLOAD_FINISHED");
                    finishedIntent.putExtra("PROD_CODE", issue.getProdCode());
                    context.sendBroadcast(finishedIntent);

                }

            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // The context is cast to Activity, so this path expects the task to have been created
            // with an Activity; when that activity is finishing, no dialog is shown.
            if (!((Activity) context).isFinishing()) {
                new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
            }
        }
    }

    /**
     * Calls the listener directly on the calling thread, not through the handler.
     */
    public void updateProgressbar(int progress) {
        if (downloadProgressListener != null) {
            downloadProgressListener.onProgressUpdate(position, progress, issue.getProdCode());
        }
    }

    /**
     * Goes through publishProgress, so the notification is updated on the main thread, and updates
     * stop once the task is cancelled.
     */
    public void updateNotificationProgress(int progress){
        publishProgress(progress);
    }


}
