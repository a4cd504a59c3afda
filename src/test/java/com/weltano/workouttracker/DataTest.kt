/*
 * Exercises WorkoutRepository directly, with no screen involved. Each test runs repository calls
 * inside runBlocking and then checks one of three things: the values returned, the repository's
 * snapshot flow, or a second WorkoutDatabase opened on the same application, which shows the rows
 * the repository wrote. setUp runs before every test, so app, and through the getter the
 * repository, always belong to the application Robolectric created for that test.
 */
package com.weltano.workouttracker

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltano.workouttracker.data.WorkoutDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The repository's rules, through the repository that WorkoutApplication holds. */
@RunWith(AndroidJUnit4::class)
class DataTest {
    private lateinit var app: WorkoutApplication
    /**
     * This is a getter rather than a stored value, so it reads app.repository afresh on each use
     * and needs setUp to have run first.
     */
    private val repository get() = app.repository

    @Before fun setUp() { app = testApp() }

    @Test
    fun onlyOneWorkoutIsOpen() = runBlocking {
        // A blank title falls back to "Workout". While this workout is open, a second start with
        // another title returns the same workout instead of a new one.
        val first = repository.startWorkout("  ")
        assertEquals("Workout", first.title)
        assertEquals(first, repository.startWorkout("Arms"))
        repository.finishWorkout(first.id)
        val second = repository.startWorkout("Arms")
        // Resuming the finished first workout is refused with IllegalArgumentException while the
        // second is still open. Once the second is finished, the same resume succeeds and clears
        // endedAt.
        val refused = runCatching { repository.resumeWorkout(first.id) }.exceptionOrNull()
        assertTrue(refused is IllegalArgumentException)
        repository.finishWorkout(second.id)
        repository.resumeWorkout(first.id)
        assertNull(repository.getDetail(first.id)!!.workout.endedAt)
    }

    @Test
    fun blankMachineNameWritesNothing() = runBlocking {
        assertTrue(runCatching { repository.saveMachine(null, "  ") }.isFailure)
        // A fresh WorkoutDatabase on the same application sees what was stored. Including deleted
        // rows shows that the failed save wrote nothing at all, not even a soft-deleted row.
        assertTrue(WorkoutDatabase(app).getMachines(includeDeleted = true).isEmpty())
    }

    @Test
    fun setsAppendAndClampNegatives() = runBlocking {
        val workout = repository.startWorkout("Legs")
        val machine = repository.saveMachine(null, "Leg press")
        repository.saveSet(null, workout.id, machine.id, 10, 50.0, "")
        // Negative reps and weight are stored as 0 and 0.0, and the notes lose their surrounding
        // spaces. New sets get positions 0 and 1 in the order they were saved.
        repository.saveSet(null, workout.id, machine.id, -3, -20.0, " easy ")
        val sets = repository.getDetail(workout.id)!!.sets
        assertEquals(listOf(0, 1), sets.map { it.position })
        assertEquals(listOf(0, 0.0, "easy"), listOf(sets[1].reps, sets[1].weight, sets[1].notes))
        // Saving with an existing id edits that set in place, so its position stays 0 instead of
        // moving to the end.
        repository.saveSet(sets[0].id, workout.id, machine.id, 12, 50.0, "")
        assertEquals(0, repository.getDetail(workout.id)!!.sets.single { it.reps == 12 }.position)
    }

    @Test
    fun machineStatsFollowLiveSets() = runBlocking {
        val workout = repository.startWorkout("Legs")
        val machine = repository.saveMachine(null, "Leg press")
        repository.saveSet(null, workout.id, machine.id, 10, 50.0, "")
        repository.saveSet(null, workout.id, machine.id, 8, 60.0, "")
        val stats = repository.snapshot.value.machineStats.getValue(machine.id)
        // From the sets 10 x 50 and 8 x 60: average weight is (50+60)/2 = 55, average reps is
        // (10+8)/2 = 9, record weight is 60 and record reps is 10. That makes two sets in one
        // workout, with last reps 8 from the later set.
        assertEquals(listOf(55.0, 9.0, 60.0), listOf(stats.averageWeight, stats.averageReps, stats.personalRecordWeight))
        assertEquals(listOf(10, 2, 1, 8), listOf(stats.personalRecordReps, stats.setCount, stats.workoutCount, stats.lastReps))
        repository.deleteSet(workout.id, repository.getDetail(workout.id)!!.sets.last().id)
        val left = repository.snapshot.value.machineStats.getValue(machine.id)
        // Deleting the later set leaves one set and makes the 10-rep set the last. Deleting the
        // workout removes its sets from the stats, but the machine keeps an entry with a count of
        // 0.
        assertEquals(listOf(1, 10), listOf(left.setCount, left.lastReps))
        repository.deleteWorkout(workout.id)
        assertEquals(0, repository.snapshot.value.machineStats.getValue(machine.id).setCount)
    }

    @Test
    fun changesStayDirtyUntilMarkedClean() = runBlocking {
        val workout = repository.startWorkout("Legs")
        repository.saveMachine(null, "Row")
        repository.deleteWorkout(workout.id)
        val database = WorkoutDatabase(app)
        val dirty = database.dirtyBundle()
        // The deleted workout still appears in the dirty bundle, flagged as deleted. markClean
        // with that same bundle then empties the dirty bundle.
        assertTrue(dirty.workouts.single().deleted)
        assertEquals("Row", dirty.machines.single().name)
        database.markClean(dirty)
        assertTrue(database.dirtyBundle().let { it.workouts.isEmpty() && it.machines.isEmpty() })
    }

    @Test
    fun deletedWorkoutLeavesTheSnapshot() = runBlocking {
        val workout = repository.startWorkout("Legs")
        assertNotNull(repository.snapshot.value.workouts.singleOrNull())
        // deleteWorkout returns how many workouts it removed: 1 the first time, and 0 for an id
        // that is already gone.
        assertEquals(1, repository.deleteWorkout(workout.id))
        assertEquals(0, repository.deleteWorkout(workout.id))
        assertTrue(repository.snapshot.value.workouts.isEmpty())
        assertNull(repository.getDetail(workout.id))
    }
}
