/*
 * Keeps one process-wide store of recent-file state: the entry lists, card items and media
 * strings, lists cached by a numeric key, and two maps that tie names to FileItem records. Callers
 * reach the store through getInstance() and read or change the fields and maps directly; nothing
 * synchronizes them. The locked flag only stops clearCaches, while clearEntityMaps always clears.
 * Because the store extends Observable, notifyListeners broadcasts a RecentChangeEvent to every
 * registered observer.
 */
package com.oplus.filemanager.recent.utils

import android.annotation.SuppressLint
import app.filelist.FileItem
import entity.RecentFile
import model.RecentChangeEvent
import model.RecentEntry
import java.util.Observable
import java.util.concurrent.atomic.AtomicBoolean

class RecentDataManager private constructor() : Observable() {

    private object SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private var sInstance = RecentDataManager()

        val instance: RecentDataManager
            get() = sInstance
    }

    var recentItems: MutableList<RecentEntry> = mutableListOf()
    var cardItems: MutableList<RecentFile?> = mutableListOf()
    var mediaItems: MutableList<String>? = mutableListOf()
    private val listsByKey = HashMap<Long, List<RecentEntry>>()
    private val entityByKey = HashMap<String, FileItem>()
    private val keyByName = HashMap<String?, String?>()
    private val locked = AtomicBoolean(false)

    /**
     * If nameKey is new, the FileItem is stored under nameKey.toString() and sizeKey is linked to
     * nameKey. If nameKey is already linked, the FileItem replaces the one under the linked key
     * and sizeKey is linked to that same key. Example: ("a",1,"b") stores under "a" and links b→a;
     * then ("b",2,"c") replaces the item under "a" and links c→a.
     */
    fun addEntity(nameKey: String?, length: Int?, sizeKey: String?) {
        val entity = FileItem().apply {
            setFileRelativePath(sizeKey ?: "")
            setDbId(length ?: 0)
        }
        if (!keyByName.containsKey(nameKey)) {
            entityByKey[nameKey.toString()] = entity
            keyByName[sizeKey.toString()] = nameKey
        } else {
            val key = keyByName[nameKey].toString()
            entityByKey[key] = entity
            keyByName[sizeKey.toString()] = key
        }
    }

    fun clearCaches() {
        // While setLocked(true) is in force, this call does nothing.
        if (!locked.get()) {
            recentItems.clear()
            cardItems.clear()
            mediaItems?.clear()
            listsByKey.clear()
            entityByKey.clear()
            keyByName.clear()
        }
    }

    fun getEntityMap(): Map<String, FileItem> {
        return entityByKey
    }

    fun removeListByKey(key: Long): List<RecentEntry>? {
        return listsByKey.remove(key)
    }

    /**
     * 通知观察者事件
     */
    fun notifyListeners(event: RecentChangeEvent?) {
        if (event == null) {
            return
        }
        // Observable.notifyObservers only notifies observers after setChanged has been called, so
        // this order is needed.
        setChanged()
        notifyObservers(event)
    }

    fun clearEntityMaps() {
        entityByKey.clear()
        keyByName.clear()
    }

    fun setLocked(isLocked: Boolean) {
        locked.set(isLocked)
    }

    fun putListByKey(key: Long, entities: List<RecentEntry>) {
        listsByKey[key] = entities
    }

    companion object {
        @JvmStatic
        fun getInstance(): RecentDataManager {
            return SingletonHolder.instance
        }
    }
}
