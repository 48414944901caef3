/*
 * Keeps one brightness controller per process that drives the screen brightness of attached
 * windows and, through a bound remote hardware service, the device itself, publishing progress as
 * a StateFlow. Changes come in through preview, commit, resting and the cloud-sync methods, and
 * all of them end in apply. apply computes the target level, sets window overrides at once, then
 * sends the level to the service through call and checks the readback. Preferences persist the
 * saved level and a cloud handshake made of a pending flag, an expected version and a request id.
 * A generation counter shared by apply and disconnected discards results from superseded or
 * torn-down work.
 */
package app.lorsaza.calendar.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.os.IBinder
import android.view.Window
import android.view.WindowManager
import app.lorsaza.calendar.hardware.api.ICalendarHardware
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Singleton reached through get; it holds only the application context, so it can outlive any
 * Activity.
 */
class CalendarDisplayHardware private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("calendar-display-hardware", Context.MODE_PRIVATE)
    /**
     * Binding flags, bridge, generation and windows are changed only from this Main-thread scope;
     * only the remote transaction in call hops to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serializes remote calls so at most one binder transaction runs at a time.
     */
    private val remoteCalls = Mutex()
    /**
     * Weak references let detached windows be garbage collected; windowBrightness prunes the
     * cleared ones.
     */
    private val windows = mutableListOf<WeakReference<Window>>()
    /**
     * saved and active both start from the stored level, defaulting to 80 when nothing has been
     * committed yet.
     */
    internal val mutable = MutableStateFlow(
        CalendarHardwareState(
            saved = prefs.getInt("brightness", 80),
            active = prefs.getInt("brightness", 80),
            pendingCloud = prefs.getBoolean("pendingCloud", false)
        )
    )

    val state: StateFlow<CalendarHardwareState> = mutable.asStateFlow()

    /**
     * A stored -1 is the "no version" sentinel; takeIf turns any negative value into null.
     */
    val expectedCloudVersion: Long?
        get() = prefs.getLong("expectedVersion", -1L).takeIf { it >= 0 }

    /**
     * Created and persisted on first read; commit and retryLocal replace it, and confirmed removes
     * it.
     */
    val requestId: String
        get() = prefs.getString("requestId", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("requestId", it).apply()
        }

    val embedded: Boolean get() = false
    private val service = ComponentName(
        "app.lorsaza.calendar.hardware",
        "app.lorsaza.calendar.hardware.CalendarHardwareService"
    )

    /**
     * Hashes every signer certificate of the service package to lowercase SHA-256 hex and hands
     * both sets to CalendarHardwarePolicy.trustedCertificates; any exception, such as a missing
     * package, yields false.
     */
    private fun trustedService(): Boolean {
        // Comma separated SHA-256 digests of the factory service certificate; none are configured in this build.
        val expected = ""
            .split(',')
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.matches(Regex("[a-f0-9]{64}")) }
            .toSet()
        return runCatching {
            val info = appContext.packageManager
                .getPackageInfo(service.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo
            val signers = info?.apkContentsSigners.orEmpty()
            val actual = signers.map { signature ->
                MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())
                    .joinToString("") { byte -> "%02x".format(byte) }
            }.toSet()
            CalendarHardwarePolicy.trustedCertificates(expected, actual)
        }.getOrDefault(false)
    }
    /**
     * True from a successful bindService until releaseBinding, so connect never binds twice.
     */
    private var binding = false
    private var bindDeadline: Job? = null
    /**
     * Non-null only after onServiceConnected has passed its checks; disconnected clears it.
     */
    internal var bridge: ICalendarHardware? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // Stops the 4-second watchdog first, so it cannot tear down a connection that is still
            // being checked.
            bindDeadline?.cancel()
            // Checks again on connection, not only in connect, because the bound component and its
            // certificates are only now certain.
            if (name != service || !trustedService()) {
                releaseBinding()
                disconnected("Factory hardware service could not be verified.")
                return
            }
            bridge = ICalendarHardware.Stub.asInterface(binder)
            scope.launch {
                try {
                    // protocol must equal 1, otherwise require throws and the generic branch below
                    // reports the service as unavailable.
                    val capabilities = call { it.capabilities() }
                    require(capabilities.getInt("protocol") == 1)
                    // If a newer connection replaced the bridge while this call was suspended, its
                    // capabilities are dropped.
                    if (bridge?.asBinder() != binder) return@launch
                    mutable.update {
                        it.copy(
                            capabilities = CalendarHardwareCapabilities(
                                brightness = capabilities.getBoolean("brightness"),
                                wifi = capabilities.getBoolean("wifi"),
                                clock = capabilities.getBoolean("clock"),
                                startup = capabilities.getBoolean("startup"),
                                driverReadback = capabilities.getBoolean("driverReadback"),
                                backend = capabilities.getString("backend") ?: "unavailable",
                                firmware = capabilities.getString("firmware").orEmpty()
                            ),
                            error = null
                        )
                    }
                    // Pushes the current level again now that the brightness capability is known.
                    apply(false)
                } catch (error: TimeoutCancellationException) {
                    if (bridge?.asBinder() == binder) {
                        releaseBinding()
                        disconnected("Factory hardware service timed out.")
                    }
                } catch (error: CancellationException) {
                    // Real cancellation, for example of the scope, is rethrown to keep structured
                    // concurrency.
                    throw error
                } catch (error: Exception) {
                    if (bridge?.asBinder() == binder) {
                        releaseBinding()
                        disconnected("Factory hardware service is unavailable.")
                    }
                }
            }
        }
        // The binding is kept here so the system can reconnect by itself; onBindingDied instead
        // unbinds and rebinds after 500 ms.
        override fun onServiceDisconnected(name: ComponentName) = disconnected("Factory hardware service disconnected.")
        override fun onBindingDied(name: ComponentName) {
            releaseBinding()
            disconnected("Factory hardware service disconnected.")
            scope.launch {
                delay(500)
                connect()
            }
        }
        override fun onNullBinding(name: ComponentName) {
            releaseBinding()
            disconnected("Factory hardware service is unavailable.")
        }
    }

    /**
     * Unbinding is attempted only while bound, and runCatching absorbs an unbind of a connection
     * that is no longer registered.
     */
    internal fun releaseBinding() {
        bindDeadline?.cancel()
        if (binding) runCatching { appContext.unbindService(connection) }
        binding = false
    }

    fun connect() {
        // attach calls connect for every window, so this guard turns repeated calls into no-ops
        // while bound.
        if (binding) return
        if ("".isBlank()) {
            if (embedded) mutable.update { it.copy(error = "Factory hardware certificate is not configured.") }
            return
        }
        if (!trustedService()) {
            mutable.update { it.copy(error = "Factory hardware service could not be verified.") }
            return
        }
        // bindService can throw, for example a SecurityException; that counts as a failed bind.
        binding = runCatching {
            appContext.bindService(Intent().setComponent(service), connection, Context.BIND_AUTO_CREATE)
        }.getOrDefault(false)
        if (!binding) {
            mutable.update { it.copy(error = "Factory hardware service is unavailable.") }
            return
        }
        // Watchdog: if no verified bridge exists 4 s after binding, the binding is released and a
        // timeout is reported.
        bindDeadline = scope.launch {
            delay(4_000)
            if (bridge == null) {
                releaseBinding()
                disconnected("Factory hardware service timed out.")
            }
        }
    }

    /**
     * With a live bridge only the level is resent; otherwise the binding is rebuilt from scratch.
     */
    fun retryHardware() {
        if (bridge != null) apply(false) else {
            releaseBinding()
            connect()
        }
    }

    /**
     * Incremented by apply and disconnected; each apply captures its value, and a mismatch later
     * marks the result as stale.
     */
    internal var generation = 0L
    private var applying: Job? = null

    private fun windowBrightness(target: Int, authoritative: Boolean) {
        windows.removeAll { it.get() == null }
        windows.forEach { ref ->
            val window = ref.get() ?: return@forEach
            val params = window.attributes
            // Uses the same policy mapping as attach and apply; authoritative is true only when
            // the service can apply or has applied the level.
            params.screenBrightness =
                CalendarHardwarePolicy.windowBrightness(target, authoritative)
            window.attributes = params
        }
    }

    /**
     * Bumping generation and cancelling applying make any in-flight apply ignore its result; state
     * falls back to window-only control with empty capabilities.
     */
    internal fun disconnected(message: String) {
        generation += 1
        applying?.cancel()
        bridge = null
        mutable.update {
            it.copy(
                applying = false,
                actual = null,
                level = "window",
                capabilities = CalendarHardwareCapabilities(),
                error = message
            )
        }
        // Re-applies the last active level to windows as non-authoritative, so the screen keeps
        // the user's level without the service.
        windowBrightness(state.value.active, false)
    }

    /**
     * Captures the current bridge, runs work on IO under the mutex and checks binder identity both
     * before and after the transaction; a reply without ok=true throws with the service's error
     * text.
     */
    suspend fun call(work: (ICalendarHardware) -> Bundle): Bundle {
        val current = bridge ?: throw IllegalStateException("Factory hardware service is unavailable.")
        // Launched in the controller scope rather than the caller's, and cancelled in the finally
        // block whether await returned, threw or timed out.
        val deferred = scope.async(Dispatchers.IO) {
            remoteCalls.withLock {
                ensureActive()
                // Binder identity is compared instead of the proxy, because a reconnect produces a
                // new proxy.
                if (bridge?.asBinder() != current.asBinder()) {
                    throw IllegalStateException("Factory hardware service disconnected.")
                }
                work(current).also {
                    ensureActive()
                    if (bridge?.asBinder() != current.asBinder()) {
                        throw IllegalStateException("Factory hardware service disconnected.")
                    }
                    require(
                        it.getBoolean("ok")
                    ) { it.getString("error") ?: "Hardware operation failed" }
                }
            }
        }
        return try {
            // The 4-second limit covers waiting for the mutex as well; if a previous call holds
            // the lock for 3 s, this one has about 1 s left.
            withTimeout(4_000) { deferred.await() }
        } finally {
            deferred.cancel()
        }
    }

    /**
     * Returns a detach function; the override is cleared only when no other reference to the same
     * window remains, since one window may be attached twice.
     */
    fun attach(window: Window): () -> Unit {
        val ref = WeakReference(window)
        windows += ref
        val params = window.attributes
        params.screenBrightness =
            CalendarHardwarePolicy.windowBrightness(
                state.value.active,
                bridge != null && state.value.capabilities.brightness && state.value.error == null
            )
        window.attributes = params
        // Attaching a window also starts binding, so the first screen shown triggers the
        // connection.
        connect()
        return {
            windows -= ref
            if (windows.none { it.get() === window }) {
                val attributes = window.attributes
                attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                window.attributes = attributes
            }
        }
    }

    fun preview(value: Int) {
        // The preview is clamped by the policy and applied as temporary, which adds a 40 ms
        // debounce and marks the hardware write as temporary.
        mutable.update { it.copy(preview = CalendarHardwarePolicy.brightness(value)) }
        apply(true)
    }

    fun cancelPreview() {
        if (state.value.preview != null) {
            mutable.update { it.copy(preview = null) }
            apply(false)
        }
    }

    /**
     * Persists the clamped level and opens a new cloud handshake: pending set, expected version or
     * -1, a fresh request id, and a bumped operation counter.
     */
    fun commit(value: Int, version: Long? = null) {
        val bounded = CalendarHardwarePolicy.brightness(value)
        prefs.edit()
            .putInt("brightness", bounded)
            .putBoolean("pendingCloud", true)
            .putLong("expectedVersion", version ?: -1L)
            .putString("requestId", UUID.randomUUID().toString())
            .apply()
        mutable.update {
            it.copy(
                saved = bounded,
                preview = null,
                pendingCloud = true,
                conflict = false,
                operation = it.operation + 1
            )
        }
        apply(false)
    }

    /**
     * While a commit is pending, a matching cloud value confirms it, and the first differing value
     * only records its version. Later values go to acceptCloud, and a rejection sets conflict.
     * With nothing pending, a differing cloud value is adopted. Example: saved 60 pending, cloud
     * 60 confirms, cloud 40 with no expected version stores that version.
     */
    fun observeRemote(value: Int, version: Long) {
        val cloud = CalendarHardwarePolicy.brightness(value)
        if (state.value.pendingCloud) {
            if (cloud == state.value.saved) confirmed()
            else if (expectedCloudVersion == null) prefs.edit().putLong("expectedVersion", version).apply()
            else if (!CalendarHardwarePolicy.acceptCloud(
                    true,
                    expectedCloudVersion,
                    version,
                    state.value.saved,
                    cloud
                )
            ) mutable.update { it.copy(conflict = true) }
        } else if (cloud != state.value.saved) {
            prefs.edit().putInt("brightness", cloud).apply()
            mutable.update { it.copy(saved = cloud) }
            apply(false)
        }
    }

    fun confirmed(completedRequest: String? = null) {
        // With a request id given, confirmations for an id that a later commit or retryLocal
        // replaced are ignored.
        if (completedRequest != null && prefs.getString("requestId", null) != completedRequest) return
        prefs.edit().putBoolean("pendingCloud", false).remove("expectedVersion").remove("requestId").apply()
        mutable.update { it.copy(pendingCloud = false, conflict = false) }
    }

    fun useCloud(value: Int) {
        // Clears the pending handshake first, so the cloud value is then taken over as the saved
        // level.
        confirmed()
        prefs.edit().putInt("brightness", value).apply()
        mutable.update { it.copy(saved = value, preview = null) }
        apply(false)
    }

    /**
     * Keeps pending set, but records the new version and request id and bumps operation as commit
     * does.
     */
    fun retryLocal(version: Long) {
        prefs.edit().putLong("expectedVersion", version)
            .putString("requestId", UUID.randomUUID().toString()).apply()
        mutable.update { it.copy(conflict = false, operation = it.operation + 1) }
    }

    suspend fun setAutomaticTime(enabled: Boolean) {
        call { it.setAutomaticTime(enabled) }
    }

    fun resting(active: Boolean) {
        // Re-applies only on a real change of resting.
        if (state.value.resting != active) {
            mutable.update { it.copy(resting = active) }
            apply(false)
        }
    }

    /**
     * The target comes from saved, preview and resting through the policy. Windows and state
     * update at once, the previous job is cancelled and a new token is taken. For temporary writes
     * the 40 ms delay lets rapid previews cancel each other before reaching the service.
     */
    internal fun apply(temporary: Boolean) {
        val current = state.value
        val target = CalendarHardwarePolicy.activeBrightness(
            current.saved,
            current.preview,
            current.resting
        )
        windowBrightness(target, bridge != null && current.capabilities.brightness)
        mutable.update { it.copy(active = target, applying = bridge != null, error = if (bridge == null) it.error else null, actual = null, level = "window") }
        applying?.cancel()
        val token = ++generation
        applying = scope.launch {
            if (temporary) delay(40)
            if (bridge == null) return@launch
            try {
                // The service is also told the level is temporary while resting.
                val response = call { it.setBrightness(target, temporary || current.resting) }
                // A newer apply or a disconnect has superseded this one, so its result is
                // discarded.
                if (token != generation) return@launch
                // A missing value reads as -1 and goes to readbackMatches like any other value.
                val actual = response.getInt("actualPercent", -1)
                if (!CalendarHardwarePolicy.readbackMatches(target, actual)) {
                    throw IllegalArgumentException("Brightness readback did not match")
                }
                // A driver-verified reply is accepted only if the capabilities announced driver
                // readback.
                if (response.getBoolean("driverVerified") && !state.value.capabilities.driverReadback) {
                    throw IllegalArgumentException("Brightness readback did not match")
                }
                mutable.update {
                    it.copy(
                        actual = actual,
                        level = if (response.getBoolean("driverVerified")) "driver" else "system",
                        applying = false,
                        error = null
                    )
                }
                // Only after a matching readback are windows told the hardware level is
                // authoritative.
                windowBrightness(target, true)
            } catch (error: TimeoutCancellationException) {
                if (token == generation) {
                    mutable.update { it.copy(applying = false, error = "Factory hardware service timed out.") }
                    windowBrightness(target, false)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (token == generation) {
                    mutable.update { it.copy(applying = false, error = error.message ?: "Hardware operation failed") }
                    windowBrightness(target, false)
                }
            }
        }
    }

    /**
     * Maps 0..100 to stream steps; with a maximum of 15, a value of 50 gives 7.5, truncated to 7,
     * and a failure to set it is swallowed.
     */
    fun volume(value: Int) {
        val audio = appContext.getSystemService(AudioManager::class.java)!!
        runCatching {
            audio.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * value.coerceIn(0, 100) / 100.0).toInt(),
                0
            )
        }
    }

    fun volume(): Int {
        val audio = appContext.getSystemService(AudioManager::class.java)!!
        // The inverse mapping; coerceAtLeast(1) avoids dividing by zero, and 7 of 15 gives 46, so
        // a round trip can lose precision.
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 /
            audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    }

    /**
     * Firmware is cut to 120 characters and error to 160, and a missing readback becomes JSON
     * null.
     */
    fun diagnostics(): JsonObject = buildJsonObject {
        val current = state.value
        put("targetBrightness", current.saved)
        put("activeBrightness", current.active)
        put("actualBrightness", current.actual?.let { JsonPrimitive(it) } ?: JsonNull)
        put("backend", current.capabilities.backend)
        put("level", current.level)
        put("driverVerified", current.level == "driver")
        put("embedded", embedded)
        put("pendingCloud", current.pendingCloud)
        put("firmware", current.capabilities.firmware.take(120))
        put("error", current.error?.take(160)?.let { JsonPrimitive(it) } ?: JsonNull)
    }

    companion object {
        @Volatile private var instance: CalendarDisplayHardware? = null

        fun get(context: Context): CalendarDisplayHardware =
            instance ?: synchronized(this) {
                instance ?: CalendarDisplayHardware(context).also { instance = it }
            }

        /**
         * Only packages whose name starts with this prefix use the controller.
         */
        fun applicable(context: Context): Boolean =
            context.applicationContext.packageName.startsWith("app.lorsaza.calendar.display")
    }
}
