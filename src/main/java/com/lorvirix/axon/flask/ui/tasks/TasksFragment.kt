/*
 * Shows the study's tasks in a swipe-to-refresh list and turns events from a shared TasksViewModel
 * into screen changes and activity launches. onViewCreated builds the adapter, the upload dialog
 * and the button styling, then asks the view model for data. onActivityCreated subscribes to the
 * view model's LiveData, which renders lists, error panels, toasts and progress, or starts task,
 * consent and error activities. Results from those activities go back to the view model through
 * onActivityResult. A minute-tick receiver, active only between onStart and onStop, makes the list
 * rebind. The taskAlreadyStarted flag is set on launch and cleared in onResume.
 */
package com.lorvirix.axon.flask.ui.tasks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.dialogs.FlaskUploadProgressDialog
import com.lorvirix.axon.flask.timewindow.TaskItem
import com.lorvirix.axon.flask.ui.error.FormErrorActivity
import com.lorvirix.axon.flask.ui.error.ServerErrorActivity
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.lorvirix.axon.flask.ui.tasks.consent.ConsentCompleteActivity
import com.lorvirix.axon.flask.utils.AppConstants
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.navigator
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.ui.taskrunner.TaskActivityHelper
import com.lorvirix.cortex.model.primitives.ObjectId

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Acts as its own SwipeRefreshLayout listener, so a pull gesture reaches onRefresh.
 */
class TasksFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Builds and themes the intents that open the task runner, both for fresh tasks and for
     * retries with an earlier result.
     */
    private val taskActivityHelper: TaskActivityHelper by inject()

    /**
     * Koin scopes this view model to the host activity, so other fragments in the same activity
     * get the same instance.
     */
    private val viewModel: TasksViewModel by sharedViewModel()

    /**
     * Created in onViewCreated; callers use ?. because observers may fire before then.
     */
    var adapter: TasksAdapter? = null

    /**
     * Each getter calls findViewById again on every access, and requireView throws when the
     * fragment has no view.
     */
    private val swipeLayout get() = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
    private val recyclerView get() = requireView().findViewById<RecyclerView>(R.id.recyclerView)
    private val tasksContainer get() = requireView().findViewById<View>(R.id.tasksContainer)
    private val tasksErrorContainer get() = requireView().findViewById<View>(R.id.tasksErrorContainer)
    private val tasksErrorImage get() = requireView().findViewById<ImageView>(R.id.tasksErrorImage)
    private val tasksErrorMsg get() = requireView().findViewById<TextView>(R.id.tasksErrorMsg)
    private val refreshButton get() = requireView().findViewById<Button>(R.id.refreshButton)
    private val retryButton get() = requireView().findViewById<Button>(R.id.retryButton)

    private val onTaskItemClickListener = object : TasksAdapter.OnTaskItemClickListener {

        override fun onTaskClick(task: Task?) {

            // Taps are ignored while a refresh spinner is showing and for rows without a task.
            if (swipeLayout.isRefreshing.not() && task != null) {
                viewModel.launchTask(task)
            }
        }

        override fun reloadTasksOrder() {
            viewModel.refreshTasks()
        }
    }

    /**
     * The system sends ACTION_TIME_TICK once a minute, and only to receivers registered at runtime
     * like this one.
     */
    private val timerIntentFilter = IntentFilter().apply {
        addAction(Intent.ACTION_TIME_TICK)
    }

    /**
     * Reset in onResume, so a task can start again once the task runner has returned.
     */
    private var taskAlreadyStarted = false

    private val timerIntentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            viewModel.onClockTick()
        }
    }

    /**
     * Assigned in onViewCreated; onPause and showUploadProgressDialog read it, so they must not
     * run before the view exists.
     */
    private lateinit var flaskUploadProgress: FlaskUploadProgressDialog

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observers are added here, after onViewCreated, so the view lookups in their callbacks
        // find a view.
        addObservers()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Covers the survey, consent, form-error and server-error request codes used by the launch
        // methods below.
        viewModel.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_tasks, container, false)

    override fun onPause() {
        super.onPause()
        // Dismissed here so the dialog does not stay up after the fragment leaves the foreground.
        flaskUploadProgress.dismiss()
    }

    override fun onRefresh() {
        viewModel.refreshTasks()
    }

    override fun onResume() {
        super.onResume()
        taskAlreadyStarted = false
        // Restores the spinner state from the view model; a null value counts as not reloading.
        reload(viewModel.reloading.value ?: false)
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister call in onStop, so the receiver exists only while the
        // fragment is started.
        registerClockTickReceiver()
        viewModel.onStart()
    }

    override fun onStop() {
        super.onStop()
        activity?.unregisterReceiver(timerIntentReceiver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter and dialog must exist before fetchData, because results from it may render
        // lists or show the dialog.
        adapter = TasksAdapter(onTaskItemClickListener)
        flaskUploadProgress = FlaskUploadProgressDialog.dialog(requireContext())
        refreshButton.background = viewModel.getStudyConfiguration().getPrincipalColorButtonDrawable()
        refreshButton.setTextColor(viewModel.getStudyConfiguration().getWhiteToSecondaryColorStateList())
        refreshButton.setOnClickListener { refreshTasks() }

        retryButton.background = viewModel.getStudyConfiguration().getPrincipalColorButtonDrawable()
        retryButton.setTextColor(viewModel.getStudyConfiguration().getWhiteToSecondaryColorStateList())
        retryButton.setOnClickListener { retry() }

        // The error image is tinted with the study's primary color instead of its drawable color.
        ImageViewCompat.setImageTintList(tasksErrorImage, ColorStateList.valueOf(viewModel.getStudyConfiguration().getColorPrimary()))

        swipeLayout.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.colorAccent))
        swipeLayout.setOnRefreshListener(this)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        // This is the first load. Retry calls fetchData again, while refresh paths call
        // refreshTasks.
        viewModel.fetchData()
    }

    private fun addObservers() {
        observe(viewModel.hideProgress) { hideProgress() }
        // showProgress and baseTasksItemsList are cast to read-only LiveData before they are
        // observed.
        observe(viewModel.showProgress as LiveData<String>) { showProgress(it) }
        observe(viewModel.reloading) { reload(it) }
        observe(viewModel.message) { showToast(it) }
        observe(viewModel.serverError) { launchServerErrorNotification(it) }
        observe(viewModel.studyNotFound) { showStudyNotFound() }
        observe(viewModel.showUploadProgress) { showUploadProgressDialog(it) }
        observe(viewModel.consentLauncher) { launchConsentComplete(it) }
        observe(viewModel.retrySignUp) { retrySignUp() }
        observe(viewModel.formErrorNotification) { launchFormErrorNotification(it) }
        observe(viewModel.launchLogin) { navigator.gotoToLoginScreen() }
        observe(viewModel.baseTasksItemsList as LiveData<List<TaskItem>>) { showTasks(it) }
        // Rebinds every row once a minute, so content that depends on the current time is redrawn.
        observe(viewModel.clockTick) { adapter?.notifyDataSetChanged() }
        observe(viewModel.refreshLocale) { updateStringsFromLocale() }
        observe(viewModel.emptyTaskList) { adapter?.submitList(listOf()) }
        observe(viewModel.unexpectedError) { onUnexpectedError() }
        // lastTask is force-unwrapped, so the view model must set it before it emits launchTask,
        // or this throws.
        observe(viewModel.launchTask) { launchTask(viewModel.lastTask!!) }
        observe(viewModel.launchInitialConfigScreen) {
            navigator.gotoInitialConfigScreen()
        }
    }

    private fun hideProgress() {
        (activity as NavActivity).hideProgress()
    }

    private fun launchConsentComplete(it: ObjectId) {
        // 24: consent complete request code
        startActivityForResult(
                Intent(activity, ConsentCompleteActivity::class.java).apply {
                    // The task name may be null when no task has been launched yet.
                    putExtra("study_object_id", it)
                    putExtra("task_name", viewModel.lastTask?.name)
                }, AppConstants.REQUEST_COMPLETED_CONSENT)
    }

    private fun launchFormErrorNotification(serverMessage: String) {
        // For example, the generic localized text, a blank line, then the server's message.
        val errorMessage = requireContext().getLocalizedString(viewModel.preferredLocale, R.string.form_error_generic_msg) +
                "\n\n" + serverMessage
        // 25: form error request code
        startActivityForResult(Intent(requireContext(), FormErrorActivity::class.java).apply {
            putExtra(AppConstants.EXTRA_ERROR_SHOW_CANCEL, true)
            putExtra(AppConstants.EXTRA_FORM_ERROR_MSG, errorMessage)
        }, AppConstants.REQUEST_FORM_ERROR)
    }

    private fun launchServerErrorNotification(errorSource: Int) {
        // The upload dialog is closed first so it does not stay over the error screen.
        showUploadProgressDialog(false)
        // 23: server error request code
        startActivityForResult(Intent(requireActivity(), ServerErrorActivity::class.java).apply {
            putExtra(AppConstants.SERVER_ERROR_SOURCE, errorSource)
        }, AppConstants.REQUEST_ERROR)
    }

    private fun launchTask(task: Task) {
        // The first call sets the flag. A second tap before onResume clears it is only logged,
        // which prevents a second task runner.
        if (taskAlreadyStarted) {
            Log.d("TasksViewModel", "TaskRunnerActivity is already running. Ignoring double tap")
        } else {
            taskAlreadyStarted = true
            taskActivityHelper.getTaskActivityIntent(requireContext(), task).also {
                taskActivityHelper.themeTaskIntent(resources, it)
                // 11: task result request code
                startActivityForResult(it, AppConstants.REQUEST_SURVEY)
            }
        }
    }

    private fun onUnexpectedError() {
        // The task list is replaced by the error panel, and the retry button is shown instead of
        // refresh.
        tasksContainer?.visibility = View.GONE
        tasksErrorMsg?.text = requireContext().getLocalizedString(viewModel.preferredLocale, R.string.fragment_tasks_data_download_error_text)
        refreshButton?.visibility = View.GONE
        retryButton?.visibility = View.VISIBLE
        tasksErrorContainer?.visibility = View.VISIBLE
    }

    private fun refreshTasks() {
        tasksErrorContainer.visibility = View.GONE
        tasksContainer?.visibility = View.VISIBLE
        // Reuses the swipe path, so the view model's refreshTasks runs as it does on a pull
        // gesture.
        onRefresh()
    }

    private fun registerClockTickReceiver() {
        activity?.registerReceiver(timerIntentReceiver, timerIntentFilter)
    }

    private fun reload(isReloading: Boolean) {

        // 24dp becomes pixels for the spinner's end offset; at a density of 2.0 that is 48 px.
        swipeLayout.setProgressViewOffset(false, 0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt())

        // Posted to run after the layout pass. The view is looked up again because it may be gone
        // by then, and ?. skips the update in that case.
        swipeLayout.post {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)?.isRefreshing = isReloading
        }
    }

    private fun retry() {
        tasksContainer?.visibility = View.VISIBLE
        tasksErrorContainer?.visibility = View.GONE
        viewModel.fetchData()
    }

    private fun retrySignUp() {
        // Relaunches the task runner with the last task and its earlier result. Nothing happens if
        // either is null.
        val task = viewModel.lastTask
        val taskResult = viewModel.lastTaskResult

        if (task != null && taskResult != null) {
            val intent = taskActivityHelper.getTaskActivityIntent(requireContext(), task, taskResult)
            taskActivityHelper.themeTaskIntent(resources, intent)
            startActivityForResult(intent, AppConstants.REQUEST_SURVEY)
        }
    }

    private fun showProgress(message: String) {
        (activity as NavActivity).showProgress(message)
    }

    private fun showStudyNotFound() {
        val message = getString(R.string.main_no_study_text)
        showToast(message)
        // Finishes the host activity after the toast, which closes this screen as well.
        requireActivity().finish()
    }

    private fun showTasks(tasks: List<TaskItem>) {
        // An empty list shows the error container, which holds the no-tasks text set in
        // updateStringsFromLocale.
        if(tasks.isNotEmpty()){
            tasksContainer?.visibility = View.VISIBLE
            tasksErrorContainer.visibility = View.GONE
        } else {
            tasksContainer?.visibility = View.GONE
            tasksErrorContainer.visibility = View.VISIBLE
        }
        adapter?.submitList(tasks)
        // Any list update also clears the activity progress and the upload dialog.
        hideProgress()
        showUploadProgressDialog(false)
    }

    private fun showToast(message: String) {
        // A message also stops the swipe spinner and the upload dialog.
        showUploadProgressDialog(false)
        reload(false)
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    private fun showUploadProgressDialog(show: Boolean) {
        if (show) {
            flaskUploadProgress.show()
        } else if (flaskUploadProgress.isShowing) {
            flaskUploadProgress.dismiss()
        }
    }

    private fun updateStringsFromLocale() {
        val context = requireContext()
        // Re-reads every visible string in the view model's preferred locale, and the dialog
        // updates its own text too.
        tasksErrorMsg?.text = context.getLocalizedString(viewModel.preferredLocale, R.string.fragment_tasks_no_tasks_text)
        retryButton?.text = context.getLocalizedString(viewModel.preferredLocale, R.string.retry_button_text)
        refreshButton?.text = context.getLocalizedString(viewModel.preferredLocale, R.string.fragment_tasks_no_tasks_button_text)
        flaskUploadProgress.onLocaleChanged()
    }
}
