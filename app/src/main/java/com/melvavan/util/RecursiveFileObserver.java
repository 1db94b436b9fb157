/*
 * Watches a whole folder tree by starting one plain FileObserver per folder, because a single
 * FileObserver sees only its own folder. startWatching walks the tree depth-first from mPath and
 * starts a child observer for each folder. Each child forwards its events, with the full path, to
 * this class's onEvent. stopWatching stops and forgets every child. The set of folders is taken
 * once, when startWatching runs.
 */
package com.melvavan.util;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 监控一个目录及其下所有子目录，onEvent收到文件的完整路径
 */
public abstract class RecursiveFileObserver extends FileObserver {
	private final String mPath;
	private final int mMask;
	/**
	 * Child observers created by startWatching, one per folder; stopWatching empties the list.
	 */
	private final List<FileObserver> mObservers = new ArrayList<FileObserver>();

	public RecursiveFileObserver(String path) {
		this(path, ALL_EVENTS);
	}

	public RecursiveFileObserver(String path, int mask) {
		// The superclass gets the same path and mask, but its own watch is never started, because
		// startWatching is overridden and never calls super.
		super(path, mask);
		mPath = path;
		mMask = mask;
	}

	public String getmPath() {
		return mPath;
	}

	@Override
	public synchronized void startWatching() {
		// A second call while children exist does nothing, so each folder has at most one
		// observer.
		if (!mObservers.isEmpty()) {
			return;
		}
		Stack<String> folders = new Stack<String>();
		folders.push(mPath);
		while (!folders.isEmpty()) {
			final String folder = folders.pop();
			FileObserver observer = new FileObserver(folder, mMask) {
				@Override
				public void onEvent(int event, String path) {
					if (path != null) {
						// Masking with ALL_EVENTS drops flag bits outside the event set, such as
						// the directory flag. Events with a null path concern the watched folder
						// itself and are dropped.
						RecursiveFileObserver.this.onEvent(event & ALL_EVENTS, folder + "/" + path);
					}
				}
			};
			mObservers.add(observer);
			observer.startWatching();
			File[] children = new File(folder).listFiles();
			if (children != null) {
				for (File child : children) {
					// Folders whose name starts with a dot are neither watched nor descended into.
					if (child.isDirectory() && !child.getName().startsWith(".")) {
						folders.push(child.getPath());
					}
				}
			}
		}
	}

	@Override
	public synchronized void stopWatching() {
		for (FileObserver observer : mObservers) {
			observer.stopWatching();
		}
		mObservers.clear();
	}
}
