/*
 * Gives the manager's callable contract an AsyncTask-like lifecycle with a status and progress
 * reporting. BackgroundManager calls init() on the submitting thread, which sets RUNNING and runs
 * onPreExecute; it then runs call() on its worker thread. It posts onPostExecute or onCancelled,
 * followed by finish(), through getHandler(). publishProgress sends values to a handler bound to
 * the main looper, which calls onProgressUpdate there. cancel() only sets a flag: publishProgress
 * checks it, worker loops can poll it, and the manager reads it to choose onCancelled over
 * onPostExecute.
 */
package it.gear.mobilereplica.tasks;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class BackgroundTask<Progress, Result> implements BackgroundManager.BackgroundCallable<Result> {

    private static final int MESSAGE_POST_PROGRESS = 1;

    /**
     * Set by cancel() and read from both the worker thread and the main thread through
     * isCancelled().
     */
    protected boolean cancelled = false;
    /**
     * Each task owns its handler on the main looper, so progress updates and the result runnable
     * posted by BackgroundManager both run on the UI thread.
     */
    private final Handler handler = new UIHandler();

    public enum Status {

        PENDING,
        RUNNING,
        FINISHED,
    }

    /**
     * Moves PENDING to RUNNING in init() and to FINISHED in finish(); volatile so getStatus()
     * called from another thread sees the latest value.
     */
    private volatile Status mStatus = Status.PENDING;

    protected void onProgressUpdate(final Progress... values) {
        // Override me
    }

    @Override
    public final void init(){
        // Set before onPreExecute so an override already sees RUNNING.
        mStatus = Status.RUNNING;
        onPreExecute();
    }

    @Override
    public void onPreExecute() {
        // Override me
    }



    // Get the current status for this background task
    public final Status getStatus() {
        return mStatus;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean isCancelled(){
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void onCancelled() {
        // Override me
    }

    // Method executed in the worker thread
    @Override
    public Result call() {
        // Default worker body yields a null result; subclasses override it.
        return null;
    }

    // Method executed in the UI thread after `call` completes
    @Override
    public void onPostExecute(Result result) {
        // Override me
    }

    @SafeVarargs
    protected final void publishProgress(Progress... values) {

        // Progress is dropped once cancelled, but messages already queued are still delivered
        // because handleMessage does not check the flag.
        if (!isCancelled()) {
            // The message carries the task itself, so handleMessage can dispatch to the right
            // instance.
            getHandler().obtainMessage(MESSAGE_POST_PROGRESS,
                    new BackgroundTaskResult<>(this, values)).sendToTarget();
        }

    }

    @Override
    public final void finish() {
        // BackgroundManager posts this after onPostExecute or onCancelled, or alone when call()
        // throws, so FINISHED is only seen after the UI callback has run.
        mStatus = Status.FINISHED;
    }

    private static class BackgroundTaskResult<Data> {
        final BackgroundTask mTask;
        final Data[] mData;

        @SafeVarargs
        BackgroundTaskResult(BackgroundTask task, Data... data) {
            mTask = task;
            mData = data;
        }
    }

    /**
     * Use a static handler to ensure that progress messages are routed to
     * the proper receipient.
     */
    private static final class UIHandler extends Handler {
        public UIHandler() {
            super(Looper.getMainLooper());
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public void handleMessage(Message message) {
            BackgroundTaskResult result = (BackgroundTaskResult) message.obj;
            // Messages with any other what value are ignored.
            if (message.what == MESSAGE_POST_PROGRESS)
                result.mTask.onProgressUpdate(result.mData);
        }
    }
};
