/*
 * Shows the welcome screen: a pager of intro and study information pages, the organisation logo,
 * and buttons to join a study or go to login. onViewCreated sets things up in order: click
 * handlers, localized button labels, and then the pager. The pager starts with one intro page, and
 * study information from the view model, when there is any, is appended as info pages after it.
 * The logo is loaded once right away and again each time the view model's loadOrgLogo source
 * emits.
 */
package com.lorvirix.axon.flask.ui.welcome

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.views.PagerIndicator
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.navigator
import com.lorvirix.axon.flask.utils.observe
import com.squareup.picasso.Picasso
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class WelcomeFragment : Fragment() {

    /**
     * Both are created on first access, which happens only from lifecycle callbacks after
     * attachment; NONE means no locking around that creation.
     */
    private val viewModel by lazy(mode = LazyThreadSafetyMode.NONE) { getViewModel<WelcomeViewModel>() }
    private val preferences by lazy(mode = LazyThreadSafetyMode.NONE) { getKoin().get<PatientAppPreferences>() }

    /**
     * Passes the locale stored in preferences, together with the id and format arguments, to the
     * Context extension, so labels use that stored choice.
     */
    private fun getLocalizedString(@StringRes id: Int, vararg formatArgs: Any): String {
        return requireContext().getLocalizedString(preferences.preferredLocale, id, *formatArgs)
    }
    /**
     * The view model records the join before navigation leaves this screen.
     */
    private fun joinStudy() {
        viewModel.joinStudy()
        navigator.gotoMainScreen(popBack = true)
    }

    /**
     * Uses the organisation logo file when it exists on disk, otherwise the bundled drawable; it
     * is called on setup and again on every loadOrgLogo emission.
     */
    private fun loadOrgLogo() {
        val file = viewModel.getOrgLogo()
        if (file.exists()) {
            Picasso.with(context).load(file).into(requireView().findViewById<ImageView>(R.id.studyLogo))
        } else {
            requireView().findViewById<ImageView>(R.id.studyLogo).setImageResource(R.drawable.logo_lorvirix)
        }
    }

    private fun updateStringLocale() {
        requireView().findViewById<Button>(R.id.hasAccountButton).apply {
            this.setText(getLocalizedString(R.string.fragment_welcome_main_have_account))
        }
        requireView().findViewById<Button>(R.id.joinStudyButton).apply {
            this.setText(getLocalizedString(R.string.activity_welcome_button_text))
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_welcome, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.joinStudyButton).setOnClickListener {
            joinStudy()
        }
        updateStringLocale()
        val adapter = WelcomeAdapter(childFragmentManager)
        adapter.addFragment(WelcomeIntroFragment())
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        // Keeps up to three pages on each side of the current one alive, so info pages are not
        // rebuilt on every swipe.
        requireView().findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3
        val studyInformation = viewModel.getStudyInformation()
        // Only a non-empty list changes the pager; null or empty leaves just the intro page and no
        // indicator setup.
        if (studyInformation != null && studyInformation.size > 0) {
            // Keeps only the intro at index 0, so the info pages are appended directly after it.
            adapter.clearAncillaryFragments()
            for (resource in studyInformation) {
                // id and title are required and throw on null; content, isHtml and webLink decide
                // in WelcomeInfoFragment whether a web view or plain text is shown.
                adapter.addFragment(
                        WelcomeInfoFragment.newInstance(
                                resource.id!!,
                                resource.title!!,
                                resource.content,
                                resource.isHtml,
                                resource.webLink
                        ))
            }
            adapter.notifyDataSetChanged()
            // The indicator is set up only for more than one page, e.g. intro plus one info page
            // gives count 2; a single page leaves it unconfigured.
            if (adapter.count > 1) {
                requireView().findViewById<PagerIndicator>(R.id.pageIndicator).configureIndicator(10, 10, 10, Gravity.CENTER)
                requireView().findViewById<PagerIndicator>(R.id.pageIndicator).setViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
                requireView().findViewById<PagerIndicator>(R.id.pageIndicator).setIndicatorColor(requireActivity().getColor(R.color.violet_blue))
                requireView().findViewById<PagerIndicator>(R.id.pageIndicator).setUnselectedIndicatorColor(requireActivity().getColor(R.color.light_periwinkle))
            }
        }
        observe(viewModel.loadOrgLogo) {
            loadOrgLogo()
        }
        loadOrgLogo()

        requireView().findViewById<Button>(R.id.hasAccountButton).setOnClickListener {
            navigator.gotoToLoginScreen(null, false)
        }
    }
}
