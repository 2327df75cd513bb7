package content;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

/**
 * An AsyncTask run for a fragment (saving, backup): the fragment shows its progress and gets the
 * result on the main thread.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected final Fragment fragment;

    public AsyncTaskBase(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Waits on the background thread, so a progress dialog stays up for at least that long. An
     * interrupt (cancel) ends the wait early.
     */
    protected void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
