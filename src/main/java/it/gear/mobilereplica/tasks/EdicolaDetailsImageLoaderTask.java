/*
 * Loads thumbnail images in batches for one of two grids. One grid uses a two-level list of URLs
 * (rows of items) and an EdicolaFragment adapter; the other uses a flat URL array and an
 * EdicolaMasterGridFragment adapter. The constructor used decides which adapter is set, and so
 * which path call() and the threads take. call() starts two threads that split the positions by
 * odd and even index, each walking up to threshold positions from the start. Each thread hands
 * every downloaded image to the adapter, and call() waits for both. onPostExecute then removes the
 * task from its adapter and asks the adapter to start the next batch.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;

import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.fragments.EdicolaFragment;
import it.gear.mobilereplica.fragments.EdicolaMasterGridFragment;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class EdicolaDetailsImageLoaderTask extends BackgroundTask<Void, Void> {

    /**
     * Caps the positions each thread steps over, counting skipped, NoLoad and other-parity ones,
     * so together the two threads cover threshold positions and each downloads about half of them.
     */
    private final int threshold;

    // global index of the first image to be downloaded
    private final int downloadStartIndex;

    /**
     * Row and column of the start position in the two-level list; they stay 0 when the start index
     * is 0.
     */
    private int downloadStartIndexI;
    private int downloadStartIndexJ;

    private Vector<Vector<String>> imagesUrls1Lv;
    private Vector<Vector<String>> hash1Lv;
    private String[] imagesUrls;
    private String[] hash2Lv;
    private Vector<Vector<String>> types;

    private EdicolaFragment.ImageAdapter adapterEdicola;
    private EdicolaMasterGridFragment.ImageAdapter adapterToUpdate;

    private final WeakReference<Context> mWeakContext;


    public EdicolaDetailsImageLoaderTask(Context con, int maxNrImages, Vector<Vector<String>> _imagesUrls1Lv, Vector<Vector<String>> _hash1Lv, Vector<Vector<String>> _types,
                                         EdicolaFragment.ImageAdapter _adapterEdicola, int _downloadStartIndex) {
        types = _types;
        threshold = maxNrImages;
        imagesUrls1Lv = _imagesUrls1Lv;
        hash1Lv = _hash1Lv;
        adapterEdicola = _adapterEdicola;
        downloadStartIndex = _downloadStartIndex;
        mWeakContext = new WeakReference<>(con);

        if (downloadStartIndex != 0) {
            // start the calc for the indexes of images to be loaded
            int[] startIndexes = getTwoIndexFromPosition(downloadStartIndex);
            downloadStartIndexI = startIndexes[0];
            downloadStartIndexJ = startIndexes[1];
        }
    }

    public EdicolaDetailsImageLoaderTask(Context con, int maxNrImages, String[] _imagesUrls, String[] _hash2Lv,
                                         EdicolaMasterGridFragment.ImageAdapter _adapterToUpdate, int _downloadStartIndex) {
        threshold = maxNrImages;
        imagesUrls = _imagesUrls;
        hash2Lv = _hash2Lv;
        adapterToUpdate = _adapterToUpdate;
        downloadStartIndex = _downloadStartIndex;
        mWeakContext = new WeakReference<>(con);
    }


    @Override
    public Void call() {
        try {
            // Only one adapter is set by each constructor, so just one branch runs.
            if (adapterToUpdate != null) {
                // Two threads share the range, one taking odd indexes and the other even; call()
                // waits for both, so onPostExecute runs once they have finished downloading.
                DownloadHalfOddEven thread1 = new DownloadHalfOddEven(downloadStartIndex, true); // ODD
                thread1.start();
                DownloadHalfOddEven thread2 = new DownloadHalfOddEven(downloadStartIndex, false); // EVEN
                thread2.start();
                thread1.join();
                thread2.join();
            }
            else if (adapterEdicola != null) {
                DownloadHalfOddEven thread1 = new DownloadHalfOddEven(downloadStartIndexI, downloadStartIndexJ, true); // ODD
                thread1.start();
                DownloadHalfOddEven thread2 = new DownloadHalfOddEven(downloadStartIndexI, downloadStartIndexJ, false); // EVEN
                thread2.start();
                thread1.join();
                thread2.join();
            }
        }
        catch (Exception ex) {
            // Any exception, including an interrupted join, is swallowed; call() still returns and
            // onPostExecute runs.
            ex.getMessage();
        }

        return null;
    }


    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (adapterToUpdate != null) {
            adapterToUpdate.removeDownloadTask(this);

            // if there are some images above the current visible,
            // enqueue them into the download sequence
            if (downloadStartIndex != 0) {
                // Passes the same start index back to the adapter; with a start of 0 no follow-up
                // task is requested.
                adapterToUpdate.startNewDownloadTask(downloadStartIndex);
            }
        }

        if (adapterEdicola != null) {
            adapterEdicola.removeDownloadTask(this);

            // if needed enqueue another image-loading task for this low level
            adapterEdicola.startNewCoverLazyDownloadTask(this.threshold + downloadStartIndex);
        }

    }

    /**
     * Counts items row by row until the running index equals globalPosition; an index past the end
     * gives [0,0].
     */
    public int[] getTwoIndexFromPosition(int globalPosition) {
        int index = 0;
        int[] indexes = new int[2];

        for (int i = 0; imagesUrls1Lv != null && i < imagesUrls1Lv.size(); i++) {
            for (int j = 0; j < imagesUrls1Lv.get(i).size(); j++) {
                if (index == globalPosition) {
                    indexes[0] = i;
                    indexes[1] = j;
                    return indexes;
                }
                index++;
            }
        }

        return indexes;
    }

    /**
     * Inner class, so the threads read the task's lists, adapters and isCancelled() directly.
     */
    public class DownloadHalfOddEven extends Thread
    {
        private int startIndex;
        private int indexI;
        private int indexJ;
        private final boolean downloadOdd;

        public DownloadHalfOddEven(int _startIndex, boolean _downloadOdd) {
            startIndex = _startIndex;
            downloadOdd = _downloadOdd;
        }

        public DownloadHalfOddEven(int _indexI, int _indexJ, boolean _downloadOdd) {
            indexI = _indexI;
            indexJ = _indexJ;
            downloadOdd = _downloadOdd;
        }

        @Override
        public void run() {
            Context context = mWeakContext.get();
            if (context == null){
                return;
            }

            try {
                if (adapterEdicola != null) {
                    int threshold_count = 0;
                    boolean firstLevel = true;
                    // threshold_count is carried across rows, so the batch stops after threshold
                    // positions in total, not per row.
                    for (int x = indexI; imagesUrls1Lv != null && x < imagesUrls1Lv.size() && threshold_count < threshold; x++) {
                        // in the first level we jump from the globalIndex on, others start from 0
                        if (imagesUrls1Lv.size() == 1) {
                            // if the first level contains a single item we manage it as first level
                            indexJ = downloadStartIndexJ;
                        }
                        else
                            indexJ = (firstLevel) ? downloadStartIndexJ : 0;

                        // Only the first row visited starts at the start column; later rows start
                        // at column 0.
                        firstLevel = false;
                        for (int y = indexJ; imagesUrls1Lv.get(x) != null && y < imagesUrls1Lv.get(x).size() && threshold_count < threshold; y++, threshold_count++) {
                            // Checked before each position, so cancel() stops the thread at the
                            // next item while a download already under way completes.
                            if (isCancelled()) {
                                return;
                            }

                            // download only if thumb is loadable
                            if (!imagesUrls1Lv.get(x).get(y).contains("NoLoad")) {
                                // download the item if it needs to be downloaded ODD or EVEN playing with y parameter (index)
                                if ((downloadOdd && (y & 1) != 0) || (!downloadOdd && (y & 1) == 0)) {
                                    if (adapterEdicola != null) {
                                        // The adapter is called from this worker thread with the
                                        // row, the column, the downloaded image and its URL.
                                        adapterEdicola.handleImageDownloaded(x, y, MobileReplicaController.getNewInstance().downloadIssueCover(context, imagesUrls1Lv.get(x).get(y), hash1Lv.get(x).get(y), types.get(x).get(y)), imagesUrls1Lv.get(x).get(y));
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    int threshold_count = 0;
                    // For example, with start 6 and threshold 4, both threads walk 6 to 9: the odd
                    // thread downloads 7 and 9, the even thread 6 and 8.
                    for (int i = startIndex; imagesUrls != null && i < imagesUrls.length && threshold_count < threshold; i++, threshold_count++) {
                        if (isCancelled()) {
                            return;
                        }

                        // download only if thumb is loadable
                        if (!imagesUrls[i].contains("NoLoad")) {
                            // download the item if it needs to be downloaded ODD or EVEN playing with index
                            if ((downloadOdd && (i & 1) != 0) || (!downloadOdd && (i & 1) == 0)) {
                                if (adapterToUpdate != null) {
                                    adapterToUpdate.handleImageDownloaded(i, MobileReplicaController.getNewInstance().downloadIssueCover(context, imagesUrls[i], hash2Lv[i], ""), imagesUrls[i]);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }







}
