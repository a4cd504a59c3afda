/*
 * Groups the machines, workouts, sets and photos carried by one sync.
 */
package com.weltano.workouttracker.data

data class SyncBundle(
    val machines: List<Machine>,
    val workouts: List<Workout>,
    val sets: List<WorkoutSet>,
    val photos: List<WorkoutPhoto>,
)
