/*
 * Passes a photo and new caption to the repository, then reloads its workout's detail.
 */
package com.weltano.workouttracker.ui

import com.weltano.workouttracker.data.WorkoutPhoto

internal suspend fun WorkoutViewModel.updatePhotoAndReload(photo: WorkoutPhoto, caption: String) {
    repository.updatePhoto(photo, caption)
    reloadDetail(photo.workoutId)
}
