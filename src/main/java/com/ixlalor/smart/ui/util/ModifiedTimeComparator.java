/*
 * Orders files newest first by lastModified: for times 5 and 9, the file at 9 sorts first. A file
 * whose time reads 0, such as a missing one, sorts last.
 */
package com.ixlalor.smart.ui.util;

import java.io.File;
import java.util.Comparator;

public class ModifiedTimeComparator implements Comparator<File> {
    @Override
    public int compare(File lhs, File rhs) {
        long timeA = lhs.lastModified();
        long timeB = rhs.lastModified();
        if (timeA < timeB) {
            return 1;
        } else if (timeA > timeB) {
            return -1;
        } else {
            return 0;
        }
    }
}
