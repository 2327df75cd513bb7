package content;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the app's loaders. It keeps the last result, delivers it again on start, reloads when
 * the content changed while stopped, and releases results that are replaced or dropped.
 * Subclasses register their change listeners in startObserving and remove them in stopObserving;
 * each runs once per start and reset.
 */
public abstract class ContentLoader<D> extends AsyncTaskLoader<D>
{
	private D data;
	private boolean observing;

	public ContentLoader(Context context)
	{
		super(context);
	}

	/**
	 * Returns whether observing started.
	 */
	protected boolean startObserving()
	{
		return true;
	}

	/**
	 * Returns whether observing stopped.
	 */
	protected boolean stopObserving()
	{
		return true;
	}

	/**
	 * Frees a result that is no longer delivered (closes a cursor, for example).
	 */
	protected void releaseResources(D data)
	{
	}

	@Override
	public void deliverResult(D data)
	{
		if (isReset())
		{
			if (data != null) releaseResources(data);
			return;
		}

		D previous = this.data;
		this.data = data;

		if (isStarted()) super.deliverResult(data);

		if (previous != null && previous != data) releaseResources(previous);
	}

	@Override
	protected void onStartLoading()
	{
		if (data != null) deliverResult(data);

		if (!observing) observing = startObserving();

		if (takeContentChanged() || data == null) forceLoad();
	}

	@Override
	protected void onStopLoading()
	{
		cancelLoad();
	}

	@Override
	public void onCanceled(D data)
	{
		if (data != null) releaseResources(data);
	}

	@Override
	protected void onReset()
	{
		super.onReset();
		onStopLoading();

		if (observing) observing = !stopObserving();

		if (data != null)
		{
			releaseResources(data);
			data = null;
		}
	}
}
