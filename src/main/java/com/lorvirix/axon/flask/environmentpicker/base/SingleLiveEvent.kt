package com.lorvirix.axon.flask.environmentpicker.base

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T?>) {
        if (hasActiveObservers()) {
            // only one of several registered observers will be notified of changes
        }

        super.observe(owner, object : Observer<T?> {
            override fun onChanged(o: T?) {
                // Each setValue arms one delivery; the first wrapped observer to see it consumes
                // the flag, so others and redeliveries on resubscribe get nothing.
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(o)
                }
            }
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        // Armed before super.setValue, which notifies the wrappers.
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Used for cases where T is Void, to make calls cleaner.
     */
    @MainThread
    fun call() {
        // Emits null just to trigger observers once.
        value = null
    }
}
