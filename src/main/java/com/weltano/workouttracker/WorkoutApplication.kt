package com.weltano.workouttracker

import android.app.Application
import androidx.work.Configuration
import com.weltano.workouttracker.data.WorkoutRepository

/**
 * Holds the app's one repository. It provides WorkManager's configuration itself, so that
 * WorkManager starts on first use: no androidx.startup provider is declared.
 */
class WorkoutApplication : Application(), Configuration.Provider {
    val repository by lazy { WorkoutRepository(this) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        repository.scheduleBackgroundSync()
    }
}
