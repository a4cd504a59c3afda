package com.weltano.workouttracker.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A workout is open while endedAt is null.
 */
@Entity(tableName = "workouts")
data class Workout(
    @PrimaryKey val id: String,
    val title: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val notes: String = "",
    val updatedAt: Long,
    val deleted: Boolean = false,
    val dirty: Boolean = true
) {
    val isActive: Boolean get() = endedAt == null
}
