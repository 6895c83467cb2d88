/*
 * Receives Firebase Cloud Messaging pushes and either shows them as system notifications or hands
 * their data to the televisit processor. A notification payload, or a data map with "message" and
 * no usable "type", goes to showNotification; anything else goes to handleMessageWithData. Each
 * notification opens NavActivity with its parent stack. onNewToken stores refreshed tokens on the
 * injected MdAxon.
 */
package com.lorvirix.axon.flask.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.televisit.TelevisitMessageProcessor
import com.lorvirix.axon.flask.ui.nav.NavActivity
import org.koin.android.ext.android.inject

class MDFirebaseMessagingService: FirebaseMessagingService() {

    private val axon: MdAxon by inject()
    private val televisitMessageProcessor: TelevisitMessageProcessor by inject()

    private fun containsNotificationWithinData(message: RemoteMessage): Boolean {
        // True only when "message" exists and "type" is missing, empty or whitespace; for example,
        // {message=Hi} gives true, {message=Hi, type=call} gives false, and a map without
        // "message" gives false.
        return if (message.data.containsKey("message")) {
            val type = message.data["type"]
            type.isNullOrBlank()
        } else {
            false
        }
    }

    /**
     * Both channel creation and the builder use this id, so notifications land in the channel
     * created in showNotification.
     */
    val NOTIFICATION_CHANNEL_ID = "lorvirix_channel_id"

    /**
     * Message kinds handled by this service:
     * 1. Messages with a notification payload are shown as a notification.
     * 2. Data messages with a "message" entry and no "type" are shown as a notification.
     * 3. Any other data message is passed to the televisit message processor.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "*** MESSAGE ID: ${message.messageId}")
        Log.d(TAG, "*** PRIORIY: ${message.priority}")
        Log.d(TAG, "*** ORIGINAL PRIORIY: ${message.originalPriority}")
        Log.d(TAG, "*** DATA: ${message.data}")
        Log.d(TAG, "*** NOTIFICATION: ${message.notification}")
        Log.d(TAG, "*** AXON: $axon")
        Log.d(TAG, "*** TELEVISIT-MESSAGE-PROCESSOR: $televisitMessageProcessor")

        // A notification payload wins, so any data sent alongside it never reaches the televisit
        // processor.
        val notification = message.notification
        if (notification != null) {
            val title = notification.title ?: ""
            val body = notification.body ?: ""
            showNotification(title, body)
        } else {
            if (containsNotificationWithinData(message)) {
                // Data-only message without a "type": the text is under "message"
                val title = ""
                // getValue cannot throw here because containsNotificationWithinData already
                // confirmed the "message" key.
                val body = message.data.getValue("message") ?: ""
                showNotification(title, body)
            } else {
                handleMessageWithData(message.data)
            }
        }
    }

    private fun handleMessageWithData(data: Map<String, String>) {
        val compatible = televisitMessageProcessor.isCompatibleMessage(data)
        val televisitEnabled = televisitMessageProcessor.isTelevisitEnabled()

        // Data is dropped silently unless televisit is enabled and the processor accepts the map.
        if (televisitEnabled && compatible) {
            televisitMessageProcessor.processData(data)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        axon.cortex.fcmRegid = token
    }

    private fun showNotification(title: String?, message: String) {
        val intent = Intent(this, NavActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addNextIntentWithParentStack(intent)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent, which is updated in place.
        val resultPendingIntent = stackBuilder.getPendingIntent( 0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26, and re-creating the same id on each call is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Lorvirix Notifications"
            val description = "General Purpose Notifications"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance).apply {
                this.description = description
            }

            notificationManager.createNotificationChannel(channel)
        }

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_zeus_notification)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_foreground))
            .setContentText(message)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(soundUri)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(resultPendingIntent)

        // An empty title, as from data-only messages, leaves the title unset.
        if (title != null && !title.isEmpty()) {
            builder.setContentTitle(title)
        }

        // Truncated nanoTime gives successive calls distinct ids, so each posts a separate
        // notification instead of replacing one.
        notificationManager.notify(System.nanoTime().toInt(), builder.build())
    }

    companion object {
        const val TAG = "FbMessagingService"
    }
}
