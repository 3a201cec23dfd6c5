/*
 * Stores and lists third-party app file records through the AppDatabase DAO, fetched anew on each
 * call. There is no exception handling, so database errors reach the caller.
 */
package com.oplus.filemanager.provider

import android.util.Log
import com.velvatra.common.MyApplication
import com.oplus.filemanager.room.AppDatabase
import model.ThirdAppFileData
import app.files.ThirdAppFileDao

object ThirdAppFileDBHelper {
    fun getDao(): ThirdAppFileDao {
        return AppDatabase.getInstance(MyApplication.getContext()).getThirdAppFileDao()
    }

    fun insertData(thirdAppFileDataEntity: ThirdAppFileData): Int {
        val result = getDao().insertFile(thirdAppFileDataEntity)
        Log.i(
            "ThirdAppFileDBHelper",
            "insertForRestore insertThirdAppFileData $thirdAppFileDataEntity, result $result"
        )
        // The DAO's Long insert result is narrowed to Int.
        return result.toInt()
    }

    fun queryAll(): MutableList<ThirdAppFileData> {
        return getDao().getAllByFileTime()
    }
}
