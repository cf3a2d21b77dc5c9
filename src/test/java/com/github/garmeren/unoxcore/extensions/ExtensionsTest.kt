/*
 * Robolectric tests for the extensions. Broadcasts go through the test application, and the main
 * looper is idled so that receivers run before send returns. The shadow's list of registered
 * receivers shows whether unregistering happened. The Rx test lets real computation threads run
 * and polls until results arrive, while record asserts that every callback lands on the main
 * looper.
 */
package com.github.garmeren.unoxcore.extensions

import android.content.*
import android.os.Looper
import androidx.lifecycle.*
import com.github.garmeren.unoxcore.extensions.coroutines.*
import io.reactivex.Flowable
import io.reactivex.processors.PublishProcessor
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = Looper.getMainLooper()
    /**
     * Read afresh on each access, so it reflects registrations and unregistrations made since the
     * last read.
     */
    private val receivers get() = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
    private val owner = object : LifecycleOwner {
        // Setting DESTROYED later moves the lifecycle on from RESUMED, which dispatches ON_DESTROY
        // to the disposer's observer.
        override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
    }
    private val got = mutableListOf<Any>()

    private fun send(action: String, n: Int = 0) {
        app.sendBroadcast(Intent(action).putExtra("n", n))
        shadowOf(main).idle()
    }

    private fun record(value: Any) {
        assertEquals(main, Looper.myLooper())
        got += value
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each time so
     * observeOn deliveries run; fails if done never becomes true.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(500) {
            if (done()) return
            shadowOf(main).idle()
            Thread.sleep(10)
        }
        fail()
    }

    @Test
    fun awaitBroadcastReturnsFirstMatchAndUnregisters() {
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // Unconfined runs the coroutine up to its first suspension, so the receiver is registered
        // before cancel, and the check then proves that cancellation unregistered it.
        scope.async { app.awaitBroadcast(IntentFilter("a")) { a } }.cancel()
        assertTrue(receivers.isEmpty())
        val call = scope.async { app.awaitBroadcast(IntentFilter("a")) { a.action to b } }
        val receiver = receivers.single()
        send("b")
        assertTrue(call.isActive)
        send("a")
        assertEquals("a" to receiver, call.getCompleted())
        assertTrue(receivers.isEmpty())
    }

    @Test
    fun broadcastChannelBuffersUpToCapacityUntilCancelled() {
        val channel = app.broadcastChannel(IntentFilter("a"), capacity = 2)
        val receiver = receivers.single()
        (1..3).forEach { send("a", it) }
        // Intent 3 was dropped because both buffer slots were full, so the third tryReceive finds
        // the channel empty and yields null.
        val sent = List(3) { channel.tryReceive().getOrNull()?.run { a.getIntExtra("n", 0) to b } }
        assertEquals(listOf(1 to receiver, 2 to receiver, null), sent)
        channel.cancel()
        assertTrue(receivers.isEmpty())
    }

    @Test
    fun observeRunsUpstreamOnComputationAndCallsBackOnMainThreadUntilDestroyed() {
        val error = IllegalStateException()
        Flowable.error<Int>(error).observe(owner, ::record, ::record)
        Flowable.fromCallable { Thread.currentThread().name.substringBefore("-") }
            .observe(owner, ::record, ::record) { record("done") }
        val upstream = PublishProcessor.create<Int>()
        upstream.observe(owner, ::record)
        waitFor { got.size == 3 && upstream.hasSubscribers() }
        upstream.onNext(1)
        waitFor { got.size == 4 }
        // The error is removed before comparing because its position among the other records
        // depends on thread timing.
        assertEquals(listOf("RxComputationThreadPool", "done", 1), got - error)
        owner.lifecycle.currentState = Lifecycle.State.DESTROYED
        // Reaching DESTROYED disposed the subscription, which detaches it from the processor.
        assertFalse(upstream.hasSubscribers())
    }
}
