/*
 * Reads and writes integer settings in one named SharedPreferences file through PreferenceUtils,
 * so all keys used here share the file_manager_config_preferences store.
 */
package com.velvatra.common.utils

/**
 * @Description: FileManagerConfig -  文件管理器配置管理
 */
abstract class FileManagerConfig {

    companion object {

        const val SHARED_PREFERENCES_NAME: String = "file_manager_config_preferences"

        fun getInt(key: String, default: Int): Int {
            return PreferenceUtils.getInt(SHARED_PREFERENCES_NAME, key, default)
        }

        fun putInt(key: String, value: Int) {
            PreferenceUtils.putValue(SHARED_PREFERENCES_NAME, key, value)
        }
    }
}
