/*
 * Activity that shows the consent-complete screen by placing ConsentCompleteFragment in its
 * container.
 */
package com.lorvirix.axon.flask.ui.tasks.consent

import android.os.Bundle
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity

/**
 * Hosts ConsentCompleteFragment, which reads this activity's extras (study_object_id,
 * task_name); they are also handed on as the fragment's arguments.
 */
class ConsentCompleteActivity : StyledAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consent_complete)

        // Only on first creation: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.consentCompleteContainer, ConsentCompleteFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}
