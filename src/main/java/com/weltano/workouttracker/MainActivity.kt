package com.weltano.workouttracker

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.weltano.workouttracker.service.WorkoutTimerService
import com.weltano.workouttracker.ui.MainScreen
import com.weltano.workouttracker.ui.WorkoutViewModel
import com.weltano.workouttracker.ui.theme.DuncFitTheme

class MainActivity : ComponentActivity() {
    private val viewModel: WorkoutViewModel by viewModels()

    // The timer notification shows only once the user allows notifications (Android 13 and later).
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (savedInstanceState == null) openFromTimer(intent)
        setContent { DuncFitTheme { MainScreen(viewModel) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openFromTimer(intent)
    }

    /** The timer notification names the running workout; tapping it opens that workout. */
    private fun openFromTimer(intent: Intent?) {
        intent?.getStringExtra(WorkoutTimerService.EXTRA_WORKOUT_ID)?.let(viewModel::openWorkout)
    }
}
