/*
 * Provides a composable voice-input control that records up to 30 seconds of microphone audio,
 * sends it as Base64 PCM to the caller's suspend `request` for transcription, and passes an
 * accepted transcript to `apply`. A `VoicePhase` state drives the UI: Idle, optionally Permission,
 * then Recording, Processing while the stop flag takes effect, Ready, Sending, and Review.
 * `clear()` returns everything to Idle from any phase. `captureVoice` runs on the IO dispatcher
 * and polls an `AtomicBoolean` shared with the UI, which is how Stop and `clear` end its read
 * loop. Lifecycle ON_STOP and disposal both call `clear`, so leaving the screen signals any
 * recording to stop.
 */
package app.lorsaza.calendar.core

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CalendarVoiceInput(
    enabled: Boolean,
    request: suspend (String) -> String,
    apply: (String) -> Unit
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    var phase by remember { mutableStateOf(VoicePhase.Idle) }
    var message by remember { mutableStateOf("") }
    var transcript by remember { mutableStateOf("") }
    var pcm by remember { mutableStateOf("") }
    // Each `start` creates a fresh flag, so a capture that `clear` abandoned keeps its own flag
    // true even after a new recording begins.
    var stop by remember { mutableStateOf<AtomicBoolean?>(null) }
    var work by remember { mutableStateOf<Job?>(null) }

    // The flag is set before the job is cancelled because the blocking read loop inside
    // `withContext(Dispatchers.IO)` does not check cancellation and only exits once it sees the
    // flag.
    fun clear() {
        stop?.set(true)
        work?.cancel()
        stop = null
        work = null
        pcm = ""
        message = ""
        transcript = ""
        phase = VoicePhase.Idle
    }

    fun start() {
        val finish = AtomicBoolean()
        stop = finish
        phase = VoicePhase.Recording
        work = scope.launch {
            try {
                pcm = withContext(Dispatchers.IO) { captureVoice(finish) }
                phase = VoicePhase.Ready
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                clear()
                // `check` failures in `captureVoice` throw with the lambda's text as the message,
                // so only the too-short-recording case keeps its own text; every other failure,
                // including permission or read errors, becomes the microphone message.
                message = if (error.message == INVALID_VOICE) INVALID_VOICE else UNAVAILABLE_MIC
            }
        }
    }

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted ->
        if (phase == VoicePhase.Permission) {
            if (granted) {
                start()
            } else {
                clear()
                message = UNAVAILABLE_MIC
            }
        }
    }
    // Keyed on the lifecycle, so a new lifecycle owner removes the old observer and clears before
    // the new one is registered.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                clear()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            clear()
        }
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        when (phase) {
            VoicePhase.Idle -> TextButton(
                onClick = {
                    message = ""
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        start()
                    } else {
                        phase = VoicePhase.Permission
                        permission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
                enabled = enabled
            ) { Text(calendarText("Record")) }
            VoicePhase.Recording -> {
                Text(calendarText("Recording up to 30 seconds…"), style = MaterialTheme.typography.bodySmall)
                // The phase changes first so the Stop button disappears at once; Ready is set only
                // when the capture returns after seeing the flag.
                TextButton(onClick = { phase = VoicePhase.Processing; stop?.set(true) }) {
                    Text(calendarText("Stop"))
                }
            }
            VoicePhase.Ready -> {
                Text(calendarText("Transcribing sends this recording to OpenAI."), style = MaterialTheme.typography.bodySmall)
                TextButton(
                    onClick = {
                        phase = VoicePhase.Sending
                        message = ""
                        work = scope.launch {
                            try {
                                // `pcm` is emptied only after a successful request, so a failure
                                // returns to Ready with the recording kept for another try.
                                transcript = request(pcm)
                                pcm = ""
                                if (transcript.isEmpty()) {
                                    clear()
                                    message = "No speech was recognized. Record again or type the event."
                                } else {
                                    phase = VoicePhase.Review
                                }
                            } catch (cancelled: CancellationException) {
                                throw cancelled
                            } catch (error: Exception) {
                                phase = VoicePhase.Ready
                                // Only a `CalendarAPIError` with code `ai_voice_invalid` maps to
                                // the length message; any other error, API or not, shows the
                                // transcription-unavailable text.
                                message = if ((error as? CalendarAPIError)?.code == "ai_voice_invalid") INVALID_VOICE else UNAVAILABLE_VOICE
                            }
                        }
                    },
                    enabled = enabled
                ) { Text(calendarText("Transcribe")) }
            }
            VoicePhase.Sending -> Text(calendarText("Transcribing…"), style = MaterialTheme.typography.bodySmall)
            VoicePhase.Review -> {
                Text(transcript)
                // `apply` must run before `clear`, because `clear` empties `transcript`.
                TextButton(
                    onClick = {
                        apply(transcript)
                        clear()
                    },
                    enabled = enabled
                ) { Text(calendarText("Use transcript")) }
            }
            // These phases show no controls of their own, but the clear button below still appears
            // for them.
            VoicePhase.Permission, VoicePhase.Processing -> Unit
        }
        if (phase != VoicePhase.Idle) {
            TextButton(onClick = ::clear) {
                Text(calendarText("Clear voice input"))
            }
        }
        if (message.isNotEmpty()) Text(calendarText(message), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Returns the recording as Base64 of little-endian 16-bit mono PCM at 16 kHz, or throws
 * `IllegalStateException` carrying one of the message constants.
 */
private fun captureVoice(stop: AtomicBoolean): String {
    val bytes = AudioRecord.getMinBufferSize(
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT
    )
    // `getMinBufferSize` reports failure as a negative error code, so any value of zero or less
    // means the format is unsupported.
    check(bytes > 0) { UNAVAILABLE_MIC }
    // 6,400 bytes is 3,200 samples, 200 ms of audio at 16 kHz mono, as the lower bound.
    val recorder = AudioRecord.Builder()
        .setAudioSource(MediaRecorder.AudioSource.MIC)
        .setAudioFormat(
            AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build()
        )
        .setBufferSizeInBytes(bytes.coerceAtLeast(6_400))
        .build()
    val output = ByteArrayOutputStream()
    try {
        check(recorder.state == AudioRecord.STATE_INITIALIZED) { UNAVAILABLE_MIC }
        // A stop requested before recording starts returns an empty string without touching the
        // microphone.
        if (stop.get()) return ""
        recorder.startRecording()
        check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) { UNAVAILABLE_MIC }
        // Each read takes up to 1,600 samples (100 ms); the byte buffer holds exactly two bytes
        // per sample.
        val samples = ShortArray(1_600)
        val buffer = ByteArray(3_200)
        // The clock deadline and `MAX_BYTES` both cap length at 30 seconds, whichever is reached
        // first.
        val deadline = SystemClock.elapsedRealtime() + 30_000
        while (
            !stop.get() &&
            output.size() < MAX_BYTES &&
            SystemClock.elapsedRealtime() < deadline
        ) {
            // The last read is shortened so output never passes `MAX_BYTES`: with 800 bytes left,
            // only 400 samples are requested.
            val count = recorder.read(
                samples,
                0,
                minOf(samples.size, (MAX_BYTES - output.size()) / 2),
                AudioRecord.READ_BLOCKING
            )
            // Negative counts are `AudioRecord` error codes; a zero count is also treated as
            // failure so the loop cannot spin without progress.
            check(count > 0) { UNAVAILABLE_MIC }
            // Store each 16-bit sample as little-endian bytes.
            for (index in 0 until count) {
                val value = samples[index].toInt()
                // A sample of -2 (0xFFFE) is written as 0xFE then 0xFF.
                buffer[index * 2] = value.toByte()
                buffer[index * 2 + 1] = (value shr 8).toByte()
            }
            output.write(buffer, 0, count * 2)
        }
    } finally {
        // The nested `finally` releases the recorder even if `stop()` throws.
        try {
            if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) recorder.stop()
        } finally {
            recorder.release()
        }
    }
    // 16,000 bytes is 8,000 samples, half a second at 16 kHz, the minimum the `INVALID_VOICE` text
    // states.
    check(output.size() >= 16_000) { INVALID_VOICE }
    // `NO_WRAP` yields a single line without embedded newlines.
    return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
}

private const val SAMPLE_RATE = 16_000
/**
 * 30 seconds × 16,000 samples × 2 bytes = 960,000 bytes.
 */
private const val MAX_BYTES = 30 * SAMPLE_RATE * 2
private const val UNAVAILABLE_MIC = "Microphone recording is unavailable. Type the event instead."
private const val UNAVAILABLE_VOICE = "Voice transcription is unavailable. Type the event instead."
private const val INVALID_VOICE = "Record between half a second and 30 seconds of audio."
