// Stands in for the system card host's start/end request (seedling), which can't be had.
package com.oplus.pantanal.seedling.bean

import com.oplus.pantanal.seedling.update.SeedlingCardOptions
import org.json.JSONObject

class SeedlingIntent(
    val action: String,
    val flag: SeedlingIntentFlagEnum = SeedlingIntentFlagEnum.START,
    val extra: JSONObject? = null,
    val options: SeedlingCardOptions? = null
)
