/*
 * Pairs a new photo file's absolute path with its shareable content Uri.
 */
package com.weltano.workouttracker.data

import android.net.Uri

data class PendingPhoto(val path: String, val uri: Uri)
