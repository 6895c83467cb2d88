/*
 * Hosts the environment picker, swapping fragments in one container as the shared view model emits
 * navigation steps, and returns the finished setup to the caller. onCreate creates or reuses the
 * view model, observes its navigation stream, and observes the selected study. When a study
 * arrives, it writes the study id, an https-prefixed base URL, the client key and the organization
 * into the result intent, then finishes. The back key ends the whole flow with its own result code
 * instead of stepping back through fragments.
 */
package com.lorvirix.axon.flask.environmentpicker

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.model.Study

class EnvironmentSelectionActivity : AppCompatActivity() {
    companion object {
        const val STUDY_EXTRA = "STUDY_EXTRA"
        const val BASE_URL_EXTRA = "BASE_URL_EXTRA"
        const val CLIENT_KEY_EXTRA = "CLIENT_KEY_EXTRA"
        const val ORGANIZATION_EXTRA = "ORGANIZATION_EXTRA"

        const val ADD = "ADD"
        const val REPLACE = "REPLACE"
        const val PUSH = "PUSH"
        /**
         * This custom code lets the caller tell a back-out apart from RESULT_OK.
         */
        const val BACK_PRESSED = RESULT_FIRST_USER + 1

    }

    val TAG = EnvironmentSelectionActivity::class.java.name
    lateinit var viewModel: EnvironmentSelectionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.environment_selection_activity)
        // FLAG_SECURE stops screenshots and blanks this window in the recent-apps preview.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        viewModel =
            ViewModelProviders.of(this).get(EnvironmentSelectionViewModel::class.java)
        viewModel.getFragment().observe(this, Observer {
            it?.let {
                navigateToFragment(it)
            }
        })
        viewModel.study.observe(this, object : Observer<Study> {
            override fun onChanged(study: Study?) {
                val intent = Intent()
                // If study is null, the extra is stored as null.
                intent.putExtra(STUDY_EXTRA, study?.id)
                intent.putExtra(BASE_URL_EXTRA, String.format("https://%s", viewModel.baseUrl.url))
                intent.putExtra(CLIENT_KEY_EXTRA, viewModel.clientKey)
                intent.putExtra(ORGANIZATION_EXTRA, viewModel.organization)
                setResult(RESULT_OK, intent)
                finish()
            }

        })
    }

    private fun navigateToFragment(it: NavigationTransaction) {
        when (it.action) {
            // Used for the first screen and kept off the back stack.
            ADD -> {
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.host_fragment, it.fragment)
                    .commit()
            }
            REPLACE -> {
                // Pops the screen on top first, so the new fragment takes its place rather than
                // stacking on it.
                supportFragmentManager.popBackStack()
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.host_fragment, it.fragment)
                    .addToBackStack(null)
                    .commit()
            }
            PUSH -> {
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.host_fragment, it.fragment)
                    .addToBackStack(null)
                    .commit()
            }
            else -> {
                Log.e(TAG, "Unknown Fragment operation")
            }
        }
    }

    /**
     * Leaves the whole picker, never popping fragment screens one by one.
     */
    override fun onBackPressed() {
        setResult(BACK_PRESSED)
        finish()
    }
}
