/*
 * Decides whether the calendar apps may update themselves from a JSON release feed, and when.
 * parseFeed turns the feed text into a CalendarUpdateRelease only when the installed package's
 * entry passes strict shape, URL, size, digest and signer checks and is newer than the installed
 * build; otherwise it returns null or throws CalendarUpdateException. After download,
 * verifyArchive runs validateMetadata again and compares the release with the archive's own
 * package, version, signers, SDK and build profile. Embedded display builds are refused before any
 * parsing, and due limits how often checks run.
 */
package app.lorsaza.calendar.core

import java.net.URI
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal object CalendarUpdatePolicy {
    const val FEED = "https://www.lorsaza.app/downloads/android/calendar-release.json"
    /**
     * 12 hours in milliseconds, the gap after a successful check.
     */
    const val CHECK_INTERVAL = 12 * 60 * 60 * 1000L
    /**
     * 15 minutes in milliseconds, the gap after any attempt.
     */
    const val FAILED_CHECK_INTERVAL = 15 * 60 * 1000L
    /**
     * 104857600 bytes, the inclusive upper bound for an announced APK size.
     */
    const val MAX_APK_BYTES = 100L * 1024 * 1024
    const val PROFILE_METADATA = "lorsaza.calendar.updateProfile"
    const val EMBEDDED_METADATA = "lorsaza.calendar.embedded"
    const val HARDWARE_CERTIFICATES_METADATA = "lorsaza.calendar.hardwareServiceCertificatesSha256"
    const val STANDARD_PROFILE = "display-standard-v1"
    const val EMBEDDED_PROFILE = "display-embedded-v1"
    const val HARDWARE_PROFILE_MISMATCH = "This update is not compatible with this display's hardware profile. Your current app has been kept."
    const val FACTORY_UPDATE_UNAVAILABLE = "No compatible factory firmware update is available for this display. Your current app and hardware support are kept."
    /**
     * Exactly 64 hex characters in either case; used for APK digests, signer digests and hardware
     * signer digests.
     */
    private val digest = Regex("^[a-fA-F0-9]{64}$")
    /**
     * Three dot-separated digit groups such as 1.4.10; any suffix is rejected.
     */
    private val version = Regex("^[0-9]+\\.[0-9]+\\.[0-9]+$")
    /**
     * Any other package yields null, which makes parse return null and validateMetadata throw.
     */
    fun kind(packageName: String): String? = when (packageName) { "app.lorsaza.calendar.phone" -> "calendar-phone"; "app.lorsaza.calendar.display" -> "calendar-display"; else -> null }
    /**
     * A null build profile counts as not embedded.
     */
    fun requiresFactoryChannel(installed: CalendarUpdateIdentity): Boolean =
        kind(installed.packageName) == "calendar-display" && installed.buildProfile?.embedded == true
    @Throws(CalendarUpdateException::class) fun requirePublicChannel(installed: CalendarUpdateIdentity) {
        if (requiresFactoryChannel(installed)) throw CalendarUpdateException(FACTORY_UPDATE_UNAVAILABLE)
    }
    /**
     * Here certificates is a comma-separated digest list with no prefix.
     */
    fun installedBuildProfile(embedded: Boolean, certificates: String): CalendarUpdateBuildProfile = CalendarUpdateBuildProfile(
        if (embedded) EMBEDDED_PROFILE else STANDARD_PROFILE,
        embedded,
        hardwareCertificates(certificates),
    )
    /**
     * Unlike installedBuildProfile, the list must start with sha256:, so "sha256:AB,cd" yields
     * {"ab","cd"}; a missing prefix counts as a hardware profile mismatch.
     */
    @Throws(CalendarUpdateException::class) fun archiveBuildProfile(profile: String, embedded: Boolean, certificates: String): CalendarUpdateBuildProfile {
        if (!certificates.startsWith("sha256:")) throw CalendarUpdateException(HARDWARE_PROFILE_MISMATCH)
        return CalendarUpdateBuildProfile(profile, embedded, hardwareCertificates(certificates.removePrefix("sha256:")))
    }
    /**
     * Entries are trimmed and lowercased and duplicates collapse, so " AA , aa" becomes {"aa"}.
     */
    private fun hardwareCertificates(value: String): Set<String> =
        if (value.isBlank()) emptySet() else value.split(',').map { it.trim().lowercase() }.toSet()
    // Embedded displays only accept embedded builds with the same hardware service signers;
    // standard displays only accept standard builds.
    @Throws(CalendarUpdateException::class) fun verifyBuildProfile(installed: CalendarUpdateIdentity, archive: CalendarUpdateArchive) {
        // Phone builds skip the profile check entirely.
        if (kind(installed.packageName) != "calendar-display") return
        val current = installed.buildProfile
        val next = archive.buildProfile
        if (current?.embedded == true) {
            // The embedded install must have a non-empty, well-formed signer set, and the archive
            // must be embedded with an identical set; order and case don't matter because both are
            // lowercased sets.
            if (current.profile != EMBEDDED_PROFILE || current.hardwareServiceCertificates.isEmpty() ||
                    !current.hardwareServiceCertificates.all { digest.matches(it) } ||
                    next?.profile != EMBEDDED_PROFILE || !next.embedded ||
                    next.hardwareServiceCertificates != current.hardwareServiceCertificates) {
                throw CalendarUpdateException(HARDWARE_PROFILE_MISMATCH)
            }
        } else if (next != null && (next.profile != STANDARD_PROFILE || next.embedded ||
                    next.hardwareServiceCertificates.any { !digest.matches(it) })) {
            // For a standard or profile-less install, a missing archive profile passes, but a
            // present one must be standard, not embedded, with well-formed digests.
            throw CalendarUpdateException(HARDWARE_PROFILE_MISMATCH)
        }
    }
    fun trustedUrl(value: String, path: String): Boolean = runCatching {
        val parsed = URI(value)
        parsed.scheme == "https" && parsed.host in setOf("www.lorsaza.app", "lorsaza.app") &&
            parsed.userInfo == null && parsed.port in listOf(-1, 443) &&
            parsed.rawPath == path && parsed.rawQuery == null && parsed.rawFragment == null &&
            parsed.normalize().rawPath == path
    }.getOrDefault(false)
    /**
     * Unexpected exceptions, such as a field of the wrong JSON type, become the generic
     * verification error; CalendarUpdateException keeps its own message.
     */
    fun parseFeed(text: String, installed: CalendarUpdateIdentity): CalendarUpdateRelease? = try {
        parse(text, installed)
    } catch (error: CalendarUpdateException) {
        throw error
    } catch (error: Exception) {
        bad()
    }
    private fun parse(text: String, installed: CalendarUpdateIdentity): CalendarUpdateRelease? {
        requirePublicChannel(installed)
        // Text over 262144 characters is rejected before parsing; an unknown package returns null
        // instead of throwing.
        if (text.length > 256 * 1024) bad(); val requiredKind = kind(installed.packageName) ?: return null
        val root = try { Json.parseToJsonElement(text).jsonObject } catch (_: Exception) { bad() }
        val items = (root["apps"] as? JsonArray)?.filterIsInstance<JsonObject>() ?: bad()
        // Exactly one entry must match the installed package; none or duplicates are rejected.
        val app = items.filter { it["packageName"]?.jsonPrimitive?.contentOrNull == installed.packageName }
            .also { if (it.size != 1) bad() }.single()
        if (app["kind"]?.jsonPrimitive?.contentOrNull != requiredKind) bad()
        // Version and versionCode fall back to root-level values when the app entry lacks them.
        val releaseVersion = app["version"]?.jsonPrimitive?.contentOrNull ?: root["version"]?.jsonPrimitive?.contentOrNull ?: bad()
        val releaseCode = app["versionCode"]?.jsonPrimitive?.longOrNull ?: root["versionCode"]?.jsonPrimitive?.longOrNull ?: bad()
        if (!version.matches(releaseVersion) || releaseCode <= 0L) bad()
        // Example: kind calendar-phone and version 1.2.3 give
        // lorsaza-calendar-phone-1.2.3-beta.apk, and filename, path and URL path must all match it
        // exactly.
        val expectedName = "lorsaza-$requiredKind-$releaseVersion-beta.apk"
        val expectedPath = "/downloads/android/$expectedName"
        val url = app["url"]?.jsonPrimitive?.contentOrNull ?: bad()
        val bytes = app["bytes"]?.jsonPrimitive?.longOrNull ?: bad()
        val sha256 = (app["sha256"]?.jsonPrimitive?.contentOrNull ?: bad()).lowercase()
        val certificate = (app["certificateSha256"]?.jsonPrimitive?.contentOrNull ?: bad()).lowercase()
        // An integer minimumSdk wins; otherwise minimumAndroid is mapped, so "12L" gives 32 and
        // "14" gives 34.
        val sdk = app["minimumSdk"]?.jsonPrimitive?.intOrNull ?: androidSdk(
            app["minimumAndroid"]?.jsonPrimitive?.contentOrNull ?: bad())
        val filename = app["filename"]?.jsonPrimitive?.contentOrNull ?: bad()
        if (filename != expectedName) bad()
        val path = app["path"]?.jsonPrimitive?.contentOrNull ?: bad()
        // All shape checks come before the signer and version comparisons, so a malformed entry
        // always reports the generic error.
        if (path != expectedPath || !trustedUrl(url, expectedPath) ||
            bytes !in 1..MAX_APK_BYTES || !digest.matches(sha256) || !digest.matches(certificate) || sdk < 29) bad()
        if (certificate !in installed.certificateSha256.map { it.lowercase() }) throw CalendarUpdateException("This update is not signed by Lorsaza.")
        // An equal or lower code returns null, but only after the signer check, so a foreign
        // signer still throws.
        if (releaseCode <= installed.versionCode) return null
        if (installed.sdk < sdk) throw CalendarUpdateException("This Android version is not supported by the update.")
        return CalendarUpdateRelease(releaseVersion, releaseCode, installed.packageName, requiredKind,
            url, bytes, sha256, certificate, sdk)
    }
    // Maps an Android release name to its API level.
    private fun androidSdk(value: String): Int = when (value) {
        "10" -> 29; "11" -> 30; "12" -> 31; "12L" -> 32
        else -> value.toIntOrNull()?.takeIf { it >= 13 }?.plus(20) ?: bad()
    }
    /**
     * Repeats parse's field checks on an already built release, leaving the newer-version and
     * device SDK comparisons to verifyArchive.
     */
    @Throws(CalendarUpdateException::class) fun validateMetadata(release: CalendarUpdateRelease, installed: CalendarUpdateIdentity) {
        val requiredKind = kind(installed.packageName) ?: bad()
        val expectedPath = "/downloads/android/lorsaza-$requiredKind-${release.version}-beta.apk"
        if (release.packageName != installed.packageName || release.kind != requiredKind ||
            !version.matches(release.version) || release.versionCode <= 0L ||
            release.bytes !in 1..MAX_APK_BYTES || !digest.matches(release.sha256) ||
            !digest.matches(release.certificateSha256) || release.minimumSdk < 29 ||
            !trustedUrl(release.url, expectedPath)) bad()
        if (release.certificateSha256 !in installed.certificateSha256.map { it.lowercase() })
            throw CalendarUpdateException("This update is not signed by Lorsaza.")
    }
    @Throws(CalendarUpdateException::class) fun verifyArchive(release: CalendarUpdateRelease, installed: CalendarUpdateIdentity, archive: CalendarUpdateArchive) {
        validateMetadata(release, installed); val expectedSigners = installed.certificateSha256.map { it.lowercase() }.toSet()
        // A mismatch here means the downloaded file is not the announced build.
        if (release.packageName != installed.packageName || archive.packageName != installed.packageName ||
            archive.versionCode != release.versionCode) throw CalendarUpdateException("This update does not match this app.")
        // Compared against the installed identity passed now, not the one used when parsing.
        if (archive.versionCode <= installed.versionCode) throw CalendarUpdateException("The update is no longer newer than this app.")
        val signers = archive.certificateSha256.map { it.lowercase() }.toSet()
        // The archive's signer set must equal the installed set exactly, not merely overlap, and
        // must contain the announced signer.
        if (signers.isEmpty() || signers != expectedSigners || release.certificateSha256 !in signers)
            throw CalendarUpdateException("This update is not signed by Lorsaza.")
        if (archive.minimumSdk > installed.sdk || archive.minimumSdk != release.minimumSdk) throw CalendarUpdateException("This Android version is not supported by the update.")
        // Runs last, so package, signer and SDK errors take precedence over profile errors.
        verifyBuildProfile(installed, archive)
    }
    /**
     * Lowercase hex, two characters per byte, matching the lowercased feed digests.
     */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun bad(): Nothing = throw CalendarUpdateException("Update information could not be verified.")
    /**
     * Both gaps must have passed; a zero, negative or future timestamp counts as elapsed. Example:
     * success 13 hours ago but attempt 10 minutes ago gives false.
     */
    fun due(now: Long, lastSuccess: Long, lastAttempt: Long): Boolean =
        (lastSuccess <= 0 || lastSuccess > now || now - lastSuccess >= CHECK_INTERVAL) &&
            (lastAttempt <= 0 || lastAttempt > now || now - lastAttempt >= FAILED_CHECK_INTERVAL)
}
