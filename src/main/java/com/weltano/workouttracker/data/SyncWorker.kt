package com.weltano.workouttracker.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.weltano.workouttracker.WorkoutApplication

/**
 * Runs a sync on the application's one repository; a failed sync is retried with WorkManager's
 * backoff.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as WorkoutApplication).repository
        return if (repository.sync().isSuccess) Result.success() else Result.retry()
    }
}
