// Stand-in for Google sign-in (play-services-auth needs the Play services app and Google's
// servers): the called members of GoogleSignIn. The signed-in account and its granted scopes are
// kept in memory; the real GoogleSignInAccount, Task and Scope classes carry them.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {

    /** The extra of the sign-in result that holds the chosen account, as the sign-in host sends it. */
    const val EXTRA_ACCOUNT = "googleSignInAccount"
    private const val SIGN_IN_CANCELLED = 12501

    @Volatile private var lastSignedInAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = lastSignedInAccount

    @JvmStatic
    fun hasPermissions(account: GoogleSignInAccount?, extension: GoogleSignInOptionsExtension): Boolean =
            account != null && account.requestedScopes.containsAll(extension.impliedScopes.orEmpty())

    /**
     * The consent screen of the host: the user grants the scopes, and the answer reaches the
     * activity's onActivityResult afterwards, on the main thread.
     */
    @JvmStatic
    fun requestPermissions(activity: Activity, requestCode: Int, account: GoogleSignInAccount?, extension: GoogleSignInOptionsExtension) {
        // Grants every scope at once, with no consent screen, and calls onActivityResult by
        // reflection with RESULT_OK and null data; the real method starts Google's consent
        // activity and reports back only after the user answers.
        val granted = account ?: GoogleSignInAccount.createDefault()
        granted.requestExtraScopes(*extension.impliedScopes.orEmpty().toTypedArray<Scope>())
        lastSignedInAccount = granted
        Handler(Looper.getMainLooper()).post {
            Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
                    .apply { isAccessible = true }
                    .invoke(activity, requestCode, Activity.RESULT_OK, null)
        }
    }

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity, options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val account = data?.getParcelableExtra<GoogleSignInAccount>(EXTRA_ACCOUNT)
                ?: return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED)))
        lastSignedInAccount = account
        return Tasks.forResult(account)
    }
}
