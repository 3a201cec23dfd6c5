/*
 * Holds the password typed so far, up to PASSWORD_LENGTH characters, and after each change tells
 * every registered listener the new length.
 */
package com.ixlalor.filemanager.safebox;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PasswordController {

    public static final int PASSWORD_LENGTH = 6;

    /**
     * A copy-on-write list, so listeners may be added or removed while notifyChanges is iterating.
     */
    private final CopyOnWriteArrayList<PasswordListener> mListeners = new CopyOnWriteArrayList<PasswordListener>();

     private String mPassword = "";

    public interface PasswordListener {
        public void onValueChange(int passwordLength);

        boolean isActive();
    }

    /**
     * Keeps its owner only weakly; isActive turns false once the owner is collected, and
     * subclasses check it before touching the owner.
     */
    public static abstract class PasswordListenerBase<T> implements PasswordListener {
        private WeakReference<T> mOwner;

        public PasswordListenerBase(T owner) {
            mOwner = new WeakReference<T>(owner);
        }

        @Override
        public boolean isActive() {
            return mOwner.get() != null;
        }

        protected T getOwner() {
            return mOwner.get();
        }

    }

    public void addListener(PasswordListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(PasswordListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    public void appendKey(String key) {
        // A key is appended only while fewer than PASSWORD_LENGTH characters are held; keys after
        // that are ignored without notification.
        if (mPassword.length() < PasswordController.PASSWORD_LENGTH) {
            mPassword += key;
            notifyChanges();
        }
    }

    public void deleteKey() {
        // Deleting from an empty password changes nothing and notifies no one.
        if (mPassword.length() >= 1) {
            mPassword = mPassword.substring(0, mPassword.length() - 1);
            notifyChanges();
        }
    }

    public void reset() {
        mPassword = "";
        // Listeners are notified even when the password was already empty.
        notifyChanges();
    }

    public String getPassword() {
        return mPassword;
    }

    private void notifyChanges() {
        for (PasswordListener listener : mListeners) {
            // Listeners receive only the length, never the password characters.
            listener.onValueChange(mPassword.length());
        }
    }

}
