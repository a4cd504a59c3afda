/*
 * Every test calls testApp in setUp. Tests that launch MainActivity put FreshViewModelFactory
 * first in rule order. waitUntil is the shared polling loop, which SyncServer also uses to block
 * until its process accepts connections.
 */
package com.weltano.workouttracker

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.net.ServerSocket
import java.net.Socket
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The application as Robolectric started it, with WorkManager's test instance in place: the
 * WorkManager singleton outlives each test's application, and work runs only when a test says so.
 */
fun testApp(): WorkoutApplication {
    val app = ApplicationProvider.getApplicationContext<WorkoutApplication>()
    // SynchronousExecutor runs work on the thread that triggers it, so a test driver call finishes
    // the work before returning.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    return app
}

/**
 * Android runs one Application a process, and lifecycle's AndroidViewModelFactory keeps the first
 * in a static field; Robolectric starts one a test, so the field is cleared before each.
 */
class FreshViewModelFactory : ExternalResource() {
    override fun before() {
        // Reaches a private field of the lifecycle library by its name. For a static field, set
        // takes null as the target object.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}

/** Runs the main looper until the condition holds, as the app's coroutines resume there. */
fun waitUntil(condition: () -> Boolean) {
    // Checks about every 10 ms plus the time spent idling the looper, and throws
    // IllegalStateException with "Timed out" after 10 seconds.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The stand-in sync server of stubs/, on a free port of this machine. */
class SyncServer(val token: String) : AutoCloseable {
    /**
     * Binding port 0 lets the system choose a free port. The socket is closed at once so the
     * server process can bind that port.
     */
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    /**
     * The script path is relative to the working directory. inheritIO sends the server's output to
     * the test log.
     */
    private val process = ProcessBuilder("python3", "stubs/sync_server.py", "$port", token).inheritIO().start()

    init {
        // The constructor blocks until a TCP connection to the port succeeds, so the server is
        // listening before url is used.
        waitUntil { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    /**
     * destroy ends the process without waiting for it to exit.
     */
    override fun close() = process.destroy()
}
