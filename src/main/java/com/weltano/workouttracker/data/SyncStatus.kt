/*
 * Sync progress states: Success carries a time value and Error a message.
 */
package com.weltano.workouttracker.data

sealed interface SyncStatus {
    data object Idle : SyncStatus
    data object Syncing : SyncStatus
    data class Success(val at: Long) : SyncStatus
    data class Error(val message: String) : SyncStatus
}
