package app.lorsaza.calendar.core

import androidx.core.content.FileProvider

/**
 * FileProvider for sharing the exported diagnostics report.
 */
class CalendarDiagnosticsProvider : FileProvider()
