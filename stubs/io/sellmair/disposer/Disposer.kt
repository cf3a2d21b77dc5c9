// Stands in for io.sellmair:disposer, which no reachable registry serves: the members called here.
package io.sellmair.disposer

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

val LifecycleOwner.onDestroy: CompositeDisposable
    get() = CompositeDisposable().also { disposer ->
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) disposer.dispose()
        })
    }

fun Disposable.disposeBy(disposer: CompositeDisposable) {
    disposer.add(this)
}
