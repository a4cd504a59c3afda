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
import com.weltano.workouttracker.data.WorkoutDetail
import com.weltano.workouttracker.data.WorkoutPhoto
import com.weltano.workouttracker.data.WorkoutRepository
import com.weltano.workouttracker.data.WorkoutSet
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WorkoutViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: WorkoutRepository = (application as WorkoutApplication).repository

    val snapshot: StateFlow<AppSnapshot> = repository.snapshot
    val syncStatus: StateFlow<SyncStatus> = repository.syncStatus
    /**
     * These read preferences on every access, so they reflect saves made after this view model was
     * created.
     */
    val serverUrl: String get() = repository.preferences.serverUrl
    val apiToken: String get() = repository.preferences.apiToken
    val lastSyncAt: Long get() = repository.preferences.lastSyncAt

    private val _detail = MutableStateFlow<WorkoutDetail?>(null)
    val detail = _detail.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    init {
        // Loads data as soon as the view model is created.
        viewModelScope.launch { repository.refresh() }
    }

    fun startWorkout(title: String): Job = viewModelScope.launch {
        runAction { repository.createWorkout(title) }
    }

    fun openWorkout(id: String) {
        viewModelScope.launch { _detail.value = repository.getDetail(id) }
    }

    fun closeWorkout() { _detail.value = null }

    fun saveWorkout(title: String, notes: String): Job = viewModelScope.launch {
        // With no workout open this does nothing and posts no message. The workout is read before
        // the action runs.
        val workout = _detail.value?.workout ?: return@launch
        runAction {
            repository.updateWorkout(workout, title, notes)
            reloadDetail(workout.id)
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
            // Keeps the stored title and notes and passes completedAt = null to clear the
            // workout's completion.
            repository.updateWorkout(workout, workout.title, workout.notes, completedAt = null)
            reloadDetail(workout.id)
        }
    }

    fun deleteWorkout(): Job = viewModelScope.launch {
        val id = _detail.value?.workout?.id ?: return@launch
        runAction {
            repository.deleteWorkout(id)
            // The detail is cleared only after the delete succeeds, so on failure the workout
            // stays open.
            _detail.value = null
        }
    }

    fun saveMachine(
        id: String?,
        name: String,
        description: String = "",
        after: ((Machine) -> Unit)? = null,
    ) {
        viewModelScope.launch {
            runAction {
                val machine = if (id == null) repository.createMachine(
                    name,
                    description,
                ) else repository.updateMachine(
                    id,
                    name,
                    description,
                )
                // Called only when the create or update succeeded, with the machine the repository
                // returned.
                after?.invoke(machine)
            }
        }
    }

    fun deleteMachine(id: String): Job = viewModelScope.launch {
        runAction { repository.deleteMachine(id) }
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
        val workoutId = _detail.value?.workout?.id ?: return@launch
        runAction {
            // Without a chosen machine, a new one is created from the given name and description.
            val resolvedMachineId = machineId
                ?: repository.createMachine(newMachineName, machineDescription).id
            // A null existing set means a new set is added; otherwise that set is updated in
            // place.
            if (existing == null) {
                repository.addSet(
                    workoutId,
                    resolvedMachineId,
                    reps,
                    weight,
                    notes,
                )
            }
            else {
                repository.updateSet(
                    existing,
                    resolvedMachineId,
                    reps,
                    weight,
                    notes,
                )
            }
            reloadDetail(workoutId)
        }
    }

    fun deleteSet(set: WorkoutSet): Job = viewModelScope.launch {
        runAction {
            repository.deleteSet(set)
            // Reloads using the set's own workout id, not the one currently open.
            reloadDetail(set.workoutId)
        }
    }

    fun createCameraPhoto(): PendingPhoto = repository.photoStore.createCameraPhoto()

    fun commitCameraPhoto(path: String): Job = viewModelScope.launch {
        val id = _detail.value?.workout?.id ?: return@launch
        runAction {
            // Camera photos start with no caption.
            repository.addPhoto(id, path, null)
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

    fun updatePhoto(photo: WorkoutPhoto, caption: String): Job = viewModelScope.launch {
        runAction {
            repository.updatePhotoCaption(photo, caption)
            reloadDetail(photo.workoutId)
        }
    }

    fun deletePhoto(photo: WorkoutPhoto): Job = viewModelScope.launch {
        runAction {
            repository.deletePhoto(photo)
            reloadDetail(photo.workoutId)
        }
    }

    fun saveSettings(serverUrl: String, token: String) {
        // Both values are stored before sync() runs, so that sync reads the new settings. The
        // confirmation is posted whatever the sync outcome.
        repository.preferences.serverUrl = serverUrl
        repository.preferences.apiToken = token
        _message.value = "Sync settings saved"
        sync()
    }

    fun sync(): Job = viewModelScope.launch { repository.sync() }

    fun clearMessage() { _message.value = null }

    private suspend fun reloadDetail(id: String) {
        _detail.value = repository.getDetail(id)
    }

    // Runs a repository action and reports any failure as a message.
    private suspend fun runAction(action: suspend () -> Unit) {
        try {
            action()
        } catch (e: Exception) {
            _message.value = e.message ?: "Something went wrong"
        }
    }
}
