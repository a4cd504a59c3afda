/*
 * Immutable per-machine summary of logged sets, built by MachineStatsAccumulator.toStats; averages
 * are 0.0 when there are no sets.
 */
package com.weltano.workouttracker.data

data class MachineStats(
    val machineId: String,
    val setCount: Int,
    val workoutCount: Int,
    val personalRecordWeight: Double,
    val personalRecordReps: Int,
    val averageWeight: Double,
    val averageReps: Double,
    val lastWeight: Double,
    val lastReps: Int,
    val lastPerformedAt: Long,
)
