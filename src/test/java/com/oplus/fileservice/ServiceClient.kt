package com.oplus.fileservice

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Message
import android.os.Messenger
import org.json.JSONObject
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.zip.GZIPInputStream

/**
 * A client of the file services as another app uses them: it binds the service with an intent
 * (the extras carry the request), sends a message with a replyTo messenger and reads the replies.
 */
class ServiceClient(service: Class<out Service>, extras: Bundle? = null) {
    private val context: Context = RuntimeEnvironment.getApplication()
    val intent = Intent(context, service).apply { extras?.let { putExtras(it) } }
    val controller = Robolectric.buildService(service, intent).create()
    val replies = mutableListOf<Message>()
    private var messenger: Messenger? = null

    init {
        val binder = controller.get().onBind(intent)
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindService(ComponentName(context, service), binder)
        context.bindService(intent, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                messenger = Messenger(service)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                messenger = null
            }
        }, Context.BIND_AUTO_CREATE)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull("service not connected", messenger)
    }

    /**
     * The reply messenger reaches the service as one from another process does: its messages are
     * parcelled on the way, so the service's own Message objects never enter this queue.
     */
    private val replyTo = Messenger(object : IBinder by Messenger(Handler(Looper.getMainLooper()) {
        replies.add(Message.obtain(it))
        true
    }).binder {
        override fun queryLocalInterface(descriptor: String): IInterface? = null
    })

    fun send(what: Int, data: Bundle? = null) {
        messenger!!.send(Message.obtain(null, what).apply {
            replyTo = this@ServiceClient.replyTo
            data?.let { this.data = it }
        })
    }

    /** Runs the main looper until [done] holds, for at most [timeoutMs]. */
    fun await(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return done()
    }

    /** Sends [what] and returns the first reply's JSON, read from "data" (a string or gzip bytes). */
    fun request(what: Int = 1): JSONObject {
        send(what)
        await { replies.isNotEmpty() }
        val data = replies.first().data
        val text = data.getString("data")
            ?: data.getByteArray("data")?.let { String(GZIPInputStream(it.inputStream()).readBytes()) }
        assertNotNull("no reply data", text)
        return JSONObject(text!!)
    }
}
