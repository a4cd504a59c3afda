package com.weltano.workouttracker.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.weltano.workouttracker.data.SyncStatus
import java.text.DateFormat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date

/** The tabs, or the open workout in their place; the message and the status line above both. */
@Composable
fun MainScreen(viewModel: WorkoutViewModel) {
    val detail by viewModel.detail.collectAsState()
    val message by viewModel.message.collectAsState()
    val status by viewModel.status.collectAsState()
    var tab by rememberSaveable { mutableStateOf(MainTab.Workouts) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column {
            message?.let { text ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(text, Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
                    TextButton(onClick = viewModel::clearMessage) { Text("Dismiss") }
                }
            }
            Text(status, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
            val open = detail
            if (open != null) {
                BackHandler(onBack = viewModel::closeWorkout)
                WorkoutDetailScreen(viewModel, open)
            } else {
                TabRow(selectedTabIndex = tab.ordinal) {
                    MainTab.entries.forEach { entry ->
                        Tab(selected = entry == tab, onClick = { tab = entry }, text = { Text(entry.name) })
                    }
                }
                when (tab) {
                    MainTab.Workouts -> WorkoutsTab(viewModel)
                    MainTab.Machines -> MachinesTab(viewModel)
                    MainTab.Settings -> SettingsTab(viewModel)
                }
            }
        }
    }
}

@Composable
internal fun ScrollingColumn(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    content = content,
)

internal fun formatTime(at: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(at))

/** Whole numbers without a decimal point, others with one digit. */
internal fun Double.label(): String = if (this % 1.0 == 0.0) toLong().toString() else "%.1f".format(this)

@Composable
private fun WorkoutsTab(viewModel: WorkoutViewModel) {
    val active by viewModel.activeWorkout.collectAsState(initial = null)
    val calendar by viewModel.calendarWorkouts.collectAsState(initial = emptyMap())
    var title by rememberSaveable { mutableStateOf("") }
    ScrollingColumn {
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Workout title") }, singleLine = true)
        Button(onClick = { viewModel.startWorkout(title); title = "" }) { Text("Start workout") }
        calendar.forEach { (day, workouts) ->
            Text(day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)), style = MaterialTheme.typography.titleSmall)
            workouts.forEach { workout ->
                Card(Modifier.fillMaxWidth().clickable { viewModel.openWorkout(workout.id) }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(workout.title, style = MaterialTheme.typography.titleMedium)
                        Text(
                            if (workout.id == active?.id) "In progress since ${formatTime(workout.startedAt)}"
                            else "${formatTime(workout.startedAt)} to ${workout.endedAt?.let(::formatTime).orEmpty()}",
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun MachinesTab(viewModel: WorkoutViewModel) {
    val machines by viewModel.machines.collectAsState(initial = emptyList())
    val snapshot by viewModel.snapshot.collectAsState()
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    var name by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    val clearForm = {
        editingId = null
        name = ""
        description = ""
    }
    ScrollingColumn {
        Text(if (editingId == null) "New machine" else "Edit machine", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Machine name") }, singleLine = true)
        OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { viewModel.saveMachine(editingId, name, description) { clearForm() } }) { Text("Save machine") }
            if (editingId != null) TextButton(onClick = clearForm) { Text("Cancel") }
        }
        machines.forEach { machine ->
            Card(Modifier.fillMaxWidth().clickable { editingId = machine.id; name = machine.name; description = machine.description }) {
                Column(Modifier.padding(12.dp)) {
                    Text(machine.name, style = MaterialTheme.typography.titleMedium)
                    if (machine.description.isNotBlank()) Text(machine.description)
                    snapshot.machineStats[machine.id]?.let { stats ->
                        Text("${stats.setCount} sets in ${stats.workoutCount} workouts")
                        Text("Records: ${stats.personalRecordWeight.label()} weight, ${stats.personalRecordReps} reps")
                        Text("Averages: ${stats.averageWeight.label()} weight, ${stats.averageReps.label()} reps")
                        if (stats.setCount > 0) {
                            Text("Last set: ${stats.lastReps} x ${stats.lastWeight.label()} on ${formatTime(stats.lastPerformedAt)}")
                        }
                    }
                    TextButton(onClick = { viewModel.deleteMachine(machine.id) }) { Text("Delete machine") }
                }
            }
        }
    }
}

@Composable
private fun SettingsTab(viewModel: WorkoutViewModel) {
    val syncStatus by viewModel.syncStatus.collectAsState()
    var url by rememberSaveable { mutableStateOf(viewModel.serverUrl) }
    var token by rememberSaveable { mutableStateOf(viewModel.apiToken) }
    ScrollingColumn {
        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Server URL") }, singleLine = true)
        OutlinedTextField(
            token, { token = it }, Modifier.fillMaxWidth(), label = { Text("API token") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { viewModel.saveSettings(url, token) }) { Text("Save") }
            OutlinedButton(onClick = { viewModel.sync() }) { Text("Sync now") }
        }
        Text(
            when (val state = syncStatus) {
                SyncStatus.Idle -> "Not synced in this session"
                SyncStatus.Syncing -> "Syncing"
                is SyncStatus.Success -> "Synced at ${formatTime(state.at)}"
                is SyncStatus.Error -> "Sync failed: ${state.message}"
            },
        )
        Text("Last sync: " + viewModel.lastSyncAt.let { if (it == 0L) "never" else formatTime(it) })
    }
}
