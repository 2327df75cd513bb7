package app;

import android.app.IntentService;

/**
 * Base of the app's background services. Each intent is handled in turn on a worker thread, and
 * the service stops itself once the queue is empty.
 */
public abstract class BaseIntentService extends IntentService {

    /**
     * @param name name of the worker thread, used for debugging
     */
    public BaseIntentService(String name) {
        super(name);
    }
}
