package com.ixlalor.filemanager.utils;

public enum FileSortMode {

    /**
     * Ids equal the ordinals 0 to 7. Keep them unique, because fromId returns the first match.
     */
    NAME_ASC(0),
    NAME_DESC(1),
    DATE_ASC(2),
    DATE_DESC(3),
    SIZE_ASC(4),
    SIZE_DESC(5),
    TYPE_ASC(6),
    TYPE_DESC(7);

    private int mId;

    private FileSortMode(int id) {
        mId = id;
    }

    /**
     * Get id of the sorting mode
     */
    public int getId() {
        return mId;
    }

    /**
     * Get sorting mode related to id
     * @param id Id of the sorting mode
     * @return Sorting mode
     */
    public static FileSortMode fromId(int id) {
        for (FileSortMode mode : FileSortMode.values()) {
            if (mode.mId == id) {
                return mode;
            }
        }
        // An unknown id returns null, not a default mode.
        return null;
    }

}
