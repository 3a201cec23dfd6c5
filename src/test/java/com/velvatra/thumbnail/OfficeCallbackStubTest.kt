/*
 * Exercises the binder stubs for the office service's callback and main interfaces under
 * Robolectric. A private Handler combines OfficeCallbackStub with OfficeCallbackHandler and
 * records each onCallback call. That lets onTransact be fed a hand-built Parcel and its decoding
 * checked. Other cases cover the interface-token guard and how OfficeAidlStub.asInterface chooses
 * between a local binder and OfficeAidlProxy.
 */
package com.velvatra.thumbnail

import android.app.Application
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfficeCallbackStubTest {

    private class Handler : OfficeCallbackStub(), OfficeCallbackHandler {
        /**
         * Each recorded call keeps the code and the two strings in the order they arrived.
         */
        val calls = mutableListOf<Triple<Int, String?, String?>>()
        override fun onCallback(code: Int, first: String?, third: String?) {
            calls.add(Triple(code, first, third))
        }
    }

    @Test
    fun callbackReadsCodeAndFirstAndThirdString() {
        val handler = Handler()
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        data.writeInterfaceToken("com.yozo.aidl.IOfficeCallbackAidlInterface")
        // Parcel for transaction 1 is the token, an int code, then three strings; the handler is
        // expected to receive 7 with the first and third strings, while the middle one is dropped.
        data.writeInt(7)
        data.writeString("content://doc/thumb.png")
        data.writeString("ignored")
        data.writeString("/sdcard/a.docx")
        // Rewinds so onTransact reads from the start, beginning with the token.
        data.setDataPosition(0)

        assertTrue(handler.onTransact(1, data, reply, 0))
        assertEquals(listOf(Triple(7, "content://doc/thumb.png", "/sdcard/a.docx")), handler.calls)
        data.recycle()
        reply.recycle()
    }

    @Test(expected = SecurityException::class)
    fun callWithAnotherInterfaceTokenIsRefused() {
        val data = Parcel.obtain()
        data.writeInterfaceToken("some.other.Interface")
        data.writeInt(1)
        data.setDataPosition(0)
        // The test expects a SecurityException because the token differs from the callback
        // interface's descriptor.
        Handler().onTransact(1, data, Parcel.obtain(), 0)
    }

    @Test
    fun localBinderIsUsedDirectlyAndARemoteOneThroughTheProxy() {
        val local = object : OfficeAidlStub() {
            init {
                // attachInterface registers this object as the local interface for the main
                // descriptor, so asInterface is expected to return it unchanged, while a Handler
                // binder is expected to come back wrapped in the proxy.
                attachInterface(this, "com.yozo.aidl.IOfficeAidlInterface")
            }
            override fun asBinder() = this
            override fun registerCallback(officeCallback: OfficeCallback?) = true
        }
        assertTrue(OfficeAidlStub.asInterface(local) === local)
        assertTrue(OfficeAidlStub.asInterface(Handler()) is OfficeAidlProxy)
    }
}
