package content;

import android.os.FileObserver;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Watches a directory and the directories below it (also those made later) for the
 * {@link FileObserver} events in the mask. An event reaches onEvent when its file is accepted by
 * one of the filters, or by default when no filter was added; the path is relative to the watched
 * directory. Events arrive on the observer thread.
 */
public abstract class FileWatcher
{
	private final String path;
	private final int mask;
	private final ArrayList<FileFilter> filters = new ArrayList<>();
	/** One observer per watched directory, by its path below the root ("" for the root). */
	private final HashMap<String, Observer> observers = new HashMap<>();
	private boolean watching;

	public FileWatcher(String path, int mask)
	{
		this.path = path;
		this.mask = mask;
	}

	public abstract void onEvent(int event, String path);

	public void addFilter(FileFilter filter)
	{
		this.filters.add(filter);
	}

	public synchronized void startWatching()
	{
		if (this.watching)
			return;
		this.watching = true;
		this.watch("");
	}

	public synchronized void stopWatching()
	{
		this.watching = false;
		for (Observer observer : this.observers.values())
			observer.stopWatching();
		this.observers.clear();
	}

	private void watch(String relativePath)
	{
		File dir = relativePath.isEmpty() ? new File(this.path) : new File(this.path, relativePath);
		Observer observer = new Observer(dir.getPath(), relativePath);
		this.observers.put(relativePath, observer);
		observer.startWatching();

		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files)
			if (file.isDirectory())
				this.watch(join(relativePath, file.getName()));
	}

	private boolean accept(File file)
	{
		if (this.filters.isEmpty())
			return true;
		for (FileFilter filter : this.filters)
			if (filter.accept(file))
				return true;
		return false;
	}

	private static String join(String dir, String name)
	{
		return dir.isEmpty() ? name : dir + File.separator + name;
	}

	private final class Observer extends FileObserver
	{
		private final String relativePath;

		Observer(String dirPath, String relativePath)
		{
			// Directories made or moved in are watched too, and a deleted or moved one is dropped.
			super(dirPath, FileWatcher.this.mask | CREATE | MOVED_TO | DELETE_SELF | MOVED_FROM);
			this.relativePath = relativePath;
		}

		@Override
		public void onEvent(int event, String name)
		{
			event &= ALL_EVENTS;
			String relativeName = name == null ? this.relativePath : join(this.relativePath, name);
			File file = new File(FileWatcher.this.path, relativeName);
			synchronized (FileWatcher.this)
			{
				if (!FileWatcher.this.watching)
					return;
				if ((event & (CREATE | MOVED_TO)) != 0 && name != null && file.isDirectory()
					&& !FileWatcher.this.observers.containsKey(relativeName))
					FileWatcher.this.watch(relativeName);
				if ((event & DELETE_SELF) != 0 && name == null)
					FileWatcher.this.observers.remove(this.relativePath);
				if ((event & MOVED_FROM) != 0 && name != null)
				{
					Iterator<Observer> it = FileWatcher.this.observers.values().iterator();
					while (it.hasNext())
					{
						Observer observer = it.next();
						if (observer.relativePath.equals(relativeName)
							|| observer.relativePath.startsWith(join(relativeName, "")))
						{
							observer.stopWatching();
							it.remove();
						}
					}
				}
			}
			if ((event & FileWatcher.this.mask) != 0 && FileWatcher.this.accept(file))
				FileWatcher.this.onEvent(event, relativeName);
		}
	}
}
