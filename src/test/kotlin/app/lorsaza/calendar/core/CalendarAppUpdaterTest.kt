package app.lorsaza.calendar.core

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.lorsaza.calendar.stubs.CalendarBackendStandIn
import java.io.File
import java.net.URI
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarAppUpdaterTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val packages = shadowOf(context.packageManager)
    private val signer = Signature(ByteArray(64) { it.toByte() })
    private val signerSha256 = CalendarUpdatePolicy.sha256(signer.toByteArray())

    // One updater a process: each test starts from a fresh one on this test's application.
    @Before fun fresh() {
        CalendarAppUpdater::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    // The build's own display resource APK is the file the update server hands out.
    private fun builtApk(): ByteArray = Properties().apply {
        CalendarAppUpdaterTest::class.java.classLoader!!.getResourceAsStream("com/android/tools/test_config.properties")!!.use(::load)
    }.getProperty("android_resource_apk").let { File(it).readBytes() }

    // The installed display is signed by [signer]; Robolectric's package manager reads the
    // archive at either of the updater's download paths as [release]'s build, signed the same way.
    private fun signAndPublish(backend: CalendarBackendStandIn, apk: ByteArray): CalendarUpdateRelease {
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
        val release = backend.state.publishUpdate(context.packageName, "1.1.0", 2, apk, signerSha256)
        val archive = PackageInfo().apply {
            packageName = context.packageName
            longVersionCode = 2
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
            applicationInfo = android.content.pm.ApplicationInfo().apply {
                packageName = context.packageName
                minSdkVersion = 29
                metaData = Bundle().apply {
                    putString(CalendarUpdatePolicy.PROFILE_METADATA, CalendarUpdatePolicy.STANDARD_PROFILE)
                    putBoolean(CalendarUpdatePolicy.EMBEDDED_METADATA, false)
                    putString(CalendarUpdatePolicy.HARDWARE_CERTIFICATES_METADATA, "sha256:")
                }
            }
        }
        val directory = File(context.cacheDir, "calendar-updates")
        for (name in listOf("download.part", "2-${release.sha256}.apk")) packages.setPackageArchiveInfo(File(directory, name).absolutePath, archive)
        packages.setCanRequestPackageInstalls(true)
        return release
    }

    // Publishes [apk] (or other bytes served in its place), lets the updater find the release
    // and upgrade from a resumed activity until [phase]; hands the activity and release to [check].
    private fun upgrade(phase: CalendarUpdatePhase, served: (ByteArray) -> ByteArray, check: (ComponentActivity, CalendarUpdateRelease) -> Unit) {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.lorsaza.calendar.display.androidx-startup")
        CalendarBackendStandIn().start().use { backend ->
            val apk = builtApk()
            val release = signAndPublish(backend, apk)
            backend.state.replaceUpdateFile(release, served(apk))
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            val updater = CalendarAppUpdater.get(context)
            updater.check(true)
            await("the release", { updater.state.value }) { updater.state.value.phase == CalendarUpdatePhase.AVAILABLE }
            updater.upgrade(activity)
            await("$phase", { updater.state.value }) { updater.state.value.phase == phase }
            check(activity, release)
        }
    }

    // A newer release is found, downloaded, verified and handed to Android's package installer.
    @Test
    fun aNewerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() = upgrade(CalendarUpdatePhase.INSTALLING, { it }) { activity, release ->
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${context.packageName}.calendar.updates", install.data!!.authority)
        val file = File(context.cacheDir, "calendar-updates/2-${release.sha256}.apk")
        assertEquals(release.sha256, CalendarUpdatePolicy.sha256(file.readBytes()))
    }

    // A file whose bytes differ from the announced SHA-256 is refused and nothing reaches the installer.
    @Test
    fun aReleaseWhoseChecksumDiffersIsRejected() = upgrade(CalendarUpdatePhase.FAILED, { apk ->
        apk.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
    }) { activity, _ ->
        assertEquals("The update file failed verification. Please download it again.", CalendarAppUpdater.get(context).state.value.error)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(File(context.cacheDir, "calendar-updates").listFiles().orEmpty().isEmpty())
    }

    // The updater starts from the installed build and keeps its 12-hour check scheduled until
    // automatic checks are turned off.
    @Test
    fun updaterStartsFromTheInstalledBuildAndSchedulesItsCheck() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The host starts the manifest's providers; WorkManager initializes itself in one of them.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.lorsaza.calendar.display.androidx-startup")
        val updater = CalendarAppUpdater.get(context)
        shadowOf(Looper.getMainLooper()).idle()
        val state = updater.state.value
        val installed = context.packageManager.getPackageInfo(context.packageName, 0)
        assertEquals(installed.versionName, state.installedVersion)
        assertEquals(installed.longVersionCode, state.installedVersionCode)
        assertEquals(CalendarUpdatePhase.IDLE, state.phase)
        val work = WorkManager.getInstance(context)
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("calendar-app-version-check").get().single().state)

        updater.setAutoCheck(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, updater.state.value.autoCheck)
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("calendar-app-version-check").get().single().state)
    }

    // The feed the updater reads lies on the trusted update host, and its entry for this display
    // becomes a release only when it is newer than the installed build.
    @Test
    fun feedOnTheUpdateHostGivesTheDisplayItsRelease() {
        assertTrue(CalendarUpdatePolicy.trustedUrl(CalendarUpdatePolicy.FEED, URI(CalendarUpdatePolicy.FEED).rawPath))
        val signer = "ab".repeat(32)
        val installed = CalendarUpdateIdentity(
            packageName = "app.lorsaza.calendar.display",
            versionCode = 1,
            certificateSha256 = setOf(signer),
            sdk = 35,
            buildProfile = CalendarUpdatePolicy.installedBuildProfile(embedded = false, certificates = ""),
        )
        val name = "lorsaza-calendar-display-1.1.0-beta.apk"
        val feed = """{"apps":[{"packageName":"app.lorsaza.calendar.display","kind":"calendar-display","version":"1.1.0",
            "versionCode":2,"url":"https://www.lorsaza.app/downloads/android/$name","bytes":4096,"sha256":"${"cd".repeat(32)}",
            "certificateSha256":"$signer","minimumSdk":29,"filename":"$name","path":"/downloads/android/$name"}]}"""
        val release = CalendarUpdatePolicy.parseFeed(feed, installed)!!
        assertEquals("1.1.0", release.version)
        assertEquals(2L, release.versionCode)
        assertNull(CalendarUpdatePolicy.parseFeed(feed, installed.copy(versionCode = 2)))
    }
}
