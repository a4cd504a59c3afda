/*
 * Checks the workout timer's notification by driving WorkoutViewModel in a MainActivity built by
 * Robolectric. Robolectric records service starts instead of running them, so runStartedService
 * creates one WorkoutTimerService and hands it each recorded intent. It keeps that service in the
 * service field across calls, as Android keeps one running instance. Posted notifications are read
 * back through the shadow NotificationManager.
 */
package com.weltano.workouttracker

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltano.workouttracker.service.WorkoutTimerService
import com.weltano.workouttracker.ui.WorkoutViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The workout timer as the app drives it: the view model starts and stops the service. */
@RunWith(AndroidJUnit4::class)
class TimerTest {
    private lateinit var app: WorkoutApplication
    /**
     * A getter, so each read sees the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @get:Rule val fresh = FreshViewModelFactory()

    @Before fun setUp() { app = testApp() }

    private var service: WorkoutTimerService? = null

    /** Hands the command that the app sent to the running service, creating it first if none runs. */
    private fun runStartedService() {
        // Waits, pumping the main looper, until the app has requested a service start.
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        val running = service ?: Robolectric.buildService(WorkoutTimerService::class.java).create().get()
        // nextStartedService also removes the intent from the queue, so the next call waits for
        // the next command.
        running.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        service = running
    }

    private fun startWorkout(): WorkoutViewModel {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // ViewModelProvider on the activity yields the same WorkoutViewModel that the activity's
        // screen uses.
        val viewModel = ViewModelProvider(activity)[WorkoutViewModel::class.java]
        viewModel.startWorkout("Legs")
        runStartedService()
        return viewModel
    }

    @Test
    fun notificationOpensAndFollowsTheWorkout() {
        val workout = startWorkout().detail.value!!.workout
        val notification = notifications.single()
        assertEquals("Legs", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        // The notification's when is the workout's start time, which the chronometer shown in it
        // counts from.
        assertEquals(workout.startedAt, notification.`when`)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // Tapping it reaches the running MainActivity, which opens the workout.
        val tap: Intent = shadowOf(notification.contentIntent).savedIntent
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val viewModel = ViewModelProvider(controller.get())[WorkoutViewModel::class.java]
        controller.newIntent(tap)
        waitUntil { viewModel.detail.value != null }
        assertEquals(workout.id, viewModel.detail.value!!.workout.id)

        viewModel.finishWorkout(workout.id)
        runStartedService()
        // Finishing sends another command, after which no notification remains.
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun restartBringsTheTimerBackWhileAWorkoutRuns() {
        val viewModel = startWorkout()
        notifications.clear()
        // Android restarts a killed sticky service as a new instance, with no intent.
        service = Robolectric.buildService(WorkoutTimerService::class.java).create().get()
        // With a null intent the service has no command to read, yet while the workout is open it
        // posts the Legs notification again.
        service!!.onStartCommand(null, 0, 2)
        assertEquals("Legs", notifications.single().extras.getString(Notification.EXTRA_TITLE))

        viewModel.deleteWorkout(viewModel.detail.value!!.workout.id)
        runStartedService()
        assertNull(viewModel.detail.value)
        val idle = Robolectric.buildService(WorkoutTimerService::class.java).create().get()
        // With no workout left, a restarted service posts nothing and stops itself.
        idle.onStartCommand(null, 0, 3)
        assertTrue(shadowOf(idle).isStoppedBySelf && notifications.isEmpty())
    }
}
