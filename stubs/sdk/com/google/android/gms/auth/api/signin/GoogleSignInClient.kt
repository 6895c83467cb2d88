// Stand-in for Google sign-in (play-services-auth needs the Play services app and Google's
// servers): the called members of GoogleSignInClient. Its intent opens the host's account picker,
// which answers with the chosen account under GoogleSignIn.EXTRA_ACCOUNT.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {

    /**
     * The options are not put into this intent; the real client's sign-in intent carries them.
     */
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms")
}
