/*
 * Keeps the installed app up to date, for one instance per process. A periodic worker or a
 * foreground activity starts checkNow, which downloads a size-capped JSON feed, parses it against
 * the installed package's identity and publishes the result through the state flow. upgrade
 * downloads the APK into the cache directory, hashing and checking it before moving it into place.
 * resumeRequestedInstall then hands the verified file to the system installer once an activity is
 * resumed and install permission is granted. SharedPreferences keep the release, the check times
 * and the pending install request, so restore can rebuild state after the process dies.
 */
package app.lorsaza.calendar.core

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Built only through get, so every caller shares one scope, mutex, check token and preferences
 * file.
 */
internal class CalendarAppUpdater private constructor(context: Context) {
    private val app = context.applicationContext
    /**
     * Holds the keys automatic, lastSuccess, lastAttempt, release, installRequestedAt and
     * permissionOpened, which are read back after a restart.
     */
    private val prefs = app.getSharedPreferences("calendar-app-update", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed check, download or install from cancelling the others.
     * Main.immediate means the Job fields and flags below are changed on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * ignoreUnknownKeys lets a stored or fetched release decode even when it has fields this class
     * does not read.
     */
    private val wire = Json { ignoreUnknownKeys = true }
    private val directory = File(app.cacheDir, "calendar-updates")
    /**
     * Redirects are turned off so that open can check each hop against
     * CalendarUpdatePolicy.trustedUrl. The ten-minute call timeout limits the whole APK download,
     * not just single reads.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .build()
    /**
     * A weak reference, so this process-long object never keeps a finished activity alive. Install
     * steps re-read it and give up when it has been cleared.
     */
    private var active = WeakReference<Activity>(null)
    private val checkMutex = Mutex()
    /**
     * Completed after restore whether or not it throws. onForeground and checkNow wait on it so
     * they never act on a state that restore is about to overwrite.
     */
    private val initialized = CompletableDeferred<Unit>()
    /**
     * Read once at construction. restore compares the stored release with this, while
     * reconcileInstalled reads the package again to see updates installed later.
     */
    private val initial = installedInfo()

    /**
     * A stored lastSuccess of 0 becomes null, meaning no check has succeeded yet.
     */
    private val mutable = MutableStateFlow(
        CalendarUpdateState(
            installedVersion = initial.versionName ?: initial.longVersionCode.toString(),
            installedVersionCode = initial.longVersionCode,
            autoCheck = prefs.getBoolean("automatic", true),
            lastCheckedAt = prefs.getLong("lastSuccess", 0).takeIf { it > 0 },
        ),
    )

    val state: StateFlow<CalendarUpdateState> = mutable.asStateFlow()
    /**
     * Volatile because open assigns these on IO threads while cancelDownload and setAutoCheck read
     * them on the main thread to cancel in-flight requests.
     */
    @Volatile private var downloadCall: Call? = null
    @Volatile private var checkCall: Call? = null
    private var downloading: Job? = null
    private var installing: Job? = null
    private var checking: Job? = null
    /**
     * Each check takes the next value, and setAutoCheck raises it to invalidate a running
     * automatic check. A check publishes only while its own token is still current.
     */
    private var checkToken = 0L
    /**
     * Together with checkPrevious, this lets setAutoCheck stop a running automatic check and put
     * back the state from before it started.
     */
    private var automaticCheckActive = false
    private var checkPrevious: CalendarUpdateState? = null

    init {
        schedule()
        // resumeRequestedInstall runs only after restore returns normally. It can open the
        // installer only if onForeground has already registered an activity by then.
        scope.launch {
            try {
                restore()
            } finally {
                initialized.complete(Unit)
            }
            resumeRequestedInstall()
        }
    }

    /**
     * Records the activity for the install steps. The launched work reconciles the installed
     * version first, so an update finished while the app was away clears the release before any
     * automatic check.
     */
    fun onForeground(activity: Activity) {
        active = WeakReference(activity)
        scope.launch {
            initialized.await()
            reconcileInstalled()
            resumeRequestedInstall()
            // The same due test runs again inside checkNow after the mutex is taken, so a
            // duplicate call here is harmless.
            if (state.value.autoCheck && CalendarUpdatePolicy.due(System.currentTimeMillis(), prefs.getLong("lastSuccess", 0), prefs.getLong("lastAttempt", 0))) {
                check(manual = false)
            }
        }
    }

    /**
     * Quietly ignored while a check, download or install job is active. The worker path goes
     * through checkNow directly and is serialised by the mutex instead.
     */
    fun check(manual: Boolean = true) {
        if (checking?.isActive == true || downloading?.isActive == true || installing?.isActive == true) return
        checking = scope.launch { checkNow(manual) }
    }

    /**
     * The mutex serialises checks from check() and from checkFromWorker, because the worker path
     * never sets the checking field.
     */
    private suspend fun checkNow(manual: Boolean): Unit = checkMutex.withLock {
            initialized.await()
            // Skips checking while an install is in progress or still pending on a permission
            // grant, so a new feed cannot replace the release being installed. It also skips
            // automatic checks once they are turned off.
            if (downloading?.isActive == true ||
                installing?.isActive == true ||
                state.value.phase == CalendarUpdatePhase.INSTALLING ||
                (state.value.phase == CalendarUpdatePhase.AWAITING_PERMISSION &&
                    prefs.getLong("installRequestedAt", 0) > 0) ||
                (!manual && !state.value.autoCheck)
            ) {
                return
            }
            val now = System.currentTimeMillis()
            if (!manual && !CalendarUpdatePolicy.due(now, prefs.getLong("lastSuccess", 0), prefs.getLong("lastAttempt", 0))) return
            // lastAttempt is recorded before the network request, so a failed automatic attempt
            // still counts toward CalendarUpdatePolicy.due.
            prefs.edit().putLong("lastAttempt", now).apply()
            if (stopWithoutFactoryChannel()) return
            // The new token is captured locally. Every later publish compares it with checkToken,
            // so results from a superseded or aborted check are dropped.
            val token = checkToken + 1L
            checkToken = token
            val previous = state.value
            automaticCheckActive = !manual
            checkPrevious = previous
            // open requires the CHECKING phase for feed requests. If setAutoCheck rolls the phase
            // back, the next request in the redirect loop throws CancellationException.
            mutable.update { it.copy(phase = CalendarUpdatePhase.CHECKING, error = null) }
            try {
                val release = withContext(Dispatchers.IO) {
                    val text = open(
                        CalendarUpdatePolicy.FEED,
                        "/downloads/android/calendar-release.json",
                        false
                    ).use { response ->
                        val body = response.body ?: throw IOException()
                        // Rejects a declared length over 262,144 bytes. An unknown length is
                        // reported as -1, passes here, and is limited by the read loop instead.
                        if (body.contentLength() > 262_144L) throw CalendarUpdateException("Update information could not be verified.")
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8_192)
                        val input = body.byteStream()
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // For example, 258,048 bytes already read plus a full 8,192-byte read
                            // gives 266,240, which is over 262,144, so it throws before writing.
                            if (output.size() + read > 262_144) throw CalendarUpdateException("Update information could not be verified.")
                            output.write(buffer, 0, read)
                        }
                        output.toString(Charsets.UTF_8.name())
                    }
                    // A null result from parseFeed is treated below as already up to date.
                    CalendarUpdatePolicy.parseFeed(text, identity())
                }
                // A newer check or a disabled automatic check makes this result stale.
                if (token != checkToken) return@withLock
                // ready is true only when an already-cached APK for this release passes full
                // verification, so no download is needed.
                val ready = release != null && withContext(Dispatchers.IO) { verified(release) }
                if (token != checkToken) return@withLock
                // With no newer release, any pending install request and cached APKs are dropped.
                if (release == null) {
                    clearInstallRequest()
                    withContext(Dispatchers.IO) { clearFiles() }
                }
                if (token != checkToken) return@withLock
                val checkedAt = System.currentTimeMillis()
                // Storing the release, or removing it through a null string, lets restore rebuild
                // the same state after a restart.
                prefs.edit()
                    .putLong("lastSuccess", checkedAt)
                    .putString("release", release?.let { wire.encodeToString(CalendarUpdateRelease.serializer(), it) })
                    .apply()
                val available = release?.bytes ?: 0L
                mutable.update {
                    it.copy(
                        lastCheckedAt = checkedAt,
                        release = release,
                        phase = when {
                            release == null -> CalendarUpdatePhase.CURRENT
                            ready -> CalendarUpdatePhase.READY
                            else -> CalendarUpdatePhase.AVAILABLE
                        },
                        downloadedBytes = if (ready) available else 0L,
                        totalBytes = available,
                        error = null,
                    )
                }
            } catch (error: CancellationException) {
                // Reverts to the earlier state only if this check is still current, then rethrows
                // so the coroutine still ends as cancelled.
                if (token == checkToken) restoreCheck(previous)
                throw error
            } catch (error: Exception) {
                if (token == checkToken) {
                    // If automatic checks were turned off during an automatic check, the earlier
                    // state comes back instead of an error being shown.
                    if (!manual && !state.value.autoCheck) restoreCheck(previous)
                    else mutable.update {
                        it.copy(
                            phase = CalendarUpdatePhase.FAILED,
                            error = message(
                                error,
                                "Unable to check for updates. Check your connection and try again."
                            )
                        )
                    }
                }
            } finally {
                // Only the current check clears the shared fields, so a superseded check cannot
                // wipe fields that a newer check now owns.
                if (token == checkToken) {
                    automaticCheckActive = false
                    checkPrevious = null
                    checkCall = null
                }
            }
        }

    /**
     * Moves to the main dispatcher so the worker's check changes the shared fields on the same
     * thread as every other caller.
     */
    suspend fun checkFromWorker() = withContext(Dispatchers.Main.immediate) { checkNow(false) }

    /**
     * Reverts only while still CHECKING, so it never overwrites a result that was published in the
     * meantime.
     */
    private fun restoreCheck(previous: CalendarUpdateState) = mutable.update {
        if (it.phase != CalendarUpdatePhase.CHECKING) it else it.copy(
            release = previous.release,
            phase = previous.phase,
            error = previous.error
        )
    }

    fun setAutoCheck(enabled: Boolean) {
        prefs.edit().putBoolean("automatic", enabled).apply()
        mutable.update { it.copy(autoCheck = enabled) }
        // Turning off automatic checks during an automatic check raises the token so its later
        // publishes are dropped. It also cancels its HTTP call and restores the earlier state at
        // once.
        if (!enabled && automaticCheckActive) {
            checkToken += 1L
            automaticCheckActive = false
            checkCall?.cancel()
            checkPrevious?.let(::restoreCheck)
            checkPrevious = null
            checkCall = null
        }
        // Cancels or enqueues the worker to match the new setting. Enabling also asks for a check,
        // which checkNow still gates on CalendarUpdatePolicy.due.
        schedule()
        if (enabled) check(false)
    }

    private fun schedule() {
        // When the package has no kind, the worker is neither enqueued nor cancelled.
        if (CalendarUpdatePolicy.kind(app.packageName) == null) return
        val manager = WorkManager.getInstance(app)
        if (!prefs.getBoolean("automatic", true) ||
            CalendarUpdatePolicy.requiresFactoryChannel(identity())) {
            manager.cancelUniqueWork(WORK); return
        }
        val request = PeriodicWorkRequest.Builder(CalendarUpdateWorker::class.java, 12, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an existing schedule untouched, so repeated calls from init and setAutoCheck
        // do not restart the 12-hour period.
        manager.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun upgrade(activity: Activity) {
        active = WeakReference(activity)
        if (downloading?.isActive == true || installing?.isActive == true ||
            checking?.isActive == true || state.value.phase == CalendarUpdatePhase.CHECKING) return
        // Without a known release, or when a factory channel is required, this runs a manual check
        // instead of downloading.
        if (CalendarUpdatePolicy.requiresFactoryChannel(identity())) return check(true)
        val release = state.value.release ?: return check(true)
        clearInstallRequest()
        val job = scope.launch {
            // The install request is stored before the download starts. The completion handler
            // below can then go straight on to install, and the request survives process death for
            // up to 30 minutes.
            prefs.edit()
                .putLong("installRequestedAt", System.currentTimeMillis())
                .apply()
            try {
                val ready = withContext(Dispatchers.IO) { verified(release) }
                if (!ready) {
                    // Download runs only when no verified file for this release is cached.
                    mutable.update { it.copy(phase = CalendarUpdatePhase.DOWNLOADING, downloadedBytes = 0, totalBytes = release.bytes, error = null) }
                    withContext(Dispatchers.IO) { download(release) }
                }
                mutable.update { it.copy(phase = CalendarUpdatePhase.READY, downloadedBytes = release.bytes, totalBytes = release.bytes, error = null) }
            } catch (error: CancellationException) {
                // Cancellation, for example from cancelDownload, drops the install request and
                // makes the release downloadable again.
                clearInstallRequest()
                mutable.update { it.copy(phase = CalendarUpdatePhase.AVAILABLE, downloadedBytes = 0, error = null) }
                throw error
            } catch (error: Exception) {
                clearInstallRequest()
                if (!isActive) mutable.update { it.copy(phase = CalendarUpdatePhase.AVAILABLE, downloadedBytes = 0, error = null) }
                else mutable.update { it.copy(phase = CalendarUpdatePhase.FAILED, error = message(error, "Unable to download the update. Check your connection and try again.")) }
            } finally { downloadCall = null }
        }
        // Runs after any outcome, but goes on to install only from READY. When failure or
        // cancellation has cleared installRequestedAt, resumeRequestedInstall returns at once.
        job.invokeOnCompletion { scope.launch { if (state.value.phase == CalendarUpdatePhase.READY) resumeRequestedInstall() } }
        downloading = job
    }

    /**
     * Clearing the request first means a download that finishes anyway will not open the
     * installer. The install job is cancelled only while the phase is VERIFYING.
     */
    fun cancelDownload() {
        clearInstallRequest()
        downloadCall?.cancel()
        downloading?.cancel()
        if (state.value.phase == CalendarUpdatePhase.VERIFYING) installing?.cancel()
    }

    private suspend fun resumeRequestedInstall() {
        if (installing?.isActive == true || downloading?.isActive == true) return
        val requestedAt = prefs.getLong("installRequestedAt", 0)
        if (requestedAt <= 0) return
        val now = System.currentTimeMillis()
        // Install requests expire after 30 minutes.
        if (requestedAt > now ||
            now - requestedAt > 30L * 60L * 1_000L) {
            clearInstallRequest()
            return
        }
        val activity = active.get() ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        // Activities that are not LifecycleOwners are judged only by their finishing and destroyed
        // flags.
        val lifecycle = (activity as? LifecycleOwner)?.lifecycle?.currentState
        if (lifecycle != null && !lifecycle.isAtLeast(Lifecycle.State.RESUMED)) return
        val release = state.value.release ?: return
        if (state.value.phase != CalendarUpdatePhase.READY &&
            state.value.phase != CalendarUpdatePhase.AWAITING_PERMISSION) return
        // permissionOpened means the user was already sent to settings. If permission is still
        // refused on return, the request is dropped rather than opening settings again and again.
        if (prefs.getBoolean("permissionOpened", false) &&
            !app.packageManager.canRequestPackageInstalls()) {
            clearInstallRequest()
            mutable.update {
                it.copy(phase = CalendarUpdatePhase.AWAITING_PERMISSION)
            }
            return
        }
        installing = scope.launch {
            try {
                mutable.update { it.copy(phase = CalendarUpdatePhase.VERIFYING, error = null) }
                // Checks the cached file once more just before handing it to the installer,
                // because the file on disk may have changed since it was downloaded.
                withContext(Dispatchers.IO) { requireVerified(release) }
                // cancelDownload may have cleared the request while verification was suspended.
                if (prefs.getLong("installRequestedAt", 0) <= 0) {
                    mutable.update { it.copy(phase = CalendarUpdatePhase.READY) }
                    return@launch
                }
                // The activity is read again because verification suspended and the earlier one
                // may have gone away.
                val current = active.get()
                val lifecycle = (current as? LifecycleOwner)?.lifecycle?.currentState
                if (current == null || current.isFinishing || current.isDestroyed ||
                    (lifecycle != null && !lifecycle.isAtLeast(Lifecycle.State.RESUMED))) {
                    mutable.update { it.copy(phase = CalendarUpdatePhase.READY) }
                    return@launch
                }
                if (!app.packageManager.canRequestPackageInstalls()) {
                    mutable.update { it.copy(phase = CalendarUpdatePhase.AWAITING_PERMISSION) }
                    // The flag is set before settings opens, so the next resume can tell the user
                    // was asked and refused.
                    prefs.edit().putBoolean("permissionOpened", true).apply()
                    current.startActivity(Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${app.packageName}")
                    ))
                    return@launch
                }
                // Cleared before launching, so a later resume will not open the installer a second
                // time.
                clearInstallRequest()
                // The installer cannot read this app's cache directory, so the APK is shared as a
                // content URI with a read grant.
                val uri = FileProvider.getUriForFile(
                    app,
                    "${app.packageName}.calendar.updates",
                    file(release)
                )
                val viewIntent = Intent(Intent.ACTION_VIEW).setDataAndType(
                    uri,
                    "application/vnd.android.package-archive"
                ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Setting clipData along with the data URI carries the read grant through to the
                // receiving activity.
                viewIntent.clipData = ClipData.newRawUri("Calendar update", uri)
                // INSTALLING is set before launch. reconcileInstalled later changes it to CURRENT
                // if the version went up, or back to READY if it did not.
                mutable.update { it.copy(phase = CalendarUpdatePhase.INSTALLING) }
                current.startActivity(viewIntent)
            } catch (error: CancellationException) {
                mutable.update { it.copy(phase = CalendarUpdatePhase.READY, error = null) }
                throw error
            } catch (_: ActivityNotFoundException) {
                clearInstallRequest()
                mutable.update { it.copy(phase = CalendarUpdatePhase.FAILED, error = "No app installer is available on this device.") }
            } catch (error: Exception) {
                clearInstallRequest()
                mutable.update { it.copy(phase = CalendarUpdatePhase.FAILED, error = message(error, "Unable to open Android's app installer. Please try again.")) }
            }
        }
    }

    private suspend fun restore() {
        // A leftover download.part from an interrupted download is removed before anything else.
        withContext(Dispatchers.IO) { File(directory, "download.part").delete() }
        if (stopWithoutFactoryChannel()) return
        val release = runCatching { prefs.getString("release", null)?.let { string -> wire.decodeFromString<CalendarUpdateRelease>(string) } }.getOrNull()
        // For example, a stored release with versionCode 42 on an installed 42 means the update
        // already happened, so its data and files are cleared.
        if (release == null || release.versionCode <= initial.longVersionCode) {
            prefs.edit().remove("release").apply()
            clearInstallRequest()
            withContext(Dispatchers.IO) { clearFiles() }
            // Shows CURRENT only when a release existed or an earlier check succeeded. Otherwise
            // the initial phase stays as it was.
            if (release != null || prefs.getLong("lastSuccess", 0) > 0) mutable.update { it.copy(phase = CalendarUpdatePhase.CURRENT) }
            return
        }
        val ready = withContext(Dispatchers.IO) { verified(release) }
        mutable.update { it.copy(release = release, phase = if (ready) CalendarUpdatePhase.READY else CalendarUpdatePhase.AVAILABLE, downloadedBytes = if (ready) release.bytes else 0, totalBytes = release.bytes) }
        // A pending install request is kept only when its file is ready to install.
        if (!ready) clearInstallRequest()
    }

    /**
     * Returns true after moving to FAILED with no release and no files, and callers stop there.
     */
    private suspend fun stopWithoutFactoryChannel(): Boolean {
        if (!CalendarUpdatePolicy.requiresFactoryChannel(identity())) return false
        clearInstallRequest()
        prefs.edit().remove("release").apply()
        withContext(Dispatchers.IO) { clearFiles() }
        mutable.update {
            it.copy(
                release = null,
                phase = CalendarUpdatePhase.FAILED,
                downloadedBytes = 0,
                totalBytes = 0,
                error = "No compatible factory firmware update is available for this display. Your current app and hardware support are kept."
            )
        }
        return true
    }

    private suspend fun reconcileInstalled() {
        val current = installedInfo()
        mutable.update {
            it.copy(
                installedVersion = current.versionName ?: current.longVersionCode.toString(),
                installedVersionCode = current.longVersionCode,
            )
        }
        val release = state.value.release
        when {
            // For example, release 43 against installed 42 leaves the release in place. An
            // INSTALLING phase becomes READY so the user can try again.
            release == null || release.versionCode > current.longVersionCode -> {
                if (state.value.phase == CalendarUpdatePhase.INSTALLING) {
                    mutable.update { it.copy(phase = CalendarUpdatePhase.READY) }
                }
            }
            else -> {
                prefs.edit().remove("release").apply()
                clearInstallRequest()
                withContext(Dispatchers.IO) { clearFiles() }
                mutable.update {
                    it.copy(
                        release = null,
                        phase = CalendarUpdatePhase.CURRENT,
                        downloadedBytes = 0,
                        totalBytes = 0,
                        error = null,
                    )
                }
            }
        }
    }

    private fun clearInstallRequest() {
        // Removes both keys together, so no stale permission flag outlives its request.
        prefs.edit().remove("installRequestedAt").remove("permissionOpened").apply()
    }

    @Suppress("DEPRECATION")
    private fun installedInfo() = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SIGNING_CERTIFICATES)

    /**
     * Rebuilt on every call from the live package, so it reflects an update installed since
     * startup.
     */
    private fun identity(): CalendarUpdateIdentity {
        val current = installedInfo()
        return CalendarUpdateIdentity(
            packageName = app.packageName,
            versionCode = current.longVersionCode,
            certificateSha256 = signers(current),
            sdk = Build.VERSION.SDK_INT,
            buildProfile = if (CalendarUpdatePolicy.kind(app.packageName) == "calendar-display") {
                CalendarUpdatePolicy.installedBuildProfile(
                    embedded = false,
                    certificates = "",
                )
            } else null,
        )
    }

    private fun signers(info: PackageInfo): Set<String> {
        val signingInfo = info.signingInfo ?: return emptySet()
        // Returns the SHA-256 of each current content signer, or an empty set when signing info is
        // missing.
        return signingInfo.apkContentsSigners?.map { CalendarUpdatePolicy.sha256(it.toByteArray()) }?.toSet() ?: emptySet()
    }

    /**
     * The version code and hash form the name, so a file cached for a different release never
     * matches.
     */
    private fun file(release: CalendarUpdateRelease) = File(directory, "${release.versionCode}-${release.sha256}.apk")

    /**
     * Turns any verification failure into false, for callers that only need to decide between
     * READY and AVAILABLE.
     */
    private fun verified(release: CalendarUpdateRelease): Boolean = runCatching {
        requireVerified(release);true
    }.getOrDefault(false)

    private fun requireVerified(release: CalendarUpdateRelease) {
        // Order of checks: metadata policy, then file size and hash, then the parsed archive
        // against the policy.
        CalendarUpdatePolicy.validateMetadata(release, identity())
        val apk = file(release)
        if (!apk.isFile || apk.length() != release.bytes || hash(apk) != release.sha256) throw CalendarUpdateException("The update file failed verification. Please download it again.")
        @Suppress("DEPRECATION") val info = app.packageManager.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES or PackageManager.GET_META_DATA)
            ?: throw CalendarUpdateException("The update file failed verification. Please download it again.")
        CalendarUpdatePolicy.verifyArchive(release, identity(), archive(info))
    }

    @Suppress("DEPRECATION")
    private fun archive(info: PackageInfo): CalendarUpdateArchive {
        val metadata = info.applicationInfo?.metaData
        val buildProfile = if (CalendarUpdatePolicy.kind(info.packageName) ==
            "calendar-display" && metadata != null) {
            val fields = listOf(
                "lorsaza.calendar.updateProfile",
                "lorsaza.calendar.embedded",
                "lorsaza.calendar.hardwareServiceCertificatesSha256"
            )
            // Any profile key present means the archive declares a profile, which must then be complete.
            if (fields.any(metadata::containsKey)) {
                val updateProfile = metadata.getString(fields[0])
                // embedded must be stored as a real Boolean; any other type gives null and fails
                // below.
                val embedded = metadata.get(fields[1]) as? Boolean
                val certificates = metadata.getString(fields[2])
                if (updateProfile == null || embedded == null || certificates == null) throw CalendarUpdateException(
                    "This update is not compatible with this display's hardware profile. " +
                        "Your current app has been kept."
                )
                CalendarUpdatePolicy.archiveBuildProfile(
                    profile = updateProfile,
                    embedded = embedded,
                    certificates = certificates,
                )
            } else null
        } else null
        return CalendarUpdateArchive(
            packageName = info.packageName,
            versionCode = info.longVersionCode,
            certificateSha256 = signers(info),
            minimumSdk = info.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE,
            buildProfile = buildProfile,
        )
    }

    private suspend fun download(release: CalendarUpdateRelease) {
        CalendarUpdatePolicy.validateMetadata(release, identity())
        directory.mkdirs()
        // Deletes every earlier cached APK and partial file, so only one download sits in the
        // directory.
        clearFiles()
        // Needs the release size plus 8,388,608 bytes free. For example, a 50,000,000-byte APK
        // needs 58,388,608 usable bytes.
        if (directory.usableSpace < release.bytes + 8_388_608) throw CalendarUpdateException("Not enough space to download this update.")
        val partial = File(directory, "download.part")
        partial.delete()
        try {
            open(release.url, URI(release.url).rawPath, true).use { response ->
                val body = response.body ?: throw IOException()
                // A declared length must match exactly. An unknown length is reported as -1 and is
                // checked only by the counts below.
                if (body.contentLength() >= 0 && body.contentLength() != release.bytes) throw CalendarUpdateException("The update file failed verification. Please download it again.")
                val digest = MessageDigest.getInstance("SHA-256")
                var count = 0L
                body.byteStream().use { input -> partial.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    var reported = 0L
                    while (true) {
                        // Lets cancel stop the download between reads, in addition to cancelling
                        // the call.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        count += read
                        // Stops once more bytes arrive than the release declares, or past
                        // 104,857,600 bytes, whichever comes first.
                        if (count > release.bytes || count > 100 * 1_048_576L) throw CalendarUpdateException("The update file failed verification. Please download it again.")
                        digest.update(buffer, 0, read); output.write(buffer, 0, read)
                        // Progress is published at most once every 262,144 bytes, so each 64 KiB
                        // read does not update the state.
                        if (count - reported >= 262_144) { mutable.update { it.copy(downloadedBytes = count) }; reported = count }
                    }
                    output.flush()
                } }
                // The digest is written as lowercase hex and compared exactly with release.sha256.
                if (count != release.bytes || digest.digest().joinToString("") { "%02x".format(it) } != release.sha256) throw CalendarUpdateException("The update file failed verification. Please download it again.")
                mutable.update { it.copy(phase = CalendarUpdatePhase.VERIFYING) }
                @Suppress("DEPRECATION") val info = app.packageManager.getPackageArchiveInfo(partial.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES or PackageManager.GET_META_DATA)
                    ?: throw CalendarUpdateException("The update file failed verification. Please download it again.")
                CalendarUpdatePolicy.verifyArchive(release, identity(), archive(info))
                // The file gets its final name only after hash and archive checks pass, so a name
                // from file() always holds a checked file. finally removes download.part either
                // way.
                if (!partial.renameTo(file(release))) throw IOException()
                requireVerified(release)
            }
        } finally { partial.delete() }
    }

    private fun clearFiles(keep: File? = null) {
        // Also removes download.part, so it must not run while a download is writing into the
        // directory.
        directory.listFiles()?.filter { it != keep }?.forEach(File::delete)
    }

    private fun hash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(65_536)
            while (true) { val read = stream.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
        }
        // Each byte becomes two lowercase hex digits, matching the format used in download.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // Follows at most four redirects by hand, checking every target against the trusted update locations.
    private fun open(value: String, resource: String, download: Boolean): Response {
        var target = value
        // Each pass checks the current target before requesting it, so a redirect's Location is
        // checked on the following pass.
        repeat(4) {
            if (!CalendarUpdatePolicy.trustedUrl(target, resource)) throw CalendarUpdateException("Update information could not be verified.")
            // A feed request stops once the phase has left CHECKING, for example after
            // setAutoCheck rolled it back.
            if (!download && state.value.phase != CalendarUpdatePhase.CHECKING) throw CancellationException()
            // Identity encoding keeps the received byte count equal to the declared size and the
            // hash computed over the exact file bytes.
            val call = http.newCall(Request.Builder().url(target).header("Accept-Encoding", "identity").header("Cache-Control", "no-cache").build())
            // Stored so cancelDownload or setAutoCheck can cancel the blocking execute from the
            // main thread.
            if (download) downloadCall = call else checkCall = call
            val response = call.execute()
            if (response.code in setOf(301, 302, 303, 307, 308)) {
                val location = response.header("Location")
                response.close()
                // Resolves a relative Location against the current target. A missing header throws
                // IOException.
                target = URI(target).resolve(location ?: throw IOException()).toString()
            } else if (response.code == 200) return response else { response.close(); throw IOException() }
        }
        throw IOException()
    }

    /**
     * Only a CalendarUpdateException supplies its own message; every other error shows the given
     * fallback.
     */
    private fun message(error: Exception, fallback: String) = (error as? CalendarUpdateException)?.messageKey ?: fallback

    companion object {
        private const val WORK = "calendar-app-version-check"

        @Volatile private var instance: CalendarAppUpdater? = null

        /**
         * Double-checked locking builds the instance once. The constructor keeps only the
         * application context, so the activity or service passed in is not retained.
         */
        fun get(context: Context): CalendarAppUpdater = instance ?: synchronized(this) {
            instance ?: CalendarAppUpdater(context).also { instance = it }
        }
    }
}
