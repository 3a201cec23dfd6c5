package bus

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Hands events between screens by key: a sender posts a value under a key, and each receiver
 * observes that key's LiveData under a name of its own, which it later removes again.
 */
class AppEventBus private constructor() {

    private val events = HashMap<String, MutableLiveData<Any?>>()
    private val observerKeys = HashMap<String, String>()

    @Synchronized
    private fun liveData(key: String): MutableLiveData<Any?> = events.getOrPut(key) { MutableLiveData() }

    /** Posts value to every receiver of key; it may be called from any thread. */
    fun post(key: String, value: Any?) {
        liveData(key).postValue(value)
    }

    /** The events of key, for the receiver called observerKey. */
    @Synchronized
    fun getLiveData(key: String, observerKey: String): LiveData<Any?>? {
        observerKeys[observerKey] = key
        return liveData(key)
    }

    /** Ends what the owner observes under observerKey. */
    @Synchronized
    fun removeObserver(observerKey: String, owner: LifecycleOwner) {
        val key = observerKeys.remove(observerKey) ?: return
        events[key]?.removeObservers(owner)
    }

    companion object {
        private val INSTANCE = AppEventBus()

        @JvmStatic
        fun getInstance(): AppEventBus = INSTANCE
    }
}
