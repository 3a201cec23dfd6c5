package com.oplus.filemanager.backuprestore

import android.util.Log
import com.velvatra.common.utils.Injector
import com.oplus.filemanager.provider.ThirdAppFileDBHelper
import appswitch.AppSwitchApi
import model.ThirdAppFileData

object ThirdAppFileDataRestoreHelper {

    const val TAG = "ThirdAppFileDataRestoreHelper"

    @JvmStatic
    fun compareAndRestoreThirdFileDataList(
        backupThirdAppDataList: List<ThirdAppFileData>,
        localThirdAppDataList: List<ThirdAppFileData>?
    ) {
        if (localThirdAppDataList.isNullOrEmpty()) {
            // Entries are inserted from last to first. The passed entities are modified in place
            // before each insert.
            for (backupThirdEntity in backupThirdAppDataList.size - 1 downTo 0) {
                val itemThirdEntity = backupThirdAppDataList[backupThirdEntity]
                preprocessBackupEntity(itemThirdEntity)
                ThirdAppFileDBHelper.insertData(itemThirdEntity)
            }
        } else {
            // Only backup entries with no matching local row are inserted. Backup entries are not
            // checked against each other, so duplicates within the backup are all inserted.
            val newBackupThirdAppDataList = getNewBackupThirdAppDataList(backupThirdAppDataList, localThirdAppDataList)
            for (backupThirdEntity in newBackupThirdAppDataList.size - 1 downTo 0) {
                val itemThirdEntity = newBackupThirdAppDataList[backupThirdEntity]
                preprocessBackupEntity(itemThirdEntity)
                ThirdAppFileDBHelper.insertData(itemThirdEntity)
            }
        }
        // Runs even when nothing was inserted.
        trigerDbSync()
    }

    /**
     * 预处理备份Entity，重置部分字段
     * @param itemThirdEntity 传入实体类，会改动内部字段值
     */
    @JvmStatic
    private fun preprocessBackupEntity(itemThirdEntity: ThirdAppFileData) {
        // Callers rely on this to make comparison ignore these three fields. It also keeps
        // inserted rows from carrying the backup's metaData, identification or id.
        itemThirdEntity.apply {
            //清空额外数据和标签
            metaData = ""
            identification = null
            //重置数据库id
            id = 0
        }
    }

    /**
     * 从备份实体类中筛选出需要插入的数据
     * @param backupThirdAppDataList 备份文件原始实体类
     * @param localThirdAppDataList 本机中已有的条目
     * @return 最终需要插入的数据
     */
    @JvmStatic
    fun getNewBackupThirdAppDataList(
        backupThirdAppDataList: List<ThirdAppFileData>,
        localThirdAppDataList: List<ThirdAppFileData>
    ): List<ThirdAppFileData> {
        Log.d(TAG, "getNewBackupThirdAppDataList start")
        val insertList = ArrayList<ThirdAppFileData>()
        //遍历备份文件数据，与本地映射表条目比较，如果表中已经有备份内容，以表中内容为准
        backupThirdAppDataList.forEach { backupThirdEntity ->
            val local =
                localThirdAppDataList.firstOrNull { checkContentEqualOrIndexEqual(backupThirdEntity, it) }
            // A backup entry is skipped if any local row matches it, either on name, package and index checksum,
            // or on all other fields.
            if (local == null) {
                //表中不存在相同映射数据,需要插入这条备份数据
                insertList.add(backupThirdEntity)
            } else {
                //已存在则不插入，以本地数据为准
                Log.w(
                    TAG,
                    "mergeThirdAppDataList backupThirdEntity $backupThirdEntity no need insert, continue"
                )
                return@forEach
            }
        }
        Log.d(
            TAG,
            "getNewBackupThirdAppDataList end " +
                    "result ${insertList.map {
                        "${it.indexChecksum}:${it.name}:${it.uid}:${it.packageName}"
                    }}"
        )
        return insertList
    }

    /**
     * 判断备份数据和本机数据实体类是否一致
     * 索引一致，或者内容一致，都视为一致
     * @return true 一致，不需要再添加/false 不一致，如果没有特殊情况的话，需要添加映射表
     */
    @JvmStatic
    fun checkContentEqualOrIndexEqual(one: ThirdAppFileData, two: ThirdAppFileData): Boolean {
        val ret = if (indexFieldEqual(one,two)) {
            //索引一致直接视为一致
            true
        } else {
            //索引不一致，再比较内容
            contentEqual(one, two)
        }
        Log.i(TAG, "checkContentEqualOrIndexEqual one $one, two $two, result $ret")
        return ret
    }

    /**
     * 判断备份数据和本机数据实体类索引是否一致
     * @return true 索引一致，false索引不一致
     */
    @JvmStatic
    fun indexFieldEqual(one: ThirdAppFileData, two: ThirdAppFileData): Boolean {
        // All three of name, package and index checksum must match. Any other field may differ.
        val ret =
            one.name == two.name &&
                    one.packageName == two.packageName &&
                    one.indexChecksum == two.indexChecksum
        Log.i(TAG, "indexFieldEqual one $one, two $two, result $ret")
        return ret
    }

    /**
     * 判断备份数据和本机数据实体类是否一致
     * @return true 内容一致，不需要再添加/false 内容不一致，如果没有特殊情况的话，需要添加映射表
     */
    @JvmStatic
    fun contentEqual(one: ThirdAppFileData, two: ThirdAppFileData): Boolean {
        // Copies are reset so that the caller's entities keep their metaData, identification and id.
        // Equality then compares everything else.
        val itemOne = one.copy()
        val itemTwo = two.copy()
        preprocessBackupEntity(itemOne)
        preprocessBackupEntity(itemTwo)
        val ret = itemOne == itemTwo
        Log.i(TAG, "contentEqual one $one, two $two, result $ret")
        return ret
    }

    /**
     * 触发数据库同步
     */
    @JvmStatic
    fun trigerDbSync() {
        // If no AppSwitchApi instance is available, nothing happens.
        val service = Injector.injectFactory<AppSwitchApi>()
        Log.i(TAG, "trigerDbSync")
        service?.setEnabled(true)
    }

}
