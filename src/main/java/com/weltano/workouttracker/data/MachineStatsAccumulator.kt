/*
 * Folds one machine's sets into running totals, maxima and distinct workout ids, then snapshots
 * them as MachineStats. The order of add calls matters, because only the first set added fills the
 * last-performed fields.
 */
package com.weltano.workouttracker.data

import kotlin.math.max

internal class MachineStatsAccumulator(private val machineId: String) {
    private var setCount = 0
    /**
     * Holding distinct ids means several sets from one workout raise workoutCount only once.
     */
    private val workoutIds = mutableSetOf<String>()
    private var weightTotal = 0.0
    /**
     * Long keeps the sum of many Int rep counts from overflowing.
     */
    private var repsTotal = 0L
    private var maxWeight = 0.0
    private var maxReps = 0
    private var lastWeight = 0.0
    private var lastReps = 0
    private var lastPerformedAt = 0L

    fun add(workoutId: String, reps: Int, weight: Double, performedAt: Long) {
        // The first set added is treated as the most recent one.
        if (setCount == 0) {
            lastWeight = weight
            lastReps = reps
            lastPerformedAt = performedAt
        }
        setCount++
        workoutIds.add(workoutId)
        weightTotal += weight
        repsTotal += reps
        maxWeight = max(maxWeight, weight)
        maxReps = max(maxReps, reps)
    }

    /**
     * Each average divides a total by setCount, so weights 40 and 50 give 45.0; with no sets it is
     * 0.0.
     */
    fun toStats() = MachineStats(
        machineId = machineId,
        setCount = setCount,
        workoutCount = workoutIds.size,
        personalRecordWeight = maxWeight,
        personalRecordReps = maxReps,
        averageWeight = if (setCount == 0) 0.0 else weightTotal / setCount,
        averageReps = if (setCount == 0) 0.0 else repsTotal.toDouble() / setCount,
        lastWeight = lastWeight,
        lastReps = lastReps,
        lastPerformedAt = lastPerformedAt,
    )
}
