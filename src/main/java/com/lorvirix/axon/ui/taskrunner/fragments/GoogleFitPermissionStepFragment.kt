/*
 * Runs a task step that gets Android runtime permissions and then Google Fit access, and switches
 * the submit bar between Grant and Next to match the outcome. The step view model publishes three
 * LiveData streams, observed in onViewCreated: hasPermission picks the bar's actions,
 * permissionRejected shows the rejected state, and requestPermission starts the request flow.
 * requestGoogleFitPermission first asks for any missing runtime permissions, through the system
 * dialog or the app settings screen. Once none are missing, it launches
 * GoogleFitPermissionActivity with the read and write data types. The system dialog answers in
 * onRequestPermissionsResult, which marks each permission as asked in default shared preferences,
 * so later calls can tell a never-asked permission from one the dialog will no longer show.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT
import androidx.core.text.HtmlCompat.fromHtml
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPermissionActivity
import com.lorvirix.axon.managers.uploader.gfit.model.PermissionAccessType
import com.lorvirix.axon.model.step.GoogleFitPermissionsStep
import com.lorvirix.axon.ui.taskrunner.SubmitBarButtonsEvent
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.GoogleFitPermissionStepViewModel
import com.lorvirix.axon.ui.taskrunner.widgets.SubmitBar

import kotlin.LazyThreadSafetyMode

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.KoinComponent
import org.koin.core.parameter.parametersOf

/**
 * Uses two view models: viewModel from BaseStepFragment advances the task and carries submit bar
 * events, while the step-specific one is built from the current step.
 */
class GoogleFitPermissionStepFragment : BaseStepFragment(R.layout.md_fragment_google_fit_permission_step),
    KoinComponent {

    /**
     * Built on first access with no synchronization; the cast throws if the task's current step is
     * not a GoogleFitPermissionsStep.
     */
    private val googleFitPermissionStepViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<GoogleFitPermissionStepViewModel> {
            parametersOf(viewModel.currentStep as GoogleFitPermissionsStep)
        }
    }
    private val androidGoogleFitPermissions: Array<String> by lazy {
        // Below this level the array is empty. needsToRequestAndroidPermissions then returns
        // false, and the flow goes straight to the Google Fit activity. Activity recognition is a
        // runtime permission from API 29 only; before that it could never be granted.
        if (Build.VERSION.SDK_INT > 26) {
            // On API 29 and up this yields three permissions; on API 27 and 28 takeIf gives null,
            // listOfNotNull drops it, and two remain.
            listOfNotNull(
                Manifest.permission.ACTIVITY_RECOGNITION.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q },
                Manifest.permission.BODY_SENSORS,
                Manifest.permission.ACCESS_FINE_LOCATION
            ).toTypedArray()
        } else {
            emptyArray()
        }
    }
    companion object {
        /**
         * onRequestPermissionsResult matches this code, so results of other permission requests
         * are ignored.
         */
        const val STEP_PERMISSION_REQUEST = 100
    }

    private fun getLocalizedString(resId: Int) = localizationUtils.getLocalizedString(requireContext(), resId)

    /**
     * Bound in initViews during onViewCreated; reading any of these views earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var permissionStatus: TextView
    lateinit var stepTitle: TextView
    lateinit var stepDescription: TextView
    lateinit var stepQuestion: TextView
    lateinit var submitBar: SubmitBar

    private fun initViews(view: View) {
        stepTitle = view.findViewById(R.id.stepTitle)
        stepDescription = view.findViewById(R.id.stepDescription)
        stepQuestion = view.findViewById(R.id.stepQuestion)
        submitBar = view.findViewById(R.id.layout_submit_bar)
        permissionStatus = view.findViewById(R.id.permission_status)
        with(googleFitPermissionStepViewModel.step){
            // Title and description are shown only when they have text, while the question is
            // hidden when blank; all three are rendered from HTML in compact mode.
            if (!text.isNullOrBlank()) {
                stepTitle.visibility = View.VISIBLE
                stepTitle.text = fromHtml(this.text, FROM_HTML_MODE_COMPACT)
            }
            if (!description.isNullOrBlank()) {
                stepDescription.visibility = View.VISIBLE
                stepDescription.text = fromHtml(description, FROM_HTML_MODE_COMPACT)
            }
            if (!question.isNullOrBlank()) {
                stepQuestion.text = fromHtml(question, FROM_HTML_MODE_COMPACT)
            } else {
                stepQuestion.visibility = View.GONE
            }
            initTaskTitleView(view.findViewById<TextView>(R.id.taskTitle))
            // Only optional steps get a negative button; it moves on without requesting anything,
            // then clears the bar's actions.
            submitBar.negativeView.visibility =
                if (!googleFitPermissionStepViewModel.step.isOptional) View.GONE else View.VISIBLE
            submitBar.setNegativeAction {
                viewModel.nextStep()
                submitBar.clearActions()
            }
        }
    }

    // True when at least one of the runtime permissions has not been granted yet
    private fun needsToRequestAndroidPermissions(): Boolean {
        with(androidGoogleFitPermissions) {
            if (this.isNullOrEmpty())
                return false
            else {
                return map {
                    PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                        requireContext(), it
                    )
                }.takeIf { it.isNotEmpty() }?.any { !it } ?: false
            }
        }
    }

    /**
     * Shows a toast, then turns the positive button into Grant, which asks the step view model for
     * authorization again; the actions are cleared after the tap.
     */
    private fun onPermissionRejected() {
        Toast.makeText(
            context, getLocalizedString(R.string.md_gfit_permission_not_granted),
            Toast.LENGTH_SHORT
        )
            .show()
        if (googleFitPermissionStepViewModel.step.isOptional) {
            permissionStatus.text = getLocalizedString(R.string.md_gfit_permission_are_required)
            permissionStatus.visibility = View.VISIBLE
        }
        viewModel.changeSubmitBarActionsEvent.postValue(
            SubmitBarButtonsEvent(
                getLocalizedString(R.string.md_grant),
                true
            )
        )
        // Replaces any earlier positive handler, such as the Next action set by permissionGranted.
        submitBar.setPositiveAction {
            googleFitPermissionStepViewModel.requestAuthorization()
            submitBar.clearActions()
        }

    }

    /**
     * Sets Next on the bar; a tap starts uploading before advancing the task, then clears the
     * actions.
     */
    private fun permissionGranted() {
        permissionStatus.visibility = View.VISIBLE
        permissionStatus.text = getLocalizedString(R.string.md_gfit_permission_granted)
        viewModel.changeSubmitBarActionsEvent.postValue(
            SubmitBarButtonsEvent(
                getLocalizedString(R.string.md_next),
                true
            )
        )
        submitBar.setPositiveAction {
            googleFitPermissionStepViewModel.startUploading()
            viewModel.nextStep()
            submitBar.clearActions()
        }
    }

    /**
     * Same bar setup as onPermissionRejected, but without the toast, for the state reported by
     * hasPermission.
     */
    private fun permissionNotGranted() {
        if (googleFitPermissionStepViewModel.step.isOptional) {
            permissionStatus.text = getLocalizedString(R.string.md_gfit_permission_are_required)
            permissionStatus.visibility = View.VISIBLE
        }
        viewModel.changeSubmitBarActionsEvent.postValue(
            SubmitBarButtonsEvent(
                getLocalizedString(R.string.md_grant),
                true
            )
        )
        submitBar.setPositiveAction {
            googleFitPermissionStepViewModel.requestAuthorization()
            submitBar.clearActions()
        }
    }

    private fun requestGoogleFitPermission() {
        if (needsToRequestAndroidPermissions()) {
            // Uses the system dialog while it can still appear; otherwise the user is sent to the
            // app's detail settings screen to grant the permissions by hand.
            if (shouldRequestPermission()) {
                requestPermissions(androidGoogleFitPermissions, STEP_PERMISSION_REQUEST)
            } else {
                // If the fragment has no context, packageName is null and startActivity is not
                // called.
                val packageName = context?.packageName
                Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.fromParts(
                        "package", packageName, null
                    )
                    context?.startActivity(this)
                }
            }
        } else {
            val intent = Intent(activity, GoogleFitPermissionActivity::class.java)
            // Each access type is added as an extra only when it has data types, keyed by the
            // type's string and converted by googleFitUtils into a parcelable list.
            val readPermissions = googleFitPermissionStepViewModel.readPermissions
            val writePermissions = googleFitPermissionStepViewModel.writePermissions
            with(googleFitPermissionStepViewModel) {
                    if (readPermissions.isNotEmpty()) {
                        intent.putParcelableArrayListExtra(
                            PermissionAccessType.READ.toString(),
                            googleFitUtils.dataTypesArrayFromHealthFitDataType(readPermissions)
                        )
                    }
                    if (writePermissions.isNotEmpty()) {
                        intent.putParcelableArrayListExtra(
                            PermissionAccessType.WRITE.toString(),
                            googleFitUtils.dataTypesArrayFromHealthFitDataType(writePermissions)
                        )
                    }
                }
            startActivity(intent)
        }
    }

    // A permission can still be asked through the system dialog if it was never asked before
    // or if the system wants a rationale shown; otherwise the app settings must be opened
    private fun shouldRequestPermission() = PreferenceManager.getDefaultSharedPreferences(context)
        .let { preferences ->
            androidGoogleFitPermissions.map {
                // Example: if all three permissions were asked before and none needs a rationale,
                // every entry is false, so any() is false and the settings screen opens; one
                // never-asked permission makes it true.
                !preferences.getBoolean(it, false) || shouldShowRequestPermissionRationale(it)
            }.any { it }
        }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        if (requestCode == STEP_PERMISSION_REQUEST) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            with(permissions){
                forEach {
                    // Every permission in the result is stored as asked, whether granted or
                    // denied, with its permission name as the preference key; apply writes it
                    // asynchronously.
                    preferences.edit().putBoolean(it, true).apply()
                }
                // The flow only continues when every permission was granted. It then re-enters
                // requestGoogleFitPermission, which goes on to the Google Fit activity. An empty
                // result array also passes this check, so the permissions are checked again. A
                // denial offers Grant again.
                if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    requestGoogleFitPermission()
                } else {
                    onPermissionRejected()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)

        with(googleFitPermissionStepViewModel){
            // Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed
            // and are registered again if it is recreated.
            hasPermission.observe(viewLifecycleOwner, Observer { gfitPermissionGranted ->
                if (gfitPermissionGranted) {
                    permissionGranted()
                } else {
                    permissionNotGranted()
                }
            })
            permissionRejected.observe(viewLifecycleOwner, Observer {
                onPermissionRejected()
            })
            // Each emission restarts the flow, which checks the runtime permissions again before
            // opening the Google Fit activity.
            requestPermission.observe(viewLifecycleOwner, Observer {
                requestGoogleFitPermission()
            })
        }
    }
}
