package it.gear.mobilereplica.tasks;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each task's call() on one shared worker thread, so tasks submitted to the same manager
 * execute one after another, never in parallel.
 */
public class BackgroundManager {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    public <R> void execute(final BackgroundCallable<R> callable) {
        try {
            // init() runs on the calling thread before the task is queued, so onPreExecute happens
            // there and the status becomes RUNNING immediately.
            callable.init();
            // Run the background task
            executor.execute(() -> {
                try {
                    // If call() throws, the exception is printed and only finish() is posted:
                    // neither onPostExecute nor onCancelled is called.
                    final R result = callable.call();

                    // Return to the UI thread
                    callable.getHandler().post(() -> {
                        // Report the result of the operation to the main thread.
                        if (callable.isCancelled()) {
                            callable.onCancelled();
                        }
                        else {
                            callable.onPostExecute(result);
                        }
                        // finish() runs after either callback, so a task reports FINISHED only
                        // once its UI-thread callback has returned.
                        callable.finish();
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    callable.getHandler().post(callable::finish);
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    // Callback interface
    public interface BackgroundCallable<R> extends Callable<R> {

        // Called to initialize the background thread
        void init();

        // Get the Handler for publishProgress
        Handler getHandler();

        // Called before the background thread begins
        void onPreExecute();

        // Called on the UI thread with the result of the background computation
        void onPostExecute(R result);

        boolean isCancelled();

        // Called on the UI thread instead of onPostExecute when the task was cancelled
        void onCancelled();

        void finish();
    }
}
