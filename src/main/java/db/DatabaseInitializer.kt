package db

import android.content.Context
import com.oplus.filemanager.room.AppDatabase

/**
 * Opens the program's Room database early, while the application attaches its base context.
 */
object DatabaseInitializer {
    @JvmStatic
    fun init(context: Context?) {
        context?.let { AppDatabase.getInstance(it) }
    }
}
