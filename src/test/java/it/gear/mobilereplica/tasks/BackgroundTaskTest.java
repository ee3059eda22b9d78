/*
 * Checks how BackgroundTask runs when started through BackgroundManager under Robolectric. The
 * inner Task records every callback into the shared events list, tagged with whether it ran on the
 * main looper, and call() stores its own thread in worker. Each test gives AppRun.until a check
 * for FINISHED status and then compares the recorded sequence. The cancelling variant calls
 * cancel() between its two publishProgress calls.
 */
package it.gear.mobilereplica.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import it.gear.mobilereplica.AppRun;

/** J38: how every task of the app runs. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Set inside call(), so once the task has finished the test can check that it is not the main
	 * looper's thread.
	 */
	private Thread worker;

	private class Task extends BackgroundTask<Integer, String> {
		private final boolean cancelInside;

		Task(boolean cancelInside) {
			this.cancelInside = cancelInside;
		}

		@Override
		public void onPreExecute() {
			events.add("pre " + getStatus() + " " + onMain());
		}

		@Override
		public String call() {
			worker = Thread.currentThread();
			publishProgress(50);
			// When cancelled here, the expected events stop after "progress 50 true" and end with
			// "cancelled true": neither the 100 update nor onPostExecute appears, although call()
			// still returns "done".
			if (cancelInside)
				cancel();
			publishProgress(100);
			return "done";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			events.add("progress " + values[0] + " " + onMain());
		}

		@Override
		public void onPostExecute(String result) {
			events.add("post " + result + " " + onMain());
		}

		@Override
		public void onCancelled() {
			events.add("cancelled " + onMain());
		}
	}

	/**
	 * True only when the current thread's looper is the main looper; every event carries it so
	 * that the assertions prove where each callback ran.
	 */
	private static boolean onMain() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	@Test
	public void callRunsOnTheWorkerAndItsResultAndProgressReachTheMainThread() {
		Task task = new Task(false);
		new BackgroundManager().execute(task);
		AppRun.until(() -> task.getStatus() == BackgroundTask.Status.FINISHED, 10);

		assertNotSame(Looper.getMainLooper().getThread(), worker);
		// "pre RUNNING" shows that the status is already RUNNING when onPreExecute is called.
		assertEquals(List.of("pre RUNNING true", "progress 50 true", "progress 100 true", "post done true"), events);
	}

	@Test
	public void cancelledTaskGetsOnCancelledAndNoFurtherProgress() {
		Task task = new Task(true);
		new BackgroundManager().execute(task);
		AppRun.until(() -> task.getStatus() == BackgroundTask.Status.FINISHED, 10);

		assertEquals(List.of("pre RUNNING true", "progress 50 true", "cancelled true"), events);
	}
}
