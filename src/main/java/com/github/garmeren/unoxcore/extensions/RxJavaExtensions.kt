/*
 * Binds a Flowable subscription to a LifecycleOwner. Each observe overload first applies
 * setupThreads, then subscribes with the callbacks it was given, then adds the resulting
 * Disposable to the owner's onDestroy disposer. The subscription therefore runs from the call
 * until the owner is destroyed, and the caller never has to keep or dispose it.
 */
package com.github.garmeren.unoxcore.extensions

import androidx.lifecycle.LifecycleOwner
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.sellmair.disposer.disposeBy
import io.sellmair.disposer.onDestroy

/**
 * Upstream work runs on the computation scheduler, and every callback is delivered on the Android
 * main thread.
 */
private fun <T> Flowable<T>.setupThreads(): Flowable<T> {
    return this.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * With no error callback, an error goes to RxJava's global error handler instead.
 */
fun <T: Any> Flowable<T>.observe(lifecycle: LifecycleOwner, onNext: (T) -> Unit) {
    this
            .setupThreads()
            .subscribe(onNext)
            // Disposed when the owner reaches onDestroy, so callbacks stop after that.
            .disposeBy(lifecycle.onDestroy)
}

/**
 * Errors reach onError on the main thread rather than the global handler, and completion is not
 * reported to the caller.
 */
fun <T: Any> Flowable<T>.observe(lifecycle: LifecycleOwner, onNext: (T) -> Unit, onError: (Throwable) -> Unit) {
    this
            .setupThreads()
            .subscribe(onNext, onError)
            .disposeBy(lifecycle.onDestroy)
}

/**
 * The completion callback also runs on the main thread, and it is skipped if the owner is
 * destroyed first, because disposal stops all callbacks.
 */
fun <T: Any> Flowable<T>.observe(lifecycle: LifecycleOwner, onNext: (T) -> Unit, onError: (Throwable) -> Unit, onComplete: () -> Unit) {
    this
            .setupThreads()
            .subscribe(onNext, onError, onComplete)
            .disposeBy(lifecycle.onDestroy)
}
