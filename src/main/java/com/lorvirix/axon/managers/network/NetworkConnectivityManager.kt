/*
 * Tracks whether the device has a network and passes connect and disconnect events to registered
 * listeners. Constructing the object starts watching at once: on API 21 and later through a
 * network callback limited to Wi-Fi or cellular, on older versions through a connectivity
 * broadcast receiver. Both paths notify the same listener list, in the order listeners were added.
 * isConnected is a separate on-demand check that uses no listeners or events.
 */
package com.lorvirix.axon.managers.network

import android.Manifest
import android.annotation.TargetApi
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresPermission

class NetworkConnectivityManager(context: Application) {

    private val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * A plain list, so adding one listener twice makes it notified twice, and remove drops only
     * the first copy.
     */
    private val connectivityListeners: MutableList<NetworkConnectivityListener> = mutableListOf()

    interface NetworkConnectivityListener {
        fun onDisconnected()
        fun onConnected()
    }

    private val networkStatusReceiver = object : BroadcastReceiver() {
        @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
        override fun onReceive(context: Context, intent: Intent) {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.let { cm ->
                val activeNetworkInfo = cm.activeNetworkInfo
                // A network that is still connecting counts as connected, and no active network
                // counts as disconnected.
                if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting)
                    connectivityListeners.forEach { listener -> listener.onConnected() }
                else
                    connectivityListeners.forEach { listener -> listener.onDisconnected() }
            }
        }
    }

    @TargetApi(21)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Called once for each matching network that appears, so Wi-Fi and cellular together give
        // listeners two onConnected calls.
        override fun onAvailable(network: Network) {
            connectivityListeners.forEach { listener ->
                listener.onConnected()
            }
        }

        override fun onLost(network: Network) {
            connectivityListeners.forEach { listener ->
                listener.onDisconnected()
            }
        }
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Added transports are alternatives, so a network matches if it is either Wi-Fi or
            // cellular.
            val networkRequest = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build()
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        } else {
            context.registerReceiver(networkStatusReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    fun addNetworkConnectivityListener(listener: NetworkConnectivityListener) {
        connectivityListeners.add(listener)
    }

    fun removeNetworkConnectivityListener(listener: NetworkConnectivityListener) {
        connectivityListeners.remove(listener)
    }

    /**
     * From API 29 on, any network with the internet capability counts, not only the default one,
     * and a network without capabilities counts as false; older versions use the active network's
     * connected state.
     */
    fun isConnected(): Boolean = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
        connectivityManager.allNetworks.any {
            connectivityManager.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }
    } else connectivityManager.activeNetworkInfo?.isConnected ?: false
}
