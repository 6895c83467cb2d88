/*
 * Exposes network reachability as LiveData. It seeds the value from the connectivity manager, then
 * follows connect and disconnect callbacks from a listener that is registered at construction and
 * removed in onCleared.
 */
package com.lorvirix.axon.flask.ui.error

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvirix.axon.managers.network.NetworkConnectivityManager

class ErrorViewModel(private val networkConnectivityManager: NetworkConnectivityManager) :
    ViewModel() {

    /**
     * postValue accepts updates from any thread, so listener callbacks need not arrive on the main
     * thread.
     */
    val networkAvailable = MutableLiveData<Boolean>().apply { postValue(networkConnectivityManager.isConnected()) }

    private val networkConnectivityListener = object : NetworkConnectivityManager.NetworkConnectivityListener {
        override fun onConnected() {
            networkAvailable.postValue(true)
        }

        override fun onDisconnected() {
            networkAvailable.postValue(false)
        }
    }

    init {
        networkConnectivityManager.addNetworkConnectivityListener(networkConnectivityListener)
    }

    override fun onCleared() {
        super.onCleared()
        networkConnectivityManager.removeNetworkConnectivityListener(networkConnectivityListener)
    }

}
