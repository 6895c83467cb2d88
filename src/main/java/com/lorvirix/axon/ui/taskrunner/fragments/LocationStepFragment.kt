/*
 * Lets the user pick a geographic point for a task step on a Google map, either by tapping the map
 * or by typing a search query, and stores it as the step's string response. The fragment observes
 * the view model's permission status: granted shows the map and attaches a map fragment, denied
 * hides it and removes that fragment. Once the map is ready it asks the view model for an initial
 * location and enables search. Selected positions come back through an observed LiveData and are
 * drawn as a single marker, shown as coordinates, and reported through notifyResponseChange.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.model.step.LocationStep
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.ui.taskrunner.fragments.permission.PermissionStatus
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.LocationStepViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class LocationStepFragment : BaseStepFragment(R.layout.md_fragment_location_step) {

    /**
     * Built lazily with the step response it edits. For a standalone LocationStep the current
     * response is used directly. Otherwise the step sits in a form, the current response is a
     * list, and the entry whose step id matches the "step_id" argument is taken; first throws if
     * no entry matches.
     */
    private val locationViewModel: LocationStepViewModel by viewModel {
        val stepResponse =
            if (viewModel.currentStep is LocationStep) {
                viewModel.currentStepResponse as StringStepResponse
            } else {
                val stepId = requireArguments().getString("step_id")
                (viewModel.currentStepResponse?.response as List<StepResponse<*>>).first {
                    it.step.id.stringRepresentation() == stepId
                } as StringStepResponse
            }
        parametersOf(stepResponse)
    }

    /**
     * Fine location is the only permission this fragment checks, requests or records as asked.
     */
    private val locationPermission = Manifest.permission.ACCESS_FINE_LOCATION

    private lateinit var stepTitle: TextView
    private lateinit var stepDescription: TextView
    private lateinit var stepQuestion: TextView
    private lateinit var searchBox: TextInputLayout
    private lateinit var mapContainer: View
    private lateinit var permissionMissingErrorText: TextView
    private lateinit var coordinatesTitle: TextView
    private lateinit var resultTextView: TextView
    private lateinit var permissionRequestButton: MaterialButton
    private lateinit var locationSearchBox: TextInputEditText
    private lateinit var inputMethodManager: InputMethodManager

    /**
     * Assigned only inside the getMapAsync callback, so it is uninitialised until the map is ready
     * and permission is held.
     */
    private lateinit var map: GoogleMap

    @SuppressLint("MissingPermission")
    private fun attachMapFragmentAndSetInitialLocation() {
        // Fragment transactions need the fragment to be attached, so the call is dropped when it
        // is not.
        if (!isAdded) return
        val mapFragmentTag = locationViewModel.currentMapFragmentTag
        val fragmentManager = parentFragmentManager
        var mapFragment = fragmentManager.findFragmentByTag(mapFragmentTag) as? NestedFriendlyMapFragment
        // An existing map fragment under the view model's tag is reused while still attached and
        // not being removed; otherwise a new one is added into mapContainer.
        if (mapFragment != null && !mapFragment.isDetached && !mapFragment.isRemoving) {
            Log.d("###", "attachMapFragment: Attached: Either Map is Null or is NOT detached.")
        } else {
            mapFragment = NestedFriendlyMapFragment()
            fragmentManager.beginTransaction()
                    .add(R.id.mapContainer, mapFragment, mapFragmentTag)
                    .commitAllowingStateLoss()
        }
        mapFragment.getMapAsync { map ->
            if (needsToRequestPermissions()) return@getMapAsync
            map.uiSettings.isMapToolbarEnabled = true
            map.uiSettings.isZoomControlsEnabled = true
            map.isMyLocationEnabled = true
            // A tap clears the search text so it no longer describes the marker, then moves the
            // marker with animation.
            map.setOnMapClickListener { position ->
                searchBox.editText?.setText(null)
                updateMapLocation(map, position)
            }
            // Assigned before the initial location is requested because the selection observer
            // passes this field to updateMapLocation, and reading a lateinit field before
            // assignment throws.
            this.map = map
            locationViewModel.obtainLocationFromResponseOrCurrent()
            // Search is enabled only after the map exists, since search results are drawn on it.
            setupSearchBox()
        }
    }

    private fun detachMapFragment() {
        val mapFragmentTag = locationViewModel.currentMapFragmentTag
        val fragmentManager = parentFragmentManager
        // Whatever fragment holds the tag is removed synchronously, so it is gone before the
        // denied UI is used.
        val mapFragment = fragmentManager.findFragmentByTag(mapFragmentTag) as? SupportMapFragment
        mapFragment?.let {
            fragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
        }
    }

    /**
     * Must run before any method that touches the lateinit view fields.
     */
    private fun findViews(view: View) {
        stepTitle = view.findViewById(R.id.stepTitle)
        stepDescription = view.findViewById(R.id.stepDescription)
        stepQuestion = view.findViewById(R.id.stepQuestion)
        searchBox = view.findViewById(R.id.locationSearch)
        mapContainer = view.findViewById(R.id.mapContainer)
        permissionMissingErrorText = view.findViewById(R.id.permissionMissingErrorText)
        coordinatesTitle = view.findViewById(R.id.coordinatesTitle)
        resultTextView = view.findViewById(R.id.resultTextView)
        permissionRequestButton = view.findViewById(R.id.permissionRequestButton)
        locationSearchBox = view.findViewById(R.id.locationSearchBox)
    }

    private fun hideLocationNotFoundUi() {
        searchBox.error = null
    }

    private fun initStepHeader() {
        val step = locationViewModel.step
        // Only standalone steps show the submit bar, title, description and task title; inside a
        // form these belong to the enclosing form.
        if (!step.isFormItem) {
            val rootView = view
            rootView?.findViewById<View>(R.id.layout_submit_bar)?.visibility = View.VISIBLE
            step.text?.run {
                if (isNotBlank()) {
                    stepTitle.visibility = View.VISIBLE
                    stepTitle.text = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)
                }
            }
            step.description?.run {
                if (isNotBlank()) {
                    stepDescription.visibility = View.VISIBLE
                    stepDescription.text = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)
                }
            }
            initTaskTitleView(rootView?.findViewById(R.id.taskTitle))
        }
        // A null or blank question hides the question view instead of leaving it empty.
        step.question?.takeIf { it.isNotBlank() }?.run {
            stepQuestion.text = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } ?: run {
            stepQuestion.visibility = View.GONE
        }
    }

    private fun markErrorFields(stepId: String?) {
        // Validation results for other steps are ignored; only this step's id turns the question
        // to the failure colour and shows the error icon.
        if (stepId == locationViewModel.step.id.stringRepresentation()) {
            stepQuestion.setTextColor(viewModel.taskTheme.actionFailedColor)
            searchBox.endIconDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_error_red)
            searchBox.isEndIconVisible = true
        }
    }

    private fun needsToRequestPermissions(): Boolean = ContextCompat.checkSelfPermission(requireContext(), locationPermission) != PackageManager.PERMISSION_GRANTED

    private fun requestPermissions(vararg permissions: String) = requestPermissions(permissions, STEP_PERMISSION_REQUEST)

    /**
     * Undoes markErrorFields by restoring the principal text colour and removing the end icon.
     */
    private fun resetErrorFieldsColors() {
        stepQuestion.setTextColor(viewModel.taskTheme.principalTextColor)
        searchBox.endIconDrawable = null
        searchBox.isEndIconVisible = false
    }

    private fun setCoordinatesText(lat: Double, long: Double) {
        resultTextView.visibility = View.VISIBLE
        coordinatesTitle.visibility = View.VISIBLE
        // Two lines, for example latitude 52.5 and longitude 13.4 give a localised latitude label
        // with 52.5 on the first line and a localised longitude label with 13.4 on the second.
        resultTextView.text =
                """
            ${localizationUtils.getLocalizedString(requireContext(), R.string.md_reviewstep_latitude)}: $lat
            ${localizationUtils.getLocalizedString(requireContext(), R.string.md_reviewstep_longitude)}: $long
            """.trimIndent()
    }

    private fun setupSearchBox() {
        searchBox.isEnabled = true
        searchBox.editText?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == 3 || (actionId == 0 && event != null && event.action == 0)) {
                val query = searchBox.editText?.text?.toString()
                // A blank query is swallowed without searching. A non-blank one clears the old
                // error, disables the box until the result arrives, and hides the keyboard.
                if (!query.isNullOrBlank()) {
                    hideLocationNotFoundUi()
                    searchBox.isEnabled = false
                    inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
                    locationViewModel.searchFor(query)
                }
                return@setOnEditorActionListener true
            }
            false
        }
    }

    // A permission that was asked once is remembered; afterwards only the rationale allows asking again
    private fun shouldRequestPermission() = !PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(locationPermission, false) || shouldShowRequestPermissionRationale(locationPermission)

    /**
     * Hides the map, search and coordinates and shows the explanation plus a button to request
     * permission again.
     */
    private fun showDeniedUi() {
        permissionMissingErrorText.visibility = View.VISIBLE
        permissionRequestButton.visibility = View.VISIBLE
        mapContainer.visibility = View.GONE
        searchBox.visibility = View.GONE
        coordinatesTitle.visibility = View.GONE
        resultTextView.visibility = View.GONE
    }

    private fun showGrantedUi() {
        permissionMissingErrorText.visibility = View.GONE
        permissionRequestButton.visibility = View.GONE
        mapContainer.visibility = View.VISIBLE
        searchBox.visibility = View.VISIBLE
        // A step placeholder, when present, replaces the search box hint.
        locationViewModel.step.placeholder
                ?.run { searchBox.hint = locationViewModel.step.placeholder }
    }

    private fun showLocationNotFoundUi() {
        searchBox.error = localizationUtils.getLocalizedString(requireContext(), R.string.md_cannot_find_location)
    }

    private fun startObservingLocationPermissionStatus() {
        // The status drives both the visible UI and whether a map fragment is attached.
        locationViewModel.locationPermissionStatus.observe(viewLifecycleOwner) {
            it?.run {
                when (this) {
                    is PermissionStatus.Granted -> {
                        showGrantedUi()
                        attachMapFragmentAndSetInitialLocation()
                    }
                    is PermissionStatus.Denied -> {
                        showDeniedUi()
                        detachMapFragment()

                    }
                }
            }
        }
    }

    private fun startObservingLocationSelectedChanges() {
        locationViewModel.currentlySelectedLatLng.observe(viewLifecycleOwner) {
            when {
                // The pair holds an optional position and a flag. With a position, the flag
                // chooses animated or instant camera movement. With no position and the flag true,
                // the not-found error is shown. With no position and the flag false, nothing is
                // drawn.
                it.first != null -> updateMapLocation(map, it.first!!, it.second!!)
                it.second!! -> showLocationNotFoundUi()
            }
            // Re-enables the box that setupSearchBox disabled, whatever the result was.
            searchBox.isEnabled = true
        }
    }

    private fun updateMapLocation(map: GoogleMap, newPosition: LatLng, animate: Boolean = true) {
        updateSelectedLocationTo(newPosition)
        // Clearing first keeps at most one marker on the map.
        map.clear()
        map.addMarker(MarkerOptions().position(newPosition))
        // Both branches use the view model's default zoom; only animate decides between animating
        // and jumping.
        if (animate)
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(newPosition, locationViewModel.defaultZoomLevel))
        else
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(newPosition, locationViewModel.defaultZoomLevel))
    }

    private fun updateSelectedLocationTo(newPosition: LatLng) {
        setCoordinatesText(newPosition.latitude, newPosition.longitude)
        // Stored as latitude and longitude joined by a colon, so 52.5, 13.4 becomes "52.5:13.4".
        locationViewModel.stepResponse.response = "${newPosition.latitude}:${newPosition.longitude}"
        notifyResponseChange(locationViewModel.stepResponse)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty permissions or results array is ignored. The grant results are never read here,
        // so the UI is not updated from this callback.
        if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {
            // Every permission in the request is recorded as asked, whatever the result.
            // shouldRequestPermission reads these flags from the default preferences.
            if (requestCode == STEP_PERMISSION_REQUEST) {
                val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
                for (permission in permissions) {
                    sharedPrefs.edit().putBoolean(permission, true).apply()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.currentStep?.run {
            // Inside a form the step's own submit bar is removed before the base class sets up the
            // view.
            if (type == StepType.Form) {
                (view as ViewGroup).removeView(view.findViewById(R.id.layout_submit_bar))
            }
        }
        super.onViewCreated(view, savedInstanceState)
        inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Looked up directly because findViews has not run yet at this point.
        view.findViewById<MaterialButton>(R.id.permissionRequestButton).setOnClickListener {
            // Permission already held, for example granted in system settings: the map is shown
            // without asking.
            if (!needsToRequestPermissions()) {
                showGrantedUi()
                attachMapFragmentAndSetInitialLocation()
            } else {
                // If the permission is asked for the first time or a rationale is allowed, the
                // system dialog is requested. Otherwise the app's system settings page opens so
                // the user can grant it there.
                if (shouldRequestPermission()) {
                    requestPermissions(locationPermission)
                } else {
                    with(Intent()) {
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        data = Uri.fromParts("package", context?.packageName, null)
                        context?.startActivity(this)
                    }
                }
            }
        }
        // Views are bound before the header is filled and before observers are registered, since
        // both read the lateinit view fields.
        findViews(view)
        initStepHeader()
        startObservingLocationPermissionStatus()
        startObservingLocationSelectedChanges()
        // The validation result carries a step id that markErrorFields compares with this step's
        // id.
        viewModel.stepValidationResult.observe(viewLifecycleOwner, this::markErrorFields)
        viewModel.resetErrorFields.observe(viewLifecycleOwner) {
            resetErrorFieldsColors()
        }
        permissionMissingErrorText.text = localizationUtils.getLocalizedString(requireContext(),
                R.string.md_location_step_no_permission_error)
        permissionRequestButton.text = localizationUtils.getLocalizedString(requireContext(),
                R.string.md_app_permissions_button_text)
        coordinatesTitle.text = localizationUtils.getLocalizedString(requireContext(),
                R.string.md_locationstep_coordinates)
        locationSearchBox.hint = localizationUtils.getLocalizedString(requireContext(),
                R.string.md_location_step_hint)
    }

    companion object {
        /**
         * Request code used when asking for permissions and checked in onRequestPermissionsResult
         * before permissions are recorded as asked.
         */
        const val STEP_PERMISSION_REQUEST = 44
    }
}
