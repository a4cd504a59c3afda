package com.weltano.workouttracker.data

/**
 * Sets are in position order; deleted sets and photos are left out.
 */
data class WorkoutDetail(
    val workout: Workout,
    val sets: List<WorkoutSet>,
    val photos: List<WorkoutPhoto>,
)
