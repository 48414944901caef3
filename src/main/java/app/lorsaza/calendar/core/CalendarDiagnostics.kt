package app.lorsaza.calendar.core

import kotlinx.serialization.Serializable

/**
 * A support summary of a household's calendar state, made of counts and types
 * per category. [scope] describes what the report covers, and
 * [includesContent] tells whether record content is part of it.
 */
@Serializable
data class CalendarDiagnostics(
    val product: String,
    val checkedAt: String,
    val householdId: String,
    val revision: Long,
    val accessRevision: Long,
    val records: List<DiagnosticRecordCount>,
    val devices: List<DiagnosticDevice>,
    val connections: List<DiagnosticConnection>,
    val externalWrites: List<DiagnosticCount>,
    val media: List<DiagnosticCount>,
    val changes: DiagnosticChanges,
    val entitlement: Entitlement,
    val scope: String,
    val includesContent: Boolean,
)
