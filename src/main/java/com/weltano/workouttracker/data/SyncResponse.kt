/*
 * Pairs the server's new cursor with the changes it returned.
 */
package com.weltano.workouttracker.data

data class SyncResponse(
    val cursor: Long,
    val bundle: SyncBundle,
)
