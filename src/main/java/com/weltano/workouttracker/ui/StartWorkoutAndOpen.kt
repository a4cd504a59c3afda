/*
 * Starts a workout, launches the timer service with its id, title and start time, then opens it.
 */
package com.weltano.workouttracker.ui

import com.weltano.workouttracker.service.WorkoutTimerService

internal suspend fun WorkoutViewModel.startWorkoutAndOpen(title: String) {
    val workout = repository.startWorkout(title)
    WorkoutTimerService.start(getApplication(), workout.id, workout.title, workout.startedAt)
    openWorkout(workout.id)
}
