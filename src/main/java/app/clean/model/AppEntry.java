/*
 * Mutable record of one app: icon, label, package name, selection flag and size in bytes.
 */
package app.clean.model;

import android.graphics.drawable.Drawable;

public class AppEntry {

    public Drawable icon;
    public CharSequence label;
    public String packageName;
    public boolean selected;
    public long size;
}
