package com.weltano.workouttracker.ui

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.weltano.workouttracker.data.Workout
import com.weltano.workouttracker.data.WorkoutDetail
import com.weltano.workouttracker.data.WorkoutPhoto
import com.weltano.workouttracker.data.WorkoutRepository
import com.weltano.workouttracker.data.WorkoutSet
import com.weltano.workouttracker.service.WorkoutTimerService

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Each action runs in viewModelScope, so unfinished work is cancelled when the ViewModel is
 * cleared. Steps run in order, and a throw skips the steps after it.
 */
class WorkoutViewModel(
    app: Application,
    private val repository: WorkoutRepository,
) : AndroidViewModel(app) {
    val workouts = repository.observeWorkouts()
    val machines = repository.observeMachines()
    val activeWorkout = repository.observeActiveWorkout()
    val calendarWorkouts = repository.observeCalendar()

    private val _status = MutableStateFlow("Ready")
    val status = _status.asStateFlow()

    /**
     * Stays null until reloadDetail fills it; deleteWorkout sets it back to null.
     */
    private val _detail = MutableStateFlow<WorkoutDetail?>(null)
    val detail = _detail.asStateFlow()

    // ---- Workout lifecycle ----

    fun finishWorkout(id: String) {
        viewModelScope.launch {
            runCatching(_status) {
                // The finish is stored before the timer stops, so a failed write leaves the timer
                // running.
                repository.finishWorkout(id)
                WorkoutTimerService.stop(getApplication<Application>())
                reloadDetail(id)
            }
        }
    }

    fun resumeWorkout(workout: Workout) {
        viewModelScope.launch {
            runCatching(_status) {
                // The resume is stored first so the getDetail reread below sees the resumed state.
                repository.resumeWorkout(workout.id)
                // Restart the timer with the stored state, falling back to the passed workout
                val refreshed = repository.getDetail(workout.id)?.workout ?: workout
                WorkoutTimerService.start(
                    getApplication<Application>(),
                    refreshed.id,
                    refreshed.title,
                    refreshed.startedAt,
                )
                reloadDetail(workout.id)
            }
        }
    }

    fun deleteWorkout(id: String) {
        viewModelScope.launch {
            runCatching(_status) {
                repository.deleteWorkout(id)
                WorkoutTimerService.stop(getApplication<Application>())
                // Cleared rather than reloaded because the workout no longer exists.
                _detail.value = null
            }
        }
    }

    fun deleteSet(set: WorkoutSet) {
        viewModelScope.launch {
            runCatching(_status) {
                repository.deleteSet(set.workoutId, set.id)
                // Reloads the workout that owned the set, taken from the set itself.
                reloadDetail(set.workoutId)
            }
        }
    }

    // ---- Photos ----

    fun deletePhoto(photo: WorkoutPhoto) {
        viewModelScope.launch {
            runCatching(_status) {
                repository.deletePhoto(photo)
                reloadDetail(photo.workoutId)
            }
        }
    }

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

    fun deleteMachine(id: String) {
        viewModelScope.launch {
            runCatching(_status) {
                // No detail reload here; machines are read from the observed flow.
                repository.deleteMachine(id)
            }
        }
    }
}
