/*
 * Runs a foreground service whose ongoing notification counts up from a workout's start time.
 * Callers use the companion start and stop helpers, which send action intents to onStartCommand.
 * Starting saves the workout id, title and start time in private shared preferences before going
 * foreground. Those preferences are the shared state: restoreOrStop reads them when the service
 * restarts with no known action, and notification reads the workout id from them for the tap
 * intent. Stopping clears them, removes the notification and ends the service.
 */
package com.weltano.workouttracker.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.weltano.workouttracker.MainActivity
import com.weltano.workouttracker.R

class WorkoutTimerService : Service() {
    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        // Low importance with no badge keeps the ongoing timer quiet; creating a channel with an
        // existing id does not add a second one.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Active workout timer",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Keeps your workout timer visible while a workout is active"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which a sticky restart can deliver, falls to the else branch.
        when (intent?.action) {
            ACTION_START -> {
                // A missing id becomes empty, a missing or blank title becomes "Workout", and a
                // missing start time becomes now.
                val id = intent.getStringExtra(EXTRA_WORKOUT_ID).orEmpty()
                val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "Workout" }
                val startedAt = intent.getLongExtra(EXTRA_STARTED_AT, System.currentTimeMillis())
                // apply updates the in-memory preferences at once, so notification below already
                // sees the new workout id.
                timerPreferences().edit()
                    .putBoolean("running", true)
                    .putString(EXTRA_WORKOUT_ID, id)
                    .putString(EXTRA_TITLE, title)
                    .putLong(EXTRA_STARTED_AT, startedAt)
                    .apply()
                // The service is launched with startForegroundService, so it must enter the
                // foreground here.
                ServiceCompat.startForeground(
                    this,
                    NOTIFICATION_ID,
                    notification(title, startedAt),
                    foregroundServiceType(),
                )
            }
            ACTION_STOP -> stopTimer()
            else -> restoreOrStop()
        }
        // START_STICKY lets the system recreate the service after it is killed, and restoreOrStop
        // then rebuilds the notification from preferences.
        return START_STICKY
    }

    private fun restoreOrStop() {
        val preferences = timerPreferences()
        // Without a running flag there is nothing to restore, for example after stopTimer cleared
        // the preferences.
        if (!preferences.getBoolean("running", false)) {
            stopSelf()
            return
        }
        val title = preferences.getString(EXTRA_TITLE, "Workout").orEmpty()
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(title, preferences.getLong(EXTRA_STARTED_AT, System.currentTimeMillis())),
            foregroundServiceType(),
        )
    }

    /**
     * setWhen plus setUsesChronometer makes the notification show time elapsed since startedAt, so
     * a start ten minutes ago reads 10:00.
     */
    private fun notification(title: String, startedAt: Long): Notification {
        val open = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_WORKOUT_ID, timerPreferences().getString(EXTRA_WORKOUT_ID, null))
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the current workout id.
        val pending = PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText("Workout in progress")
            .setWhen(startedAt)
            .setUsesChronometer(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pending)
            .setCategory(NotificationCompat.CATEGORY_WORKOUT)
            .build()
    }

    private fun stopTimer() {
        // Clearing the preferences also drops the running flag, so a later restart stops instead
        // of restoring.
        timerPreferences().edit().clear().apply()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun timerPreferences() = getSharedPreferences(PREFS, MODE_PRIVATE)

    /**
     * On API 34 and newer the special-use type is passed; older versions get 0.
     */
    private fun foregroundServiceType(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }

    companion object {
        private const val CHANNEL_ID = "active_workout"
        private const val NOTIFICATION_ID = 901
        private const val PREFS = "active_workout_timer"
        private const val ACTION_START = "com.weltano.workouttracker.START_TIMER"
        private const val ACTION_STOP = "com.weltano.workouttracker.STOP_TIMER"
        const val EXTRA_WORKOUT_ID = "workout_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_STARTED_AT = "started_at"

        fun start(context: Context, workoutId: String, title: String, startedAt: Long) {
            val intent = Intent(context, WorkoutTimerService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_WORKOUT_ID, workoutId)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_STARTED_AT, startedAt)
            }
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            // Stop goes through startService, and onStartCommand routes ACTION_STOP to stopTimer.
            context.startService(Intent(context, WorkoutTimerService::class.java).setAction(ACTION_STOP))
        }
    }
}
