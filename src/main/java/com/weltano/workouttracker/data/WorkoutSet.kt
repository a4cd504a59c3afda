package com.weltano.workouttracker.data

import androidx.room.PrimaryKey

/**
 * The (workoutId, position) index lets SQLite filter by workout and sort by position in one
 * lookup.
 */
@androidx.room.Entity(tableName = "sets",
          indices = arrayOf(androidx.room.Index(value = ["workoutId"]), androidx.room.Index(value = ["machineId"]), androidx.room.Index(value = ["workoutId","position"])))
data class WorkoutSet(
    @PrimaryKey val id: String,
    val workoutId: String,
    val machineId: String,
    val reps: Int,
    val weight: Double,
    val notes: String = "",
    val position: Int,
    val updatedAt: Long,
    val deleted: Boolean = false,
    val dirty: Boolean = true
)
