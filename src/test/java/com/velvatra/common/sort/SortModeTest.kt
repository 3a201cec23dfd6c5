package com.velvatra.common.sort

import org.junit.Assert.assertEquals
import org.junit.Test

class SortModeTest {
    @Test
    fun popupPositionAndSortModeMapBothWays() {
        for (mode in SortMode.values()) {
            for (position in mode.orderIndexArray.indices) {
                assertEquals(position, mode.indexOf(mode.getSortMode(position)))
            }
        }
        // The album lists 99 where the default lists 9; a mode a list lacks has no position.
        assertEquals(0, SortMode.ALBUM.indexOf(99))
        assertEquals(-1, SortMode.DEFAULT.indexOf(99))
        assertEquals(9, SortMode.DEFAULT.getSortMode(0))
    }
}
