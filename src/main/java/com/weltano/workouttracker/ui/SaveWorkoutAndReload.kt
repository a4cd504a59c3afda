/*
 * Saves the workout with a trimmed title, using "Workout" when it is blank, then reloads its
 * detail.
 */
package com.weltano.workouttracker.ui

import com.weltano.workouttracker.data.Workout

internal suspend fun WorkoutViewModel.saveWorkoutAndReload(workout: Workout, title: String, notes: String) {
    repository.saveWorkout(workout.copy(title = title.trim().ifBlank { "Workout" }, notes = notes))
    reloadDetail(workout.id)
}
