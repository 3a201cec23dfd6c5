// Stands in for the card host's data pack base (card widget SDK), which can't be had.
package com.oplus.cardwidget.domain.pack

import com.oplus.smartenginehelper.dsl.DSLCoder

abstract class BaseDataPack {
    /** Writes the card's view values into [coder]; false drops the update. */
    abstract fun onPack(coder: DSLCoder): Boolean
}
