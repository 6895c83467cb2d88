package com.lorvirix.axon.flask.environmentpicker.base

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

import java.util.concurrent.atomic.AtomicBoolean

class SingleMediatorEvent<T> : MediatorLiveData<T>() {
    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T?>) {
        if (hasActiveObservers()) {
            // only one of several registered observers will be notified of changes
        }
        super.observe(owner, object : Observer<T?> {
            override fun onChanged(t: T?) {
                // Only the first wrapper notified after a setValue passes the value on; later
                // notifications and new subscriptions are dropped.
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t)
                }
            }
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        // Set ahead of dispatch so the wrappers see it.
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Used for cases where T is Void, to make calls cleaner.
     */
    @MainThread
    fun call() {
        value = null
    }
}
