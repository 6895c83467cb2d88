package com.lorvirix.axon.ui.base

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Single live events, is a type of live data that can be updated but will just emit via its observers just once.
 *
 * Note: Only one observer.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    /**
     * Set on every new value and cleared by the first delivery, so each value reaches an observer
     * at most once.
     */
    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {

        if (this.hasActiveObservers()) {
        }

        // Observe the internal MutableLiveData
        super.observe(owner, Observer<T> {
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(it)
            }
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        // Raised before super.setValue because observers may be dispatched inside that call, and
        // they need to see the flag set.
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Used for sending a single event when T is null
     */
    @MainThread
    fun call() {
        value = null
    }

}
