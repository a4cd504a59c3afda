/*
 * Runs sync against a local Python server process started for each test. It first calls the
 * repository directly, then goes through WorkManager's test driver. pointAt writes the server
 * address and token into the repository's preferences before any sync. The round trip syncs from
 * one install, wipes the database, preferences and photo files, then syncs a new repository and
 * checks that everything came back. The other tests check the error statuses and that scheduled
 * work sends changes.
 */
package com.weltano.workouttracker

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.weltano.workouttracker.data.SyncStatus
import com.weltano.workouttracker.data.WorkoutDatabase
import com.weltano.workouttracker.data.WorkoutRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Sync against the stand-in server of stubs/, through the repository and through WorkManager. */
@RunWith(AndroidJUnit4::class)
class SyncTest {
    private lateinit var app: WorkoutApplication

    @Before fun setUp() { app = testApp() }

    private fun WorkoutRepository.pointAt(server: SyncServer, token: String = server.token) {
        // A slash is appended to the server URL. The token defaults to the one the server was
        // started with.
        preferences.serverUrl = server.url + "/"
        preferences.apiToken = token
    }

    @Test
    fun roundTripReachesAFreshInstall() = runBlocking {
        SyncServer("secret").use { server ->
            val repository = app.repository
            repository.pointAt(server)
            val workout = repository.startWorkout("Legs")
            val machine = repository.saveMachine(null, "Leg press", "Seat 4")
            repository.saveSet(null, workout.id, machine.id, 10, 52.5, "")
            // The photo goes into the workout_photos folder under filesDir, the same folder the
            // fresh-install step deletes, so a photo found afterwards was downloaded again.
            val photo = app.filesDir.resolve("workout_photos").apply { mkdirs() }.resolve("taken.jpg")
            photo.writeBytes(byteArrayOf(1, 2, 3, 4))
            repository.addPhoto(workout.id, photo.path)
            assertTrue(repository.sync().isSuccess)
            // Kept to compare with the cursor the fresh install ends up with after its own first
            // sync.
            val cursor = repository.preferences.syncCursor

            // A fresh install: no database, no preferences, no photo files.
            app.deleteDatabase("workouts.db")
            // Uses commit rather than apply, so the cleared preferences are written synchronously
            // before the new repository reads them.
            app.getSharedPreferences("app_preferences", 0).edit().clear().commit()
            app.filesDir.resolve("workout_photos").deleteRecursively()
            // A new WorkoutRepository on the wiped storage acts as the fresh install, separate
            // from app.repository.
            val fresh = WorkoutRepository(app)
            fresh.pointAt(server)
            assertTrue(fresh.sync().isSuccess)
            val detail = fresh.getDetail(workout.id)!!
            assertEquals("Legs", detail.workout.title)
            assertEquals(listOf(10 to 52.5), detail.sets.map { it.reps to it.weight })
            assertEquals("Seat 4", fresh.snapshot.value.machines.single().description)
            assertArrayEquals(byteArrayOf(1, 2, 3, 4), File(detail.photos.single().localPath).readBytes())
            // What the first sync received is not dirty, so this install has nothing of its own to
            // send.
            assertTrue(WorkoutDatabase(app).dirtyBundle().let { it.workouts.isEmpty() && it.photos.isEmpty() })
            // The cursor must be positive after the first sync and equal on both installs.
            assertTrue(cursor > 0 && fresh.syncStatus.value is SyncStatus.Success)
            assertEquals(cursor, fresh.preferences.syncCursor)
        }
    }

    @Test
    fun missingOrWrongTokenShowsAsTheStatus() = runBlocking {
        SyncServer("secret").use { server ->
            val repository = app.repository
            // An empty token fails with a message pointing to Settings, and a wrong token fails
            // with Invalid API token. Either way the unsent machine stays dirty.
            repository.pointAt(server, token = "")
            repository.saveMachine(null, "Row")
            assertTrue(repository.sync().isFailure)
            assertEquals(SyncStatus.Error("Add your server token in Settings before syncing"), repository.syncStatus.value)
            repository.pointAt(server, token = "wrong")
            assertTrue(repository.sync().isFailure)
            assertEquals(SyncStatus.Error("Invalid API token"), repository.syncStatus.value)
            assertEquals(1, WorkoutDatabase(app).dirtyBundle().machines.size)
        }
    }

    @Test
    fun backgroundSyncRunsThroughWorkManager() = runBlocking {
        SyncServer("secret").use { server ->
            app.repository.pointAt(server)
            val workManager = WorkManager.getInstance(app)
            val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
            // Calling onCreate again on the test's application enqueues the periodic work in the
            // test WorkManager, which then holds exactly one entry under that unique name.
            app.onCreate() // As at the app's start: the sync every 6 hours.
            val periodic = workManager.getWorkInfosForUniqueWork("duncfit-periodic-sync").get().single()
            app.repository.saveMachine(null, "Row")
            // Meeting the constraints runs the work at once on the synchronous executor. waitUntil
            // then pumps the main looper until the sync has cleared the dirty machine.
            driver.setAllConstraintsMet(periodic.id)
            waitUntil { WorkoutDatabase(app).dirtyBundle().machines.isEmpty() }

            // Each change queues a one-time sync.
            app.repository.saveMachine(null, "Bike")
            // Saving the machine enqueued exactly one item under this unique name. It is run by
            // marking its constraints met, then awaited until it reports SUCCEEDED.
            val once = workManager.getWorkInfosForUniqueWork("duncfit-sync").get().single()
            driver.setAllConstraintsMet(once.id)
            waitUntil { workManager.getWorkInfoById(once.id).get()!!.state == WorkInfo.State.SUCCEEDED }
            assertTrue(WorkoutDatabase(app).dirtyBundle().machines.isEmpty())
        }
    }
}
