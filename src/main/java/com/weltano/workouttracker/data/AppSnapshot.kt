package com.weltano.workouttracker.data

/**
 * Machines leave out deleted ones, while machineNamesById keeps them so that old sets still show a
 * name. Stats are keyed by machine id.
 */
data class AppSnapshot(
    val workouts: List<Workout> = emptyList(),
    val machines: List<Machine> = emptyList(),
    val machineNamesById: Map<String, String> = emptyMap(),
    val machineStats: Map<String, MachineStats> = emptyMap(),
)
