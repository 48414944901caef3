/*
 * Private helpers that reorder arguments for setWorkspaceState and pass a shifted date to the
 * caller's callback, whose return value they return.
 */
package app.lorsaza.calendar.core

import androidx.compose.runtime.MutableState
import java.time.LocalDate

// Helpers that forward text changes into state and step a selected date back or forward by one day.
private fun onWorkspaceTextChanged(s: String, state: MutableState<String>) = setWorkspaceState(state, s)

/**
 * minusDays handles month and leap-year edges, so 2024-03-01 passes 2024-02-29.
 */
private fun goToPreviousDay(function: (LocalDate) -> Unit, date: LocalDate) = function(date.minusDays(1))

private fun goToNextDay(function: (LocalDate) -> Unit, date: LocalDate) = function(date.plusDays(1))
