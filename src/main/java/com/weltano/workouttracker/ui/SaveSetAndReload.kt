/*
 * Picks the machine for a set, creating a new one or rewriting a known machine's description, then
 * saves the set and reloads the workout's detail.
 */
package com.weltano.workouttracker.ui

import com.weltano.workouttracker.data.Machine
import com.weltano.workouttracker.data.WorkoutSet

internal suspend fun WorkoutViewModel.saveSetAndReload(
    machineId: String?,
    workoutId: String,
    newMachineName: String,
    machineDescription: String,
    existing: WorkoutSet?,
    reps: Int,
    weight: Double,
    notes: String
) {
    // A null id and an id missing from the current snapshot both give null, so either case creates
    // a new machine.
    val selectedMachine: Machine? = machineId?.let { id -> snapshot.value.machines.firstOrNull { it.id == id } }
    val machineToUseId = if (selectedMachine == null) {
        repository.saveMachine(null, newMachineName, machineDescription).id
    } else {
        // Only rewrite the known machine when its description actually changed
        if (selectedMachine.description != machineDescription.trim()) {
            repository.saveMachine(selectedMachine.id, selectedMachine.name, machineDescription)
        }
        selectedMachine.id
    }
    // A null existing set passes a null id here.
    repository.saveSet(existing?.id, workoutId, machineToUseId, reps, weight, notes)
    reloadDetail(workoutId)
}
