// Stand-in for Google Play services Fit (play-services-fitness is served in no version): the
// History API for the real GoogleApiClient; its client connects at once on the client's looper.
package com.google.android.gms.fitness

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.internal.BaseGmsClient
import com.google.android.gms.common.internal.ClientSettings
import com.google.android.gms.common.internal.IAccountAccessor
import java.io.FileDescriptor
import java.io.PrintWriter

object Fitness {

    /**
     * Connects as a Play services client does, in its two steps on the client's looper: the
     * service binding is reported, then the remote service answers with onConnected.
     */
    private class HistoryClient(private val looper: Looper,
                                private val connectionCallbacks: GoogleApiClient.ConnectionCallbacks) : Api.Client {
        @Volatile private var connected = false

        private fun onLooper(action: () -> Unit) {
            if (Looper.myLooper() == looper) action() else Handler(looper).post { action() }
        }

        override fun connect(callbacks: BaseGmsClient.ConnectionProgressReportCallbacks) =
                onLooper { callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS) }

        /**
         * No service is ever bound and the connection never fails: the client is simply marked
         * connected and onConnected is called, while a real Fit client gets its service from
         * Google Play services.
         */
        override fun getRemoteService(accessor: IAccountAccessor?, scopes: MutableSet<Scope>?) = onLooper {
            connected = true
            connectionCallbacks.onConnected(null)
        }
        override fun disconnect() {
            connected = false
        }
        override fun isConnected() = connected
        /**
         * Always false, even between connect and onConnected; a real client reports connecting
         * during that time.
         */
        override fun isConnecting() = false
        override fun requiresSignIn() = false
        override fun onUserSignOut(callbacks: BaseGmsClient.SignOutCallbacks) = callbacks.onSignOutComplete()
        override fun requiresAccount() = false
        override fun requiresGooglePlayServices() = false
        override fun providesSignIn() = false
        override fun getSignInIntent(): Intent? = null
        override fun dump(prefix: String?, fd: FileDescriptor?, writer: PrintWriter?, args: Array<out String>?) {}
        override fun getServiceBrokerBinder(): IBinder? = null
        override fun getRequiredFeatures() = emptyArray<Feature>()
        override fun getEndpointPackageName() = "com.google.android.gms"
        override fun getMinApkVersion() = 0
        override fun getAvailableFeatures() = emptyArray<Feature>()
    }

    @JvmField
    val HISTORY_API: Api<Api.ApiOptions.NoOptions> = Api("Fitness.HISTORY_API",
            object : Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                override fun buildClient(context: Context, looper: Looper, settings: ClientSettings,
                                         options: Api.ApiOptions.NoOptions?,
                                         connectionCallbacks: GoogleApiClient.ConnectionCallbacks,
                                         failedListener: GoogleApiClient.OnConnectionFailedListener): Api.Client =
                        HistoryClient(looper, connectionCallbacks)
            }, Api.ClientKey())

    @JvmField
    val HistoryApi = HistoryApi()
}
