/*
 * Keeps a bottom navigation bar and a ViewPager2 in step, so that each menu item of the bar shows
 * one page and the toolbar title follows the visible page. The menuItems map links each menu id to
 * a page factory, a title and a stable id. MenuPagerAdapter builds its pages from the bar's
 * current menu, so any change to the menu (refreshBottomTabs, removing the resources item) must be
 * followed by re-selecting through setSelectedItemId. LiveData from the shared MainViewModel and
 * TasksViewModel drives tab refresh, configuration errors, the notification warning, toolbar
 * visibility, the tasks badge and the ongoing-call banner. Visible texts are localized with
 * preferences.preferredLocale.
 */
package com.lorvirix.axon.flask.ui.main

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.forEach
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.extensions.redirectToLaunchActivity
import com.lorvirix.axon.flask.ui.profile.ProfileFragment
import com.lorvirix.axon.flask.ui.resources.ResourcesFragment
import com.lorvirix.axon.flask.ui.reward.RewardFragment
import com.lorvirix.axon.flask.ui.tasks.TasksFragment
import com.lorvirix.axon.flask.ui.tasks.TasksViewModel
import com.lorvirix.axon.flask.ui.views.MainToOngoingCallView
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.navigator
import com.lorvirix.axon.flask.utils.observe
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * [ProfileFragment], [TasksFragment], [ResourcesFragment], [RewardFragment] are hot swapped
 * between view pager
 */
class MainFragment : Fragment(R.layout.fragment_main), BottomNavigationView.OnNavigationItemSelectedListener {
    companion object {
        const val TAG = "MainFragment"
    }

    private val viewModel: MainViewModel by sharedViewModel()
    /**
     * These getters call findViewById on every access and are never cached. requireView makes them
     * throw if used before the view exists or after it is destroyed.
     */
    private val bottomBar: BottomNavigationView get() = requireView().findViewById(R.id.bottomBar)
    private val mainViewPager: ViewPager2 get() = requireView().findViewById(R.id.mainViewPager)
    private val toolbar: Toolbar get() = requireView().findViewById(R.id.toolbar)
    private val mainToOngoingCallBlock: MainToOngoingCallView get() = requireView().findViewById(R.id.mainToOngoingCallBlock)
    private val tasksViewModel: TasksViewModel by sharedViewModel()
    private val preferences: PatientAppPreferences by inject()
    /**
     * Built on the first notificationWarning emission and reused after that, which is why the
     * observer can check isShowing to avoid stacking the same dialog.
     */
    private val notificationWarningDialog: MaterialDialog by lazy {
        buildWarningDialog(
            R.string.notifications_not_enable_title,
            R.string.notifications_not_enable_content,
            R.string.okay_button_text
        )
    }

    /**
     * Any button press stores the state of the "don't warn again" checkbox in preferences. The
     * notificationWarning observer reads that flag to stop showing the dialog.
     */
    private fun buildWarningDialog(
        @StringRes title: Int,
        @StringRes content: Int,
        @StringRes buttonText: Int
    ) = MaterialDialog.Builder(requireContext())
        .title(title)
        .content(content)
        .theme(Theme.LIGHT)
        .negativeText(buttonText)
        .onAny { dialog, _ ->
            preferences.notificationWarningIsChecked = dialog.isPromptCheckBoxChecked
        }
        .checkBoxPrompt(getString(R.string.notifications_dont_warn_again), false, null)
        .build()

    /**
     * Linear scan of the current menu. Positions shift when an item is removed: with the resources
     * item gone, every item after it moves down by one. Indices must therefore be worked out again
     * from the live menu, never stored. Throws if the item is not in this menu.
     */
    private fun Menu.indexOf(item: MenuItem) = (0 until size()).firstOrNull { index ->
        item == getItem(index)
    } ?: throw IllegalArgumentException("item not found in menu: ${item}")

    /**
     * menuId also serves as the adapter's stable item id.
     */
    data class PagerItem(
        val createFrag: () -> Fragment,
        @StringRes
        val titleStringId: Int,
        @IdRes
        val menuId: Int
    )

    /**
     * getValue on this map throws for any menu id outside these four keys, so every item inflated
     * from menu_main needs an entry here.
     */
    @SuppressLint("UseSparseArrays")
    private val menuItems = hashMapOf(
        R.id.menu_tasks to PagerItem({ TasksFragment() }, R.string.cs_toolbar_title_tasks, R.id.menu_tasks),
        R.id.menu_resources to PagerItem({ ResourcesFragment() }, R.string.tab_item_resources_title, R.id.menu_resources),
        R.id.menu_rewards to PagerItem({ RewardFragment() }, R.string.tab_item_rewards_title, R.id.menu_rewards),
        R.id.menu_profile to PagerItem({ ProfileFragment() }, R.string.tab_item_profile_title, R.id.menu_profile)
    )

    /**
     * Page positions follow the bar's menu order at call time. Stable ids are menu ids, which lets
     * FragmentStateAdapter match its fragments to ids after notifyDataSetChanged.
     */
    inner class MenuPagerAdapter : FragmentStateAdapter(this@MainFragment) {

        // Answers from the fixed set of four map keys rather than from the items currently in the
        // menu.
        override fun containsItem(itemId: Long): Boolean {
            return menuItems.keys.contains(itemId.toInt())
        }

        override fun createFragment(position: Int): Fragment {
            val itemId = bottomBar.menu.getItem(position).itemId

            return menuItems.getValue(itemId).createFrag()
        }

        override fun getItemCount(): Int {
            // Uses view?. instead of the bottomBar getter, so it returns 0 rather than throwing
            // when the fragment has no view.
            return view?.findViewById<BottomNavigationView>(R.id.bottomBar)?.menu?.size() ?: 0
        }

        override fun getItemId(position: Int): Long {
            return menuItems.getValue(bottomBar.menu.getItem(position).itemId).menuId.toLong()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only the tasks, resources and profile items are renamed here; the rewards item keeps the
        // title from the menu resource.
        val activity = activity as AppCompatActivity

        bottomBar.menu.findItem(R.id.menu_tasks)?.title =
            activity.getLocalizedString(preferences.preferredLocale, R.string.tab_item_tasks_title)
        bottomBar.menu.findItem(R.id.menu_resources)?.title =
            activity.getLocalizedString(preferences.preferredLocale, R.string.tab_item_resources_title)
        bottomBar.menu.findItem(R.id.menu_profile)?.title =
            activity.getLocalizedString(preferences.preferredLocale, R.string.tab_item_profile_title)

        activity.setSupportActionBar(toolbar)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to tasksViewModel; super is not called.
        tasksViewModel.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to be called, which is used here only as a hook to
        // refresh the title.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        updateActionbarTitle()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The index comes from the live menu, so it stays correct after items are removed. The
        // chosen tab id is saved, and returning true marks the item as selected.
        mainViewPager.setCurrentItem(bottomBar.menu.indexOf(item))
        preferences.currentMainTabId = item.itemId
        return true
    }

    override fun onResume() {
        super.onResume()
        // Consume the tab requested by the navigator, if any
        navigator.mainFragmentOpeningTab?.let {
            // Cleared before it is applied, so a later resume does not jump to the same tab again.
            navigator.mainFragmentOpeningTab = null
            setOpeningTab(it)
        }
        // Alert dialog - Check if notifications is enabled
        viewModel.checkIfNotificationIsDisabled()
        // Set to true to enable Fragment to un-hide the toolbar
        viewModel.setShowMainFragmentToolbar(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Searches the whole activity hierarchy for R.id.toolbar and hides the first match.
        requireActivity().findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE

        observe(tasksViewModel.disableWarning) {
            viewModel.disableWarning(true)
        }

        observe(tasksViewModel.availableTasksCount) {
            updateBottomBarBadgeValue(it)
        }

        mainViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Runs on every page change, whether it comes from a tap or from
                // setSelectedItemId.
                updateActionbarTitle()
            }
        })
        mainViewPager.adapter = MenuPagerAdapter()
        // Swiping is off, so pages change only through the bar or setSelectedItemId, which keeps
        // the bar and the pager aligned.
        mainViewPager.isUserInputEnabled = false
        bottomBar.setOnNavigationItemSelectedListener(this)

        // If a subscription throws IllegalAccessException, the observers after it in this block
        // are not registered. The exception is only logged and setup goes on.
        try {
            observe(viewModel.refreshTabs) {
                refreshBottomTabs()
            }

            observe(viewModel.configError) {
                showConfigError()
            }

            observe(viewModel.studyConfigurationError) {
                showConfigurationError()
            }

            observe(viewModel.notificationWarning) {
                // Shown only when it is not already on screen and the user has not opted out
                // through the checkbox.
                if (!notificationWarningDialog.isShowing && !preferences.notificationWarningIsChecked) {
                    notificationWarningDialog.show()
                }
            }

            observe(viewModel.showMainFragmentToolbar) {
                showMainToolbar(it)
            }

        } catch (e: IllegalAccessException) {
            // study configuration is null, we need to do the initialisation again
            Log.e(TAG, "Study configuration is null. We need to do the initialisation again")
        }

        if (!viewModel.isUserLoggedIn()) {
            // Items after resources move down one position for the adapter and for indexOf.
            bottomBar.menu.removeItem(R.id.menu_resources)
        }

        // Main to ongoing call view
        mainToOngoingCallBlock.findViewById<TextView>(R.id.mainToOngoingCallTitle).text = requireContext().getLocalizedString(preferences.preferredLocale, R.string.mainongoingcall_title)
        mainToOngoingCallBlock.findViewById<TextView>(R.id.mainToOngoingCallButton).text = requireContext().getLocalizedString(preferences.preferredLocale, R.string.mainongoingcall_button)
        mainToOngoingCallBlock.setOnButtonClick {
            navigator.gotoOngoingCallScreen()
        }
        // The emitted Boolean maps straight to the banner's visibility.
        observe(viewModel.televisitManager.currentCallState) { visible ->
            if (visible) mainToOngoingCallBlock.visibility = View.VISIBLE else mainToOngoingCallBlock.visibility = View.GONE
        }
        updateActionbarTitle()
    }


    private fun refreshBottomTabs() {
        // Saved before the menu is cleared, because clearing drops the selection.
        val previousItemId = bottomBar.selectedItemId
        bottomBar.menu.clear()
        bottomBar.inflateMenu(R.menu.menu_main)

        if (!viewModel.isUserLoggedIn()) {
            bottomBar.menu.removeItem(R.id.menu_resources)
        }

        // Pages follow the menu, so the adapter and the selection are brought back in step.
        mainViewPager.adapter?.notifyDataSetChanged()
        // Example: resources was selected and the user is now logged out. findItem returns null,
        // so the first menu item is selected instead.
        val itemId = if (bottomBar.menu.findItem(previousItemId) != null) previousItemId else bottomBar.menu.getItem(0).itemId
        setSelectedItemId(itemId)
        updateActionbarTitle()
    }

    /**
     * The navigator passes a string resource id, which is mapped to a menu id here. The rewards
     * title and any other value match no branch and are ignored. Each branch fires the item's
     * action and then aligns the bar and the pager directly.
     */
    private fun setOpeningTab(openingTab: Int) {
        when (openingTab) {
            R.string.tab_item_profile_title -> {
                bottomBar.menu.performIdentifierAction(R.id.menu_profile, 0)
                setSelectedItemId(R.id.menu_profile)
            }
            R.string.tab_item_resources_title -> {
                bottomBar.menu.performIdentifierAction(R.id.menu_resources, 0)
                setSelectedItemId(R.id.menu_resources)
            }
            R.string.tab_item_tasks_title -> {
                bottomBar.menu.performIdentifierAction(R.id.menu_tasks, 0)
                setSelectedItemId(R.id.menu_tasks)
            }
        }
    }

    /**
     * itemId must be in the current menu; otherwise findItem yields null and indexOf cannot accept
     * it. The pager moves without animation.
     */
    private fun setSelectedItemId(itemId: Int) {
        bottomBar.selectedItemId = itemId
        val index = bottomBar.menu.indexOf(bottomBar.menu.findItem(itemId))
        mainViewPager.setCurrentItem(index, false)
    }

    private fun showConfigError() {
        showToast(requireContext().getLocalizedString(preferences.preferredLocale, R.string.configuration_error))
        // The toast is shown before finish, so it stays visible while the activity closes.
        requireActivity().finish()
    }

    private fun showConfigurationError() {
        (activity as AppCompatActivity).redirectToLaunchActivity()
    }

    private fun showMainToolbar(show: Boolean) {
        // true shows the fragment's toolbar and false hides it. Nothing else changes when show is
        // false.
        toolbar.visibility = when (show) {
            true -> View.VISIBLE
            false -> View.GONE
        }

        if (show) {
            // Finds the first R.id.toolbar in the activity, hides it, makes it the support action
            // bar and turns the up arrow off.
            val appCompatActivity = requireActivity() as AppCompatActivity
            appCompatActivity.findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
            appCompatActivity.setSupportActionBar(appCompatActivity.findViewById<Toolbar>(R.id.toolbar))
            appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
    }

    private fun showToast(message: String) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

    private fun updateActionbarTitle() {
        // The pager's position indexes into the live menu and the item id picks the title.
        // Example: at position 0, the first menu item's id looks up its PagerItem. The position
        // must be below the menu size.
        val currentItemId = bottomBar.menu.getItem(mainViewPager.currentItem).itemId

        toolbar.title = requireContext().getLocalizedString(preferences.preferredLocale, menuItems.getValue(currentItemId).titleStringId)
    }

    private fun updateBottomBarBadgeValue(newTasks: Int) {
        // Clears any existing badge from every item first, so repeated counts do not pile up
        // badges.
        bottomBar.menu.forEach { item ->
            bottomBar.findViewById<View>(item.itemId).findViewById<View>(R.id.badgeText)?.let {
                (bottomBar.findViewById<View>(item.itemId) as BottomNavigationItemView).removeView(it)
            }
        }

        // The parent is passed only for layout params (attachToRoot false); the badge is then
        // added to the tasks item explicitly. A count of 0 still shows "0"; a count of 3 shows
        // "3".
        val badge = LayoutInflater.from(context).inflate(
            R.layout.view_bottom_navigation_badge,
            bottomBar.findViewById<View>(R.id.menu_tasks) as BottomNavigationItemView,
            false
        ) as TextView
        val drawable = badge.background as GradientDrawable
        badge.text = newTasks.toString()
        drawable.setColor(requireActivity().getColor(R.color.reddish_pink))
        (bottomBar.findViewById<View>(R.id.menu_tasks) as BottomNavigationItemView).addView(badge)
    }
}
