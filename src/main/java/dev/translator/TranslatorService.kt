/*
 * Runs as a foreground service with a low-importance notification whose tap opens MainActivity and
 * whose Leave action stops the call. The companion's start and stop are the entry points, and stop
 * arrives as an ACTION_STOP start intent rather than a stopService call. Both that intent and
 * onDestroy call RoomClient.disconnect, so the call ends whether the user leaves or the system
 * destroys the service.
 */
package dev.translator

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

//
//  Foreground service that keeps the call (RoomClient) alive while the screen
//  is off or the app is in the background.
//
class TranslatorService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The Leave action and stop() both land here; START_NOT_STICKY keeps the system from
        // recreating the service after this stop.
        if (intent?.action == ACTION_STOP) {
            RoomClient.disconnect()
            stopSelf()
            return Service.START_NOT_STICKY
        }
        // The channel is registered before startForeground so the notification has a channel to
        // post to.
        createChannel()
        val notification = buildNotification()
        // The overload taking a service type exists only from API 29 and declares microphone use
        // to the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // START_STICKY lets the system recreate the service after killing it, then with a null
        // intent, which falls through to the foreground branch.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        RoomClient.disconnect()
        super.onDestroy()
    }

    /**
     * Started-only; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Active call",
            NotificationManager.IMPORTANCE_LOW,
        )
        channel.setShowBadge(false)
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        // Request codes 0 and 1 keep the two PendingIntents distinct, and FLAG_IMMUTABLE stops
        // other apps from altering their intents.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, TranslatorService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Ongoing, so the user cannot swipe the notification away while the call runs.
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Translator is listening")
            .setContentText("Tap to open · translation continues with the screen off")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(open)
            .addAction(
                Notification.Action.Builder(null, "Leave", stop).build()
            )
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "call"
        private const val NOTIFICATION_ID = 1
        const val ACTION_STOP = "dev.translator.STOP"

        fun start(context: Context) {
            // startForegroundService obliges the service to call startForeground shortly after,
            // which onStartCommand does on every non-stop intent.
            context.startForegroundService(Intent(context, TranslatorService::class.java))
        }

        fun stop(context: Context) {
            // startService suffices here because the ACTION_STOP branch stops the service without
            // going to the foreground.
            context.startService(
                Intent(context, TranslatorService::class.java).setAction(ACTION_STOP)
            )
        }
    }
}
