/*
 * Holds the selected paths in a sorted TreeSet and notifies each registered listener after every
 * toggle. Listeners can only be added, so WeakListener holds its owner through a weak reference.
 * getSelected returns the live set, not a copy.
 */
package com.ixlalor.filemanager.filedash.select;

import java.lang.ref.WeakReference;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SelectionManager {

	/**
	 * Copy-on-write lets a listener be added while a notification is iterating.
	 */
	private final CopyOnWriteArrayList<SelectionListener> listeners = new CopyOnWriteArrayList<SelectionListener>();
	private final TreeSet<String> selected = new TreeSet<String>();

	private void notifyListeners() {
		for (SelectionListener listener : listeners) {
			listener.onChanged();
		}
	}

	public TreeSet<String> getSelected() {
		return selected;
	}

	public void addListener(SelectionListener listener) {
		listeners.add(listener);
	}

	public void toggle(String path) {
		if (selected.contains(path)) {
			selected.remove(path);
		} else {
			selected.add(path);
		}
		notifyListeners();
	}

	public interface SelectionListener {
		void onChanged();
	}

	public static abstract class WeakListener<T> implements SelectionListener {

		private WeakReference<T> ref;

		public WeakListener(T object) {
			ref = new WeakReference<T>(object);
		}

		protected T getOwner() {
			return ref.get();
		}

		/**
		 * True while the target has not been collected. Check it before calling getOwner.
		 */
		public boolean isActive() {
			return ref.get() != null;
		}

	}

}
