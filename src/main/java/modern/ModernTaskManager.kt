package modern

import legacy.LegacyTaskManager

/** The task keep-awake of SDK 33 and above; it works as the legacy one does, under its own tag. */
class ModernTaskManager private constructor() : LegacyTaskManager("FileManager:task33") {

    companion object {
        private val sharedInstance by lazy { ModernTaskManager() }

        @JvmStatic
        fun getInstance(): ModernTaskManager = sharedInstance
    }
}
