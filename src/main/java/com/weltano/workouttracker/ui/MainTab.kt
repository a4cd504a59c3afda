/*
 * Defines the three top-level tabs, in declared order.
 */
package com.weltano.workouttracker.ui

enum class MainTab { Workouts, Machines, Settings }
