/*
 * Saves a machine through the repository, then passes the stored machine to the optional callback.
 */
package com.weltano.workouttracker.ui

import com.weltano.workouttracker.data.Machine

internal suspend fun WorkoutViewModel.saveMachineAndNotify(
    id: String?,
    name: String,
    description: String,
    after: ((Machine) -> Unit)?
) {
    val saved = repository.saveMachine(id, name, description)
    after?.invoke(saved)
}
