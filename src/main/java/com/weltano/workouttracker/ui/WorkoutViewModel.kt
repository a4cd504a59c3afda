/*
 * Exposes workout, machine, photo and sync operations to the UI by launching coroutines in
 * viewModelScope that call WorkoutRepository and then refresh local state. The open workout lives
 * in the detail flow. The parameterless actions read the workout id from it and do nothing when no
 * workout is open, while the overloads that take an id or an object work without it. After most
 * writes the detail is reloaded from the repository, so the screen shows stored data. Failures are
 * caught and written to either the message flow or the status flow, depending on which helper
 * wraps the action, and resume, finish and delete can also start or stop WorkoutTimerService.
 */
package com.weltano.workouttracker.ui

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.weltano.workouttracker.WorkoutApplication
import com.weltano.workouttracker.data.AppSnapshot
import com.weltano.workouttracker.data.Machine
import com.weltano.workouttracker.data.PendingPhoto
import com.weltano.workouttracker.data.SyncStatus
import com.weltano.workouttracker.data.Workout
import com.weltano.workouttracker.data.WorkoutDetail
import com.weltano.workouttracker.data.WorkoutPhoto
import com.weltano.workouttracker.data.WorkoutRepository
import com.weltano.workouttracker.data.WorkoutSet
import com.weltano.workouttracker.service.WorkoutTimerService

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WorkoutViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the process Application to be WorkoutApplication; any other Application
     * type throws ClassCastException when this view model is created.
     */
    internal val repository: WorkoutRepository = (application as WorkoutApplication).repository

    val snapshot: StateFlow<AppSnapshot> = repository.snapshot
    val syncStatus: StateFlow<SyncStatus> = repository.syncStatus
    /**
     * These getters read the preferences on every access, so values stored by saveSettings show up
     * on the next read without a separate flow.
     */
    val serverUrl: String get() = repository.preferences.serverUrl
    val apiToken: String get() = repository.preferences.apiToken
    val lastSyncAt: Long get() = repository.preferences.lastSyncAt

    val workouts = repository.observeWorkouts()
    val machines = repository.observeMachines()
    val activeWorkout = repository.observeActiveWorkout()
    val calendarWorkouts = repository.observeCalendar()

    /**
     * Holds the latest error from actions wrapped in runCatching(_status); it starts as "Ready",
     * is only overwritten on failure and is never reset here.
     */
    private val _status = MutableStateFlow("Ready")
    val status = _status.asStateFlow()

    /**
     * Null means no workout is open; closeWorkout, both deletes and a reload whose lookup returns
     * null all set it back to null.
     */
    private val _detail = MutableStateFlow<WorkoutDetail?>(null)
    val detail = _detail.asStateFlow()

    /**
     * Receives errors from runAction and the confirmation from saveSettings, and keeps them until
     * clearMessage sets it back to null.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    init {
        // This refresh runs once per view model instance and is not wrapped in runAction, so a
        // failure here is not turned into a message.
        viewModelScope.launch { repository.refresh() }
    }

    /**
     * Returning the Job lets a caller join or cancel the launched work.
     */
    fun startWorkout(title: String): Job = viewModelScope.launch {
        runAction { startWorkoutAndOpen(title) }
    }

    fun openWorkout(id: String) {
        viewModelScope.launch { _detail.value = repository.getDetail(id) }
    }

    fun closeWorkout() { _detail.value = null }

    fun saveWorkout(title: String, notes: String): Job = viewModelScope.launch {
        // Reading the workout before runAction means a save with nothing open is skipped silently
        // rather than reported.
        val workout = _detail.value?.workout ?: return@launch
        runAction {
            saveWorkoutAndReload(workout, title, notes)
        }
    }

    fun finishWorkout(): Job = viewModelScope.launch {
        val id = _detail.value?.workout?.id ?: return@launch
        runAction {
            repository.finishWorkout(id)
            reloadDetail(id)
        }
    }

    fun resumeWorkout(): Job = viewModelScope.launch {
        val workout = _detail.value?.workout ?: return@launch
        runAction {
            resumeAndRestartTimer(workout)
        }
    }

    fun deleteWorkout(): Job = viewModelScope.launch {
        val id = _detail.value?.workout?.id ?: return@launch
        runAction {
            repository.deleteWorkout(id)
            _detail.value = null
        }
    }

    // ---- Workout lifecycle ----

    fun finishWorkout(id: String) {
        viewModelScope.launch {
            runCatching(_status) {
                // If finishWorkout throws, the timer stop and the reload are skipped and the error
                // goes to the status line.
                repository.finishWorkout(id)
                WorkoutTimerService.stop(getApplication<Application>())
                reloadDetail(id)
            }
        }
    }

    fun resumeWorkout(workout: Workout) {
        viewModelScope.launch {
            runCatching(_status) {
                resumeAndRestartTimer(workout)
            }
        }
    }

    private suspend fun resumeAndRestartTimer(workout: Workout) {
        repository.resumeWorkout(workout.id)
        // Restart the timer with the stored state, falling back to the passed workout
        val refreshed = repository.getDetail(workout.id)?.workout ?: workout
        // The timer starts only after resumeWorkout has returned, so a failed resume never starts
        // it; the reload comes last so the detail shows the resumed workout.
        WorkoutTimerService.start(
            getApplication<Application>(),
            refreshed.id,
            refreshed.title,
            refreshed.startedAt,
        )
        reloadDetail(workout.id)
    }

    fun deleteWorkout(id: String) {
        viewModelScope.launch {
            runCatching(_status) {
                // Only the active workout's timer runs, so deleting a finished one leaves it alone.
                val active = snapshot.value.workouts.any { it.id == id && it.isActive }
                repository.deleteWorkout(id)
                if (active) WorkoutTimerService.stop(getApplication<Application>())
                _detail.value = null
            }
        }
    }

    fun saveSet(
        existing: WorkoutSet?,
        machineId: String?,
        newMachineName: String,
        machineDescription: String,
        reps: Int,
        weight: Double,
        notes: String,
    ): Job = viewModelScope.launch {
        // Sets are saved only into the workout that is currently open in detail.
        val workoutId = _detail.value?.workout?.id ?: return@launch
        runAction {
            // Without a chosen machine, a new one is created from the given name and description.
            // A null existing set means a new set is added; otherwise that set is updated in
            // place.
            saveSetAndReload(
                machineId,
                workoutId,
                newMachineName,
                machineDescription,
                existing,
                reps,
                weight,
                notes,
            )
        }
    }

    fun deleteSet(set: WorkoutSet) {
        viewModelScope.launch {
            runCatching(_status) {
                // The set's own workoutId chooses both the workout to delete from and the detail
                // to reload, so the detail switches to that workout even if another one was open.
                repository.deleteSet(set.workoutId, set.id)
                reloadDetail(set.workoutId)
            }
        }
    }

    // ---- Photos ----

    fun createCameraPhoto(): PendingPhoto = repository.photoStore.createCameraPhoto()

    fun commitCameraPhoto(path: String): Job = viewModelScope.launch {
        val id = _detail.value?.workout?.id ?: return@launch
        runAction {
            repository.addPhoto(id, path)
            reloadDetail(id)
        }
    }

    fun importPhoto(uri: Uri, mimeType: String?): Job = viewModelScope.launch {
        val id = _detail.value?.workout?.id ?: return@launch
        runAction {
            repository.importPhoto(id, uri, mimeType)
            reloadDetail(id)
        }
    }

    /**
     * No open workout is needed here, because the photo itself is passed in.
     */
    fun updatePhoto(photo: WorkoutPhoto, caption: String): Job = viewModelScope.launch {
        runAction {
            updatePhotoAndReload(photo, caption)
        }
    }

    fun deletePhoto(photo: WorkoutPhoto) {
        viewModelScope.launch {
            runCatching(_status) {
                repository.deletePhoto(photo)
                reloadDetail(photo.workoutId)
            }
        }
    }

    /**
     * This overload takes the workout id explicitly and reports failures on the status line
     * instead of the message.
     */
    fun commitCameraPhoto(workoutId: String, path: String) {
        viewModelScope.launch {
            runCatching(_status) {
                repository.addPhoto(workoutId, path)
                reloadDetail(workoutId)
            }
        }
    }

    fun importPhoto(workoutId: String, uri: Uri, mimeType: String?) {
        viewModelScope.launch {
            runCatching(_status) {
                repository.importPhoto(workoutId, uri, mimeType)
                reloadDetail(workoutId)
            }
        }
    }

    // ---- Machines ----

    fun saveMachine(
        id: String?,
        name: String,
        description: String = "",
        after: ((Machine) -> Unit)? = null,
    ) {
        viewModelScope.launch {
            runAction {
                // Called only when the save succeeded, with the machine the repository returned.
                saveMachineAndNotify(id, name, description, after)
            }
        }
    }

    fun deleteMachine(id: String) {
        viewModelScope.launch {
            runCatching(_status) {
                // Nothing is reloaded afterwards; only a failure is recorded, on the status line.
                repository.deleteMachine(id)
            }
        }
    }

    // ---- Sync ----

    fun saveSettings(serverUrl: String, token: String) {
        // Both values are stored before sync() is launched, and the confirmation is set right
        // away, before the sync has run.
        repository.preferences.serverUrl = serverUrl
        repository.preferences.apiToken = token
        _message.value = "Sync settings saved"
        sync()
    }

    /**
     * The sync is not wrapped in runAction, so an exception it throws is not written to the
     * message.
     */
    fun sync(): Job = viewModelScope.launch { repository.sync() }

    fun clearMessage() { _message.value = null }

    internal suspend fun reloadDetail(id: String) {
        // Whatever getDetail returns replaces the open detail, so a null result, for example after
        // the workout was deleted elsewhere, closes it.
        _detail.value = repository.getDetail(id)
    }

    // Runs a repository action and reports any failure as a message.
    private suspend fun runAction(action: suspend () -> Unit) = runCatching(_message, action)

    // Runs a repository action and reports any failure on the given line, the message or the status.
    private suspend fun runCatching(status: MutableStateFlow<in String>, action: suspend () -> Unit) {
        // The in-projection lets callers pass both the MutableStateFlow<String> status and the
        // MutableStateFlow<String?> message. The action stops at its first throwing step; for
        // example, a failing deleteSet skips the reload that follows it.
        try {
            action()
        } catch (e: Exception) {
            // An exception without a message still leaves readable text in the target flow.
            status.value = e.message ?: "Something went wrong"
        }
    }
}
