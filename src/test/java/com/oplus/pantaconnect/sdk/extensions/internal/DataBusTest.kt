/*
 * Checks the data-bus publisher, subscriber and time sync against backends that either fail or are
 * scripted. failureOf blocks on a future and returns the exception it failed with, so each failure
 * test asserts on a ServerRemoteException's code and message. FakeClients stands in for
 * DataBusClients: it builds a SealedResult for each operation and fails only the operation named
 * by fail. It also records publisher calls and keeps the subscribe listener, so the test can push
 * messages through it.
 */
package com.oplus.pantaconnect.sdk.extensions.internal

import android.app.Application
import com.google.protobuf.ByteString
import com.oplus.pantaconnect.sdk.ErrorCode
import com.oplus.pantaconnect.sdk.ResultCode
import com.oplus.pantaconnect.sdk.SealedResult
import com.oplus.pantaconnect.sdk.exception.ServerRemoteException
import com.oplus.pantaconnect.sdk.extensions.Topic
import com.oplus.pantaconnect.sdk.extensions.internal.networkmgr.RealTimeSync
import com.oplus.pantaconnect.sdk.extensions.networkmgr.SocketOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataBusTest {
    /**
     * Shared topic; its name "files" appears in the forwarded message text.
     */
    private val topic = RealTopic("files", 3)

    /**
     * An ExecutionException from get carries the future's failure as its cause; a cancelled
     * future's CancellationException is not caught here.
     */
    private fun <T> failureOf(future: CompletableFuture<T>): Throwable {
        try {
            future.get()
        } catch (e: ExecutionException) {
            return e.cause!!
        }
        fail("the future completed")
        // This line is never reached after fail, but fail is a Java void method, so the function
        // needs this throw to type as returning Throwable.
        throw AssertionError()
    }

    /**
     * With no connection service on the device, creating a publisher fails with the service's
     * code and message.
     */
    @Test
    fun publisherWithoutServiceFails() {
        // No clients argument is passed, so the publisher uses its own default; under Robolectric
        // there is no connection service for it to reach.
        val cause = failureOf(RealDataBusPublisher(topic).create())
        assertTrue(cause is ServerRemoteException)
        assertEquals(ErrorCode.SERVICE_NOT_FOUND.number, (cause as ServerRemoteException).code)
        assertTrue(cause.message!!.contains("createPublisher"))
    }

    /**
     * A subscriber registers its message listener first and hands each message on without the
     * publishing device; a failed createSubscriber then fails the future.
     */
    @Test
    fun subscriberForwardsMessagesAndReportsFailure() {
        val received = ArrayList<String>()
        // Only createSubscriber gets a failure result, carrying SERVICE_NOT_FOUND and the message
        // "refused".
        val clients = FakeClients(fail = "createSubscriber")
        val future = RealDataBusSubscriber(topic, clients).subscribe { t, message -> received.add("${t.name}:$message") }
        val cause = failureOf(future)
        assertEquals(ErrorCode.SERVICE_NOT_FOUND.number, (cause as ServerRemoteException).code)
        assertEquals("refused", cause.message)
        // The listener still delivers after the future has failed, and the third argument, the
        // sending device, does not reach the test's lambda.
        clients.deliver!!(topic, "hello", "device-1")
        assertEquals(listOf("files:hello"), received)
    }

    @Test
    fun publishSucceedsOnSuccessResult() {
        val clients = FakeClients(fail = null)
        val publisher = RealDataBusPublisher(topic, clients)
        // A successful create completes with the publisher itself.
        assertEquals(publisher, publisher.create().get())
        assertTrue(publisher.publish("x").get())
        // The recorded order shows that create ran before publish.
        assertEquals(listOf("createPublisher", "publish:x"), clients.calls)
    }

    @Test
    fun timeSyncWithoutServiceFails() {
        // Here the code is the ResultCode SERVICE_UNAVAILABLE, not an ErrorCode as in the
        // publisher case.
        val cause = failureOf(RealTimeSync().stop(SocketOptions("d", "127.0.0.1", 1)))
        assertEquals(ResultCode.SERVICE_UNAVAILABLE.number, (cause as ServerRemoteException).code)
    }

    private class FakeClients(private val fail: String?) : DataBusClients {
        val calls = ArrayList<String>()
        var deliver: ((Topic, String, String) -> Unit)? = null

        /**
         * Every result carries empty data; a success has no error code or message set.
         */
        private fun result(op: String): SealedResult {
            val builder = SealedResult.newBuilder().setData(ByteString.EMPTY)
            return if (op == fail) {
                builder.setResultCode(ResultCode.FAILURE).setErrorCode(ErrorCode.SERVICE_NOT_FOUND).setMessage("refused").build()
            } else {
                builder.setResultCode(ResultCode.SUCCESS).build()
            }
        }

        override fun createPublisher(topic: Topic) = result("createPublisher").also { calls.add("createPublisher") }
        override fun createSubscriber(topic: Topic) = result("createSubscriber")
        override fun observeSubscriber(topic: Topic, callback: (Topic, Boolean) -> Unit) {}
        override fun publish(topic: Topic, payload: String?) = result("publish").also { calls.add("publish:$payload") }
        override fun removePublisher(topic: Topic) = result("removePublisher")
        override fun removeSubscriber(topic: Topic) = result("removeSubscriber")
        /**
         * Keeps the listener, so the test can call it later as though the service had sent a
         * message.
         */
        override fun subscribe(topic: Topic, callback: (Topic, String, String) -> Unit) {
            deliver = callback
        }
    }
}
