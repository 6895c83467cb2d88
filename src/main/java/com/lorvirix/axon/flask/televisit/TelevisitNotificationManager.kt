/*
 * Builds and posts the televisit notifications, each under a fixed id so a newer one of the same
 * kind replaces the older. The incoming and ongoing call share one id, reconnecting has its own,
 * and missed-call and call-ended have one each. Every builder goes through builder(), which makes
 * sure the channel exists and uses the patient's preferred locale. Buttons fire PendingIntents
 * from the intent factory: service intents for decline, accept and mute, activity intents for the
 * call screens. cleanAllNotifications removes them all but can keep the missed-call and call-ended
 * notices.
 */
package com.lorvirix.axon.flask.televisit

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString

/**
 * The televisit notifications: the call one (incoming, then ongoing; it is also the foreground
 * notification of TelevisitIntentService), the reconnecting one, the missed-call and the call-ended
 * ones. Their actions are the intent factory's.
 */
class TelevisitNotificationManager(
    private val context: Application,
    private val televisitManager: TelevisitManager,
    private val intentFactory: TelevisitIntentFactory,
    private val patientAppPreferences: PatientAppPreferences
) {

    companion object {
        const val TAG = "TvNotificationManager"
        /**
         * A channel's id is its identity: a different id creates a new channel and leaves the old
         * one in system settings.
         */
        const val CHANNEL_ID = "lorvirix_televisit_channel_id"
        const val CALL_NOTIFICATION_ID = 1000001
        const val SECONDARY_NOTIFICATION_ID = 1000002
        const val MISSED_CALL_NOTIFICATION_ID = 1000003
        const val CALL_END_NOTIFICATION_ID = 1000004
    }

    private val notificationManager = NotificationManagerCompat.from(context)

    fun createNotificationChannelIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is left as is, so its name stays in the locale used when it was
            // first created.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, string(R.string.ongoingcall_title), NotificationManager.IMPORTANCE_HIGH)
                )
            }
        }
    }

    /**
     * Notifications are allowed for the app (MainViewModel warns when this is false).
     */
    fun checkIfNotificationIsDisabled(): Boolean = notificationManager.areNotificationsEnabled()

    fun createIntentServiceNotificationFromCurrentState(): Notification {
        val call = televisitManager.currentCall
        // Having no call also gives the incoming-call notification; the ongoing one is chosen only
        // while the room is in progress.
        return if (call != null && call.isCallInProgress()) buildOngoingCallNotification() else buildIncomingCallNotification()
    }

    fun showIncomingCallNotification() {
        notify(CALL_NOTIFICATION_ID, buildIncomingCallNotification())
    }

    /**
     * Same id as the incoming notification, so it replaces it in place.
     */
    fun showOngoingCallNotification() {
        notify(CALL_NOTIFICATION_ID, buildOngoingCallNotification())
    }

    fun showCallReconnectingNotification() {
        // Has its own id, so it shows alongside the call notification until
        // cleanSecondaryNotification removes it.
        notify(SECONDARY_NOTIFICATION_ID, builder(R.string.ongoingcall_title, R.string.televisit_call_reconnecting).build())
    }

    fun showMissedCallNotification() {
        notify(
            MISSED_CALL_NOTIFICATION_ID,
            builder(R.string.missed_call_event_title, R.string.missed_call_event_content)
                .setContentIntent(activityIntent(appLaunchIntent(), MISSED_CALL_NOTIFICATION_ID))
                .setAutoCancel(true)
                .build()
        )
    }

    fun showCallEndedByProviderNotification() {
        // Both call-ended notices share one id, so the later replaces the earlier; auto-cancel
        // removes it when tapped.
        notify(CALL_END_NOTIFICATION_ID, builder(R.string.ongoingcall_title, R.string.televisit_call_ended_by_provider).setAutoCancel(true).build())
    }

    fun showCallEndedDueToConnectionNotification() {
        notify(CALL_END_NOTIFICATION_ID, builder(R.string.ongoingcall_title, R.string.televisit_call_ended_connection).setAutoCancel(true).build())
    }

    fun cleanSecondaryNotification() {
        notificationManager.cancel(SECONDARY_NOTIFICATION_ID)
    }

    fun cleanAllNotifications(removeMissedCallNotification: Boolean = true, removeCallEndNotification: Boolean = true) {
        // For example, cleanAllNotifications(removeMissedCallNotification = false) clears the call
        // and reconnecting notifications but leaves a missed-call notice in place.
        notificationManager.cancel(CALL_NOTIFICATION_ID)
        cleanSecondaryNotification()
        if (removeMissedCallNotification) {
            notificationManager.cancel(MISSED_CALL_NOTIFICATION_ID)
        }
        if (removeCallEndNotification) {
            notificationManager.cancel(CALL_END_NOTIFICATION_ID)
        }
    }

    private fun buildIncomingCallNotification(): Notification {
        // setPackage keeps the screen intent inside this app. The same PendingIntent opens the
        // screen on tap and serves as the full-screen intent.
        val screen = activityIntent(intentFactory.createIncomingCallScreenIntent().setPackage(context.packageName), 1)
        // Each PendingIntent here and in the ongoing notification has its own request code, 1 to
        // 6. PendingIntents that differ only in extras would otherwise be the same one, and
        // FLAG_UPDATE_CURRENT would overwrite each other's extras.
        return builder(R.string.fragment_incoming_call_text, null)
            .setContentText(televisitManager.currentCall?.participantName)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(screen)
            .setFullScreenIntent(screen, true)
            .addAction(0, string(R.string.fragment_incoming_call_decline_button), serviceIntent(intentFactory.createEndCallIntent(), 2))
            .addAction(0, string(R.string.fragment_incoming_call_accept_button), serviceIntent(intentFactory.createJoinCallIntent(true), 3))
            .build()
    }

    private fun buildOngoingCallNotification(): Notification {
        val call = televisitManager.currentCall
        // Shows unmute only when a call exists with its mic off; with no call, or with the mic on,
        // it offers mute.
        val muteTitle = if (call?.isLocalMicEnabled == false) R.string.televisit_unmute else R.string.tab_item_mute_title
        // End call opens the ongoing-call screen with endCallFromNotification set, rather than
        // sending a service intent.
        return builder(R.string.ongoingcall_title, null)
            .setContentText(call?.participantName)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(activityIntent(intentFactory.createOngoingCallScreenIntent().setPackage(context.packageName), 4))
            .addAction(0, string(muteTitle), serviceIntent(intentFactory.createEnableOrDisableAudioIntent(true), 5))
            .addAction(0, string(R.string.tab_item_end_call_title),
                activityIntent(intentFactory.createOngoingCallScreenIntent(endCallFromNotification = true).setPackage(context.packageName), 6))
            .build()
    }

    private fun builder(@StringRes title: Int, @StringRes text: Int?): NotificationCompat.Builder {
        // The channel is ensured before every build, so on Android O and later a notification
        // never targets a missing channel.
        createNotificationChannelIfNeeded()
        // A null text leaves the content text unset for the caller to fill, for example with the
        // participant name.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_zeus_notification)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentTitle(string(title))
            .apply { text?.let { setContentText(string(it)) } }
    }

    private fun notify(id: Int, notification: Notification) {
        Log.d(TAG, "*** notify $id")
        // A SecurityException from posting is logged and swallowed, so callers never fail because
        // of a notification.
        try {
            notificationManager.notify(id, notification)
        } catch (e: SecurityException) {
            Log.d(TAG, "*** notifications not permitted", e)
        }
    }

    /**
     * With no launcher entry, the fallback is a bare Intent limited to this package.
     */
    private fun appLaunchIntent(): Intent =
        context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent().setPackage(context.packageName)

    /**
     * FLAG_IMMUTABLE stops whoever fires the intent from filling it in. FLAG_UPDATE_CURRENT
     * refreshes the extras of a matching PendingIntent that already exists.
     */
    private fun activityIntent(intent: Intent, requestCode: Int): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun serviceIntent(intent: Intent, requestCode: Int): PendingIntent =
        PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * Strings follow the patient's preferred locale, which may differ from the device locale.
     */
    private fun string(@StringRes id: Int): String = context.getLocalizedString(patientAppPreferences.preferredLocale, id)
}
