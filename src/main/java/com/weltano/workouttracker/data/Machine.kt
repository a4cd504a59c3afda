package com.weltano.workouttracker.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The description goes over the wire under the "notes" key.
 */
@Entity(tableName = "machines")
data class Machine(
    @PrimaryKey val id: String,
    val name: String,
    val description: String = "",
    val lastUsedAt: Long = 0L,
    val updatedAt: Long,
    val deleted: Boolean = false,
    val dirty: Boolean = true
)
