/*
 * Runs a task as a series of steps, each shown as a navigation destination picked from the step's
 * type. The view model drives the screen: its LiveData events make the activity navigate, close
 * with a result, hide the cancel item or ask for confirmation. The activity sends back presses,
 * menu cancels and dialog choices back to the view model. In onCreate, the task response comes
 * from the injected SharedTaskHolder and the theme from the intent extra or a resource-built
 * default.
 */
package com.lorvirix.axon.ui.taskrunner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lorvirix.axon.R
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.fragments.MultiScreenStepFragment
import com.lorvirix.axon.utils.LocalizationUtils
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.KoinComponent
import org.koin.core.inject

open class TaskRunnerActivity : AppCompatActivity(), KoinComponent {

    companion object {
        const val EXTRA_TASK_THEME = "TaskActivity.ExtraColorPrimary"
        const val EXTRA_TASK_COMPLETED = "TaskRunnerActivity.ExtraTaskCompleted"

        const val TAG = "TaskRunnerActivity"

        /**
         * With FLAG_ACTIVITY_CLEAR_TOP, if this activity is already in the task, the activities
         * above it are closed instead of stacking a second runner.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, TaskRunnerActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }

        /**
         * onCreate reads this extra back with getSerializableExtra and a cast to TaskTheme.
         */
        fun themeIntent(intent: Intent, taskTheme: TaskTheme) {
            intent.putExtra(EXTRA_TASK_THEME, taskTheme)
        }
    }

    /**
     * This is lazy because the nav host view only exists after setContentView in onCreate, so it
     * must not be touched before then.
     */
    private val navController: NavController by lazy { Navigation.findNavController(this, R.id.nav_host_fragment) }
    open val viewModel: TaskRunnerViewModel by viewModel()
    private val stepFragmentIdFactory: StepFragmentIdFactory by inject()
    val localizationUtils: LocalizationUtils by inject()
    private val sharedTaskHolder: SharedTaskHolder by inject()
    private var actionBarCancelMenuItem: MenuItem? = null
    private var alertDialog: AlertDialog? = null

    override fun attachBaseContext(newBase: Context) {
        // This runs before onCreate, and the Koin-injected LocalizationUtils resolves on this
        // first access.
        val wrapLocaleContext = localizationUtils.wrapLocaleContext(newBase)
        super.attachBaseContext(wrapLocaleContext)
        // Applying the wrapped configuration makes the activity's own resources use the chosen
        // locale, not just the base context's.
        applyOverrideConfiguration(wrapLocaleContext.resources.configuration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE blocks screenshots and hides the content in the recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        // The default result is cancelled, so every finish except close(true) reports
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED)
        setContentView(R.layout.activity_task_runner)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val taskTheme =
            intent.getSerializableExtra(EXTRA_TASK_THEME)?.let { it as TaskTheme } ?: TaskTheme(resources)
        viewModel.setTaskTheme(taskTheme)
        // With no shared response, the view model is not initialised from the holder here.
        sharedTaskHolder.response?.let {
            viewModel.initWithTaskResponse(it)
        }

        // Here we observe the current fragment only for logging purposes
        navController.addOnDestinationChangedListener { _, destination, _ ->
            Log.d(TAG, "current fragment ${destination.label}")
        }

        // The activity is the lifecycle owner, so these callbacks only run while it is at least
        // started.
        viewModel.apply {
            observe(showStepEvent) {
                showStep(it)
            }
            observe(taskCompleted) {
                close(it)
            }
            observe(hideMenuItemCancel) {
                hideCancelMenuItem(it)
            }
            observe(showCancelEditDialog) {
                showCancelEditDialog()
            }
            observe(showSaveEditDialog) {
                showSaveEditDialog()
            }
            observe(showSkipEditDialog) {
                showSkipEditDialog()
            }
        }
    }

    /**
     * Up navigation goes through the same step-aware back handling, and returning false leaves no
     * separate up action.
     */
    override fun onSupportNavigateUp(): Boolean {
        performBackPress()
        return false
    }

    /**
     * Completed sends RESULT_OK with EXTRA_TASK_COMPLETED set to true. Otherwise it sends
     * RESULT_CANCELED. Both paths finish the activity.
     */
    open fun close(completed: Boolean) {
        if (completed) {
            val data = Intent().apply {
                putExtra(EXTRA_TASK_COMPLETED, completed)
            }
            setResult(Activity.RESULT_OK, data)
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first one after onCreate, once the observers
        // exist, so the current step is emitted again.
        viewModel.showCurrentStep()
    }

    override fun onBackPressed() {
        performBackPress()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.md_activity_view_task_menu, menu)
        actionBarCancelMenuItem = menu.findItem(R.id.md_action_cancel)?.apply {
            // The title is set in code through LocalizationUtils so it follows the wrapped locale.
            title = localizationUtils.getLocalizedString(this@TaskRunnerActivity, R.string.md_cancel)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.md_action_cancel -> {
                // While editing, the view model decides what cancel means, for example by emitting
                // showCancelEditDialog. Otherwise the user confirms, and the activity finishes
                // with the RESULT_CANCELED set in onCreate.
                if (viewModel.isEditing) {
                    viewModel.confirmCancelEditing()
                } else {
                    showAlertDialog(
                        R.string.md_task_cancel_title, R.string.md_task_cancel_text,
                        R.string.md_cancel, R.string.md_task_cancel_positive,
                        onPositive = {
                            finish()
                        }
                    )
                }
            }
        }
        // The super result is returned for every item, the cancel item included.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // The keyboard is hidden before super.onPause.
        hideKeyboard()
        super.onPause()
    }

    /**
     * The last fragment in the nav host's child fragment manager counts as the visible step. This
     * returns null when the host is missing or has no children.
     */
    private fun getCurrentStepFragment(): Fragment? {
        val fragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        fragment?.childFragmentManager?.fragments?.let { fragmentList ->
            if (fragmentList.size > 0) return fragmentList[fragmentList.size - 1]
        }
        return null
    }

    private fun showStep(step: Step) {
        // The step type maps to a destination id, and each navigate pushes that destination.
        val stepFragmentId = stepFragmentIdFactory.getStepFragmentId(step.type)
        navController.navigate(stepFragmentId)
    }

    private fun hideCancelMenuItem(inEditMode: Boolean) {
        actionBarCancelMenuItem?.isVisible = !inEditMode
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // It toggles with HIDE_IMPLICIT_ONLY only while a text field is accepting input.
        if (imm.isActive && imm.isAcceptingText) {
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0)
        }
    }

    private fun <T> observe(data: LiveData<T>, function: (T) -> Unit) {
        data.observe(this){
            // Null values are dropped, so handlers such as close or showStep only get non-null
            // values.
            it?.let(function)
        }
    }

    private fun performBackPress() {
        val currentFragment = getCurrentStepFragment()
        // Multi-screen steps handle back themselves, for example moving between their inner
        // screens. Any other step makes the view model go to the previous step.
        if (currentFragment is MultiScreenStepFragment) {
            currentFragment.onBackPressed()
        } else {
            viewModel.previousStep()
        }
    }

    /**
     * If an alert dialog is showing the callbacks do not get triggered.
     */
    private fun showAlertDialog(
        @StringRes title: Int,
        @StringRes message: Int,
        @StringRes negativeMessage: Int,
        @StringRes positiveMessage: Int,
        onNegative: (() -> Unit)? = null,
        onPositive: () -> Unit
    ) {
        // Only one dialog is tracked, so a second request is ignored while one is visible.
        if (alertDialog?.isShowing == true) return
        alertDialog = MaterialAlertDialogBuilder(this)
            .setCancelable(false)
            .setTitle(localizationUtils.getLocalizedString(this, title))
            .setMessage(localizationUtils.getLocalizedString(this, message))
            .setPositiveButton(
                localizationUtils.getLocalizedString(
                    this,
                    positiveMessage
                )
            ) { _, _ -> onPositive() }
            .setNegativeButton(
                localizationUtils.getLocalizedString(
                    this,
                    negativeMessage
                )
            ) { dialog, _ ->
                onNegative?.invoke()
                // Dismissing the dialog here also fires the dismiss listener below.
                dialog.dismiss()
            }
            .setOnDismissListener {
                // This runs on every dismissal, after either button, so the submit bar's action
                // callback is reset however the dialog closed.
                viewModel.resetSubmitBarActionsCallback()
            }
            .show()
    }

    private fun showCancelEditDialog() {
        // Confirming cancels editing. The negative button only closes the dialog.
        showAlertDialog(
            R.string.md_edit_step_alert_cancel_title,
            R.string.md_edit_step_alert_cancel_content,
            R.string.md_edit_step_alert_cancel_discard,
            R.string.md_edit_step_alert_cancel_positive,
            onNegative = null,
            onPositive = { viewModel.cancelEditing() })
    }

    private fun showSaveEditDialog() {
        // Confirming moves on with viewModel.nextStep. The negative button only closes the dialog.
        showAlertDialog(
            R.string.md_edit_step_alert_step_save_title,
            R.string.md_edit_step_alert_step_save_content,
            R.string.md_edit_step_alert_step_save_discard,
            R.string.md_edit_step_alert_step_save_positive,
            onNegative = null,
            onPositive = { viewModel.nextStep() })
    }

    private fun showSkipEditDialog() {
        // Confirming skips the current step. The negative button only closes the dialog.
        showAlertDialog(
            R.string.md_edit_step_alert_step_skip_title,
            R.string.md_edit_step_alert_step_skip_content,
            R.string.md_edit_step_alert_step_skip_discard,
            R.string.md_edit_step_alert_step_skip_positive,
            onNegative = null,
            onPositive = { viewModel.skipCurrentStep() })
    }
}
