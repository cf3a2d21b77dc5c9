/*
 * Adapts Android broadcast receivers to coroutines. awaitBroadcast suspends until one matching
 * intent arrives and returns the result of block. broadcastChannel streams every matching intent
 * into a buffered channel. Both register their receiver on the context when called and pass it
 * along with each intent, so the consumer can see which registration fired. The first unregisters
 * on resumption or cancellation, the second when its channel closes.
 */
package com.github.garmeren.unoxcore.extensions.coroutines

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import arrow.core.Tuple2
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Exposes a [BroadcastReceiver] as a suspending function
 *
 * @param block Function applied to the received intent and its receiver
 */
suspend fun <T> Context.awaitBroadcast(
        intentFilter: IntentFilter,
        block: Tuple2<Intent, BroadcastReceiver>.() -> T
): T {
    // The receiver is registered inside the suspend block, so it exists only while the caller
    // waits. The local helper wraps unregistering in runCatching, so a failing unregister call is
    // swallowed instead of being thrown from onReceive or from the cancellation handler.
    return suspendCancellableCoroutine { cont ->
        fun unregisterReceiver(receiver: BroadcastReceiver) = runCatching { this@awaitBroadcast.unregisterReceiver(receiver) }
        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Unregistering first ensures only the first matching broadcast resumes the
                // continuation, since resuming twice would throw.
                unregisterReceiver(this)
                // block runs inside onReceive, on the main thread for a receiver registered this
                // way, before the coroutine resumes with its result.
                cont.resume(block(Tuple2(intent, this)))
            }
        }
        registerReceiver(broadcastReceiver, intentFilter)
        // Cancelling the caller unregisters the receiver so it does not stay registered.
        cont.invokeOnCancellation { unregisterReceiver(broadcastReceiver) }
    }
}

/**
 * Creates a channel from a [BroadcastReceiver]
 *
 * @return The channel that receives each intent together with its receiver
 */
fun Context.broadcastChannel(
        intentFilter: IntentFilter,
        capacity: Int = 1
): ReceiveChannel<Tuple2<Intent, BroadcastReceiver>> {
    // With the default capacity of 1, the oldest undelivered intent is kept and later ones are
    // lost until the consumer takes it.
    val channel = Channel<Tuple2<Intent, BroadcastReceiver>>(capacity = capacity)
    val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // offer never suspends; when the buffer (capacity 1 by default) is full, the intent is
            // dropped.
            channel.offer(Tuple2(intent, this))
        }
    }
    registerReceiver(broadcastReceiver, intentFilter)
    // The receiver stays registered until the channel is closed or cancelled.
    channel.invokeOnClose { unregisterReceiver(broadcastReceiver) }
    return channel
}
