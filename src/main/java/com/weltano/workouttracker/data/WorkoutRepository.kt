/*
 * Every data change goes through the private mutate helper. It takes a mutex, runs the database
 * work on the IO dispatcher, rebuilds an in-memory AppSnapshot and queues a one-time WorkManager
 * sync. The observe functions map that snapshot instead of querying the database. sync pushes
 * dirty records through SyncClient, marks them clean, applies the server bundle and stores the
 * cursor, all under the same mutex, so it never interleaves with a local edit. Background syncs
 * are unique WorkManager jobs that need a connected network.
 */
package com.weltano.workouttracker.data

import android.content.Context
import android.net.Uri
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class WorkoutRepository(private val context: Context) {
    private val database = WorkoutDatabase(context)
    val preferences = AppPreferences(context)
    val photoStore = PhotoStore(context)

    /**
     * Guards every write, snapshot rebuild and sync. Mutex is not reentrant, so code already
     * holding it must call refreshUnlocked, not refresh.
     */
    private val mutex = Mutex()
    /**
     * Holds an empty AppSnapshot until refresh or a mutation fills it, so collectors see those
     * defaults first.
     */
    private val _snapshot = MutableStateFlow(AppSnapshot())
    val snapshot: StateFlow<AppSnapshot> = _snapshot.asStateFlow()

    /**
     * Only sync changes this status.
     */
    private val _syncStatus = MutableStateFlow<SyncStatus>(SyncStatus.Idle)
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()

    fun observeWorkouts(): Flow<List<Workout>> = snapshot.map { it.workouts }

    fun observeMachines(): Flow<List<Machine>> = snapshot.map { it.machines }

    /**
     * startWorkout and resumeWorkout refuse to create a second active workout, so firstOrNull
     * picks among at most the ones saveWorkout could have reopened.
     */
    fun observeActiveWorkout(): Flow<Workout?> = snapshot.map { state -> state.workouts.firstOrNull { it.isActive } }

    /** The workouts grouped by the local day they started, newest day first. */
    fun observeCalendar(): Flow<Map<LocalDate, List<Workout>>> = snapshot.map { state ->
        state.workouts.groupBy { Instant.ofEpochMilli(it.startedAt).atZone(ZoneId.systemDefault()).toLocalDate() }
    }

    /**
     * This is the public entry point that takes the lock; calling it from inside mutate or sync
     * would suspend forever on the held mutex.
     */
    suspend fun refresh() {
        mutex.withLock { refreshUnlocked() }
    }

    /**
     * Reads straight from the database without the lock and without touching the snapshot,
     * returning whatever getDetail gives, null included.
     */
    suspend fun getDetail(id: String): WorkoutDetail? = withContext(Dispatchers.IO) {
        database.getDetail(id)
    }

    /**
     * When a workout is already active it is returned unchanged and nothing is written, though
     * mutate still refreshes and queues a sync.
     */
    suspend fun startWorkout(title: String): Workout = mutate {
        val existing = database.getWorkouts().firstOrNull { it.isActive }
        if (existing != null) return@mutate existing
        val now = System.currentTimeMillis()
        // A blank title falls back to "Workout"; for example "  " trims to "" and becomes
        // "Workout".
        Workout(
            id = UUID.randomUUID().toString(),
            title = title.trim().ifBlank { "Workout" },
            startedAt = now,
            updatedAt = now,
        ).also { database.upsertWorkout(it) }
    }

    suspend fun saveWorkout(workout: Workout) {
        mutate {
            // Overwrites any updatedAt on the passed workout and sets dirty so the next
            // dirtyBundle includes it.
            val updated = workout.copy(updatedAt = System.currentTimeMillis(), dirty = true)
            database.upsertWorkout(updated)
        }
    }

    suspend fun finishWorkout(id: String) {
        mutate {
            // An unknown id returns quietly, yet the snapshot is still rebuilt and a sync queued.
            val workout = database.getWorkout(id) ?: return@mutate
            val now = System.currentTimeMillis()
            database.upsertWorkout(workout.copy(endedAt = now, updatedAt = now, dirty = true))
        }
    }

    suspend fun resumeWorkout(id: String) {
        mutate {
            // Excluding the target id lets a workout that is already active be resumed without
            // tripping the check.
            val active = database.getWorkouts().firstOrNull { it.isActive && it.id != id }
            // The IllegalArgumentException leaves withLock, which releases the mutex, and reaches
            // the caller without refreshing or queuing a sync.
            require(active == null) { "Finish ${active?.title} before resuming another workout" }
            val workout = database.getWorkout(id) ?: return@mutate
            val now = System.currentTimeMillis()
            database.upsertWorkout(workout.copy(endedAt = null, updatedAt = now, dirty = true))
        }
    }

    suspend fun deleteWorkout(id: String): Int = mutate {
        database.markWorkoutDeleted(id, System.currentTimeMillis())
    }

    suspend fun saveMachine(id: String?, name: String, description: String = ""): Machine = mutate {
        val now = System.currentTimeMillis()
        // An id that matches no stored machine, deleted ones included, still gets a fresh random
        // id.
        val existing = id?.let { requestedId ->
            database.getMachines(includeDeleted = true).firstOrNull { it.id == requestedId }
        }
        // lastUsedAt carries over from the stored record or starts at 0; deleted and dirty are not
        // passed, so they take the constructor defaults even when re-saving a deleted machine.
        val machine = Machine(
            id = existing?.id ?: UUID.randomUUID().toString(),
            name = name.trim(),
            description = description.trim(),
            lastUsedAt = existing?.lastUsedAt ?: 0L,
            updatedAt = now,
        )
        // The check runs after trimming, so "  " is rejected, and it throws before upsertMachine,
        // so nothing is written.
        require(machine.name.isNotBlank()) { "Machine name is required" }
        database.upsertMachine(machine)
        machine
    }

    suspend fun deleteMachine(id: String) {
        mutate {
            // The delete is soft, so the record stays for sync; refreshUnlocked hides it from
            // machines but keeps its name in machineNamesById.
            val machine = database.getMachines(includeDeleted = true).firstOrNull { it.id == id } ?: return@mutate
            database.upsertMachine(machine.copy(deleted = true, updatedAt = System.currentTimeMillis(), dirty = true))
        }
    }

    suspend fun saveSet(
        id: String?,
        workoutId: String,
        machineId: String,
        reps: Int,
        weight: Double,
        notes: String,
    ) {
        mutate {
            val now = System.currentTimeMillis()
            // Deleted sets are included so their positions count and are never reused.
            val existing = database.getSets(workoutId, includeDeleted = true)
            // An id not found among this workout's sets gets a new random id.
            val current = id?.let { requestedId -> existing.firstOrNull { it.id == requestedId } }
            // Reps and weight below zero are clamped to 0. A new set takes the highest position
            // plus one: with positions 0, 1 and 4 it gets 5, and with no sets it gets -1 + 1 = 0.
            val set = WorkoutSet(
                id = current?.id ?: UUID.randomUUID().toString(),
                workoutId = workoutId,
                machineId = machineId,
                reps = reps.coerceAtLeast(0),
                weight = weight.coerceAtLeast(0.0),
                notes = notes.trim(),
                // New sets are appended after the highest existing position.
                position = current?.position ?: ((existing.maxOfOrNull { it.position } ?: -1) + 1),
                updatedAt = now,
            )
            database.upsertSet(set)
            // Marking the machine dirty makes the usage time sync too; a machineId with no stored
            // machine is silently skipped.
            database.getMachines(includeDeleted = true).firstOrNull { it.id == machineId }?.let { machine ->
                database.upsertMachine(machine.copy(lastUsedAt = now, updatedAt = now, dirty = true))
            }
        }
    }

    suspend fun deleteSet(workoutId: String, id: String) {
        mutate {
            // The lookup is scoped to workoutId, so a set id from another workout is ignored.
            val set = database.getSets(workoutId, includeDeleted = true).firstOrNull { it.id == id } ?: return@mutate
            database.upsertSet(set.copy(deleted = true, updatedAt = System.currentTimeMillis(), dirty = true))
        }
    }

    suspend fun addPhoto(workoutId: String, path: String, mimeType: String = "image/jpeg") {
        mutate {
            val now = System.currentTimeMillis()
            database.upsertPhoto(
                WorkoutPhoto(
                    id = UUID.randomUUID().toString(),
                    workoutId = workoutId,
                    localPath = path,
                    mimeType = mimeType,
                    updatedAt = now,
                ),
            )
        }
    }

    suspend fun importPhoto(workoutId: String, uri: Uri, mimeType: String?) {
        // The file import runs outside the mutex; only the returned path and MIME type pair enters
        // mutate through addPhoto.
        val imported = withContext(Dispatchers.IO) { photoStore.import(uri, mimeType) }
        addPhoto(workoutId, imported.first, imported.second)
    }

    suspend fun updatePhoto(photo: WorkoutPhoto, caption: String) {
        mutate {
            database.upsertPhoto(
                photo.copy(
                    caption = caption.trim(),
                    updatedAt = System.currentTimeMillis(),
                    dirty = true,
                ),
            )
        }
    }

    suspend fun deletePhoto(photo: WorkoutPhoto) {
        mutate {
            val updated = photo.copy(deleted = true, updatedAt = System.currentTimeMillis(), dirty = true)
            database.upsertPhoto(updated)
            // The record is soft-deleted first, then the local file is removed, both while the
            // lock is held.
            photoStore.delete(photo.localPath)
        }
    }

    /** Pushes dirty local records, applies the server's changes and records the new cursor. */
    suspend fun sync(): Result<Unit> = mutex.withLock {
        // A blank token fails before Syncing is published; returning from the withLock lambda
        // still releases the mutex.
        if (preferences.apiToken.isBlank()) {
            val message = "Add your server token in Settings before syncing"
            _syncStatus.value = SyncStatus.Error(message)
            return Result.failure(IllegalStateException(message))
        }
        _syncStatus.value = SyncStatus.Syncing
        try {
            // The mutex is held for the whole run, so no local edit can land between reading this
            // bundle and markClean.
            val outbound = withContext(Dispatchers.IO) { database.dirtyBundle() }
            val response = withContext(Dispatchers.IO) {
                SyncClient(preferences, photoStore).sync(outbound)
            }
            withContext(Dispatchers.IO) {
                // Only the records that were sent are marked clean, and this happens before the
                // remote bundle is applied.
                database.markClean(outbound)
                database.applyRemote(response.bundle)
            }
            // The cursor and last sync time are saved only after both database steps succeed; any
            // exception keeps the old cursor.
            preferences.syncCursor = response.cursor
            preferences.lastSyncAt = System.currentTimeMillis()
            // Uses refreshUnlocked because this call already holds the mutex.
            refreshUnlocked()
            _syncStatus.value = SyncStatus.Success(preferences.lastSyncAt)
            Result.success(Unit)
        } catch (error: Exception) {
            // Every Exception is turned into an Error status and a failed Result rather than
            // rethrown, using "Sync failed" when it has no message.
            _syncStatus.value = SyncStatus.Error(error.message ?: "Sync failed")
            Result.failure(error)
        }
    }

    fun scheduleBackgroundSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // KEEP leaves an already scheduled job of this name in place, so repeated calls do not
        // restart the six-hour period.
        val request = PeriodicWorkRequestBuilder<SyncWorker>(6, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "duncfit-periodic-sync",
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    fun requestSync() {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // REPLACE lets each mutation's request replace a pending one, so a burst of edits
        // collapses into one queued run.
        WorkManager.getInstance(context).enqueueUniqueWork("duncfit-sync", ExistingWorkPolicy.REPLACE, request)
    }

    /** Rebuilds the published snapshot; callers must already hold [mutex]. */
    private suspend fun refreshUnlocked() {
        withContext(Dispatchers.IO) {
            // Machines are read once with deleted ones included: the visible list drops them,
            // while the name map keeps every id.
            val allMachines = database.getMachines(includeDeleted = true)
            _snapshot.value = AppSnapshot(
                workouts = database.getWorkouts(),
                machines = allMachines.filter { !it.deleted },
                machineNamesById = allMachines.associate { it.id to it.name },
                machineStats = database.getMachineStats(),
            )
        }
    }

    /** Runs a database change under the lock, then refreshes the snapshot and queues a sync. */
    private suspend fun <T> mutate(block: suspend () -> T): T {
        return mutex.withLock {
            // If block throws, the exception propagates after the lock is released, and neither
            // the refresh nor the sync request runs.
            val result = withContext(Dispatchers.IO) { block() }
            refreshUnlocked()
            // Called inside the lock, but it only enqueues work and does not wait for the sync.
            requestSync()
            result
        }
    }
}
