/*
 * Hosts any fragment chosen by class name in a screen with a toolbar and a back arrow. Both
 * companion starters pack the title, the fragment class name and an optional argument bundle into
 * extras through getIntent. onCreate reads the same keys back, sets the title and adds the
 * fragment to the container.
 */
package com.lorvirix.axon.flask.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R

class FragmentViewerActivity : StyledAppCompatActivity() {

    companion object {
        const val EXTRA_FRAGMENT_NAME: String = "extra_fragment_name"
        const val EXTRA_ARGUMENTS: String = "extra_arguments"
        const val EXTRA_TITLE: String = "extra_title"

        /**
         * The arguments extra is written only when a bundle is given, so onCreate can detect its
         * absence with hasExtra.
         */
        private fun getIntent(
            context: Activity,
            title: String? = null,
            fragmentName: String,
            arguments: Bundle? = null
        ): Intent {
            val intent = Intent(context, FragmentViewerActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_FRAGMENT_NAME, fragmentName)
                if (arguments != null) {
                    putExtra(EXTRA_ARGUMENTS, arguments)
                }
            }

            return intent
        }


        fun startActivity(
            context: Activity,
            title: String? = null,
            fragmentName: String,
            arguments: Bundle? = null
        ) {

            context.startActivity(getIntent(context, title, fragmentName, arguments))

        }

        /**
         * Unlike startActivity, the title is required here, and the result goes back to the
         * calling activity under requestCode.
         */
        fun startActivityForResult(
            context: Activity,
            title: String,
            fragmentName: String,
            arguments: Bundle? = null,
            requestCode: Int
        ) {
            context.startActivityForResult(
                getIntent(
                    context,
                    title,
                    fragmentName,
                    arguments
                ), requestCode
            )

        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_viewer)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // supportActionBar refers to this toolbar only after this call, so the up arrow set below
        // appears on it.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val fragmentName = intent.extras?.getString(EXTRA_FRAGMENT_NAME)
        val args = if (intent.hasExtra(EXTRA_ARGUMENTS)) intent.extras?.getBundle(EXTRA_ARGUMENTS) else null

        setTitle(intent.extras?.getString(EXTRA_TITLE))


        // The class name must name a Fragment subclass with a public no-argument constructor, or
        // instantiation fails.
        val fragment = Fragment.instantiate(this, fragmentName ?: "", args)
        supportFragmentManager.beginTransaction()
            .add(R.id.container, fragment)
            .commit()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Tapping the up arrow closes this screen and returns to the activity that started it.
            android.R.id.home -> {
                finish()
                true
            }
            else -> false
        }
    }

}
