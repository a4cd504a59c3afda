/*
 * Room entity for one row of the sets table, tied to a workout and a machine by id, ordered by
 * position, with soft-delete and dirty flags.
 */
package com.weltano.workouttracker.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index serves lookups of a workout's sets by position.
 */
@Entity(tableName = "sets", indices = [Index(value = ["workoutId"]), Index(value = ["machineId"]), Index(value = ["workoutId", "position"])])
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
