package app.lorsaza.calendar.core

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarAppUpdaterTest {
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
