package com.weltano.workouttracker.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The localPath is the image file inside the app's photo folder; it is empty when the server sent
 * no image data.
 */
@Entity(tableName = "photos", indices = [Index(value = ["workoutId"])])
data class WorkoutPhoto(
    @PrimaryKey val id: String,
    val workoutId: String,
    val localPath: String,
    val mimeType: String = "image/jpeg",
    val caption: String = "",
    val updatedAt: Long,
    val deleted: Boolean = false,
    val dirty: Boolean = true
)
