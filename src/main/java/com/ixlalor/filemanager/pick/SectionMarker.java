/*
 * An empty object placed in the root list to separate the storage rows from the app rows.
 */
package com.ixlalor.filemanager.pick;

public class SectionMarker {

    public SectionMarker() {
        super();
    }

}
