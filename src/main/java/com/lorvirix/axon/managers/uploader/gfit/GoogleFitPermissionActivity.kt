/*
 * Screen-secured activity that gets Google Fit access for the data types in its intent, then posts
 * success or failure to the uploader's permissionGranted LiveData and finishes. onCreate builds
 * FitnessOptions from the READ and WRITE extras. It then requests permissions for the last
 * signed-in account, or first launches Google sign-in. onActivityResult passes a sign-in result on
 * to the permission request and a permission result to broadcastResult. fitnessOptions is
 * lateinit, so it must be set in onCreate before onStart reads it.
 */
package com.lorvirix.axon.managers.uploader.gfit

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.lorvirix.axon.managers.uploader.gfit.model.PermissionAccessType
import org.koin.core.KoinComponent
import org.koin.core.inject

class GoogleFitPermissionActivity : AppCompatActivity(), KoinComponent {

    private val googleFitUtils by inject<GoogleFitUtils>()
    private val googleFitRepository by inject<GoogleFitUploader>()
    private lateinit var fitnessOptions: FitnessOptions

    companion object {
        /**
         * These request codes tell the permission and sign-in results apart in onActivityResult.
         */
        const val REQUEST_OAUTH_CODE = 350
        const val REQUEST_SIGN_IN_CODE = 340
    }

    /**
     * postValue works from any thread; finishing right after posting means each outcome ends the
     * activity with a single result.
     */
    private fun broadcastResult(value: Boolean) {
        googleFitRepository.permissionGranted.postValue(value)
        finish()
    }

    private fun requestGoogleFitPermissions(account: GoogleSignInAccount?, fitnessOptions: FitnessOptions) {
        GoogleSignIn.requestPermissions(this,
                REQUEST_OAUTH_CODE,
                account,
                fitnessOptions)
    }

    /**
     * Default sign-in with email; the result returns under REQUEST_SIGN_IN_CODE and continues into
     * the permission request.
     */
    private fun signInToGoogle() {
        GoogleSignIn.getClient(this, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build())
                .also {
                    startActivityForResult(it.signInIntent,
                            REQUEST_SIGN_IN_CODE)
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any result code other than RESULT_OK, including cancellation, is reported as not
            // granted.
            REQUEST_OAUTH_CODE -> broadcastResult(resultCode == RESULT_OK)
            REQUEST_SIGN_IN_CODE -> {
                GoogleSignIn.getSignedInAccountFromIntent(data)?.also {
                    try {
                        // getResult throws ApiException when sign-in failed, and that is reported
                        // as not granted.
                        requestGoogleFitPermissions(it.getResult(ApiException::class.java), fitnessOptions)
                    } catch (e: ApiException) {
                        e.printStackTrace()
                        broadcastResult(false)
                    }
                } ?: broadcastResult(false)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        val account = GoogleSignIn.getLastSignedInAccount(this)
        val readTypes = intent?.getParcelableArrayListExtra<DataType>(PermissionAccessType.READ.toString())
        val writeTypes = intent?.getParcelableArrayListExtra<DataType>(PermissionAccessType.WRITE.toString())
        fitnessOptions = googleFitUtils.buildFitnessOptions(readTypes, writeTypes)

        account?.also {
            requestGoogleFitPermissions(it, fitnessOptions)
        } ?: signInToGoogle()
    }

    override fun onStart() {
        super.onStart()
        // With no implied scopes there is nothing to request, so the activity reports false and
        // finishes at once.
        val impliedScopes = fitnessOptions.impliedScopes
        if (impliedScopes == null || impliedScopes.isEmpty()) {
            broadcastResult(false)
        }
    }

}
