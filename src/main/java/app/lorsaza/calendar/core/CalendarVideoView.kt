/*
 * Plays a local video file on a TextureView, using a matrix to scale and place the picture, and
 * reports the first frame, completion and failure through callbacks. A MediaPlayer is created only
 * when the surface texture becomes available and is released when the texture is destroyed, so one
 * view may build several players over its life. Play state, mute, volume and the last position are
 * kept in fields that outlive each player. This lets control() be called before preparation and
 * lets a rebuilt player resume where the previous one stopped. After close(), no new player is
 * created.
 */
package app.lorsaza.calendar.core

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import java.io.File
import kotlin.math.max
import kotlin.math.min

class CalendarVideoView(
    context: Context,
    private val file: File,
    private val muted: Boolean,
    private val onReady: () -> Unit,
    private val onEnded: () -> Unit,
    private val onError: () -> Unit,
    private val fit: String = "contain",
    private val focalX: Float = 0.5f,
    private val focalY: Float = 0.5f,
    private val startPosition: Long = 0L,
    volume: Float = 1f,
    playWhenReady: Boolean = true,
) : TextureView(context), TextureView.SurfaceTextureListener {
    private var decoder: MediaPlayer? = null
    private var output: Surface? = null
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Only the prepared listener sets this. control() and position() use the player only while it
     * is true, because MediaPlayer rejects those calls before it is prepared.
     */
    private var prepared = false
    private var rendering = false
    /**
     * Together with rendering, this makes firstFrame fire at most once per player. releaseDecoder
     * clears both flags so the next player can report again.
     */
    private var reported = false
    private var closed = false
    /**
     * Carries the position across player rebuilds. position() returns it whenever there is no
     * prepared player.
     */
    private var resumePosition = startPosition
    private var silence = muted
    private var playing = playWhenReady
    private var volume = volume.coerceIn(0f, 1f)

    init {
        isOpaque = false
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        if (closed) return
        try {
            val nextOutput = Surface(texture)
            output = nextOutput
            val nextDecoder = MediaPlayer()
            decoder = nextDecoder
            nextDecoder.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build(),
            )
            nextDecoder.setSurface(nextOutput)
            nextDecoder.setOnVideoSizeChangedListener { _, nextWidth, nextHeight ->
                videoWidth = nextWidth
                videoHeight = nextHeight
                fit()
            }
            nextDecoder.setOnPreparedListener { player ->
                if (closed) return@setOnPreparedListener
                prepared = true
                player.isLooping = false
                player.setVolume(if (silence) 0f else volume, if (silence) 0f else volume)
                if (resumePosition > 0L) {
                    // The seek is clamped to the clip's duration. For example, a saved 9000 ms on
                    // a 6000 ms clip seeks to 6000.
                    player.seekTo(resumePosition.coerceAtMost(player.duration.toLong()).toInt())
                }
                if (playing) player.start()
            }
            nextDecoder.setOnInfoListener { _, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    rendering = true
                }
                // Returning false leaves the info event unhandled.
                false
            }
            nextDecoder.setOnCompletionListener {
                if (!closed) onEnded()
            }
            nextDecoder.setOnErrorListener { _, _, _ ->
                if (!closed) {
                    onError()
                    close()
                }
                // Returning true marks the error as handled, so the player does not also call the
                // completion listener.
                true
            }
            nextDecoder.setDataSource(file.path)
            nextDecoder.prepareAsync()
        } catch (_: Exception) {
            onError()
            close()
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = fit()

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        releaseDecoder()
        // Returning true tells the TextureView that the texture can be released now.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        if (!closed && rendering && !reported) {
            reported = true
            onReady()
        }
    }

    fun position(): Long = try {
        decoder?.takeIf { prepared }?.currentPosition?.toLong() ?: resumePosition
    } catch (_: Throwable) {
        resumePosition
    }

    fun control(playWhenReady: Boolean, muted: Boolean, volume: Float) {
        silence = muted
        playing = playWhenReady
        this.volume = volume.coerceIn(0f, 1f)
        // Before preparation, only the fields change. The prepared listener applies them to the
        // player later.
        if (!prepared) return
        try {
            decoder?.setVolume(if (muted) 0f else this.volume, if (muted) 0f else this.volume)
            if (playing) decoder?.start() else decoder?.pause()
        } catch (_: Throwable) {
        }
    }

    // Scales the video to fit or cover the view and places it according to the focal point.
    private fun fit() {
        // Does nothing until both the view size and the video size are known. The size-changed
        // listeners call it again once they are.
        if (width <= 0 || height <= 0 || videoWidth <= 0 || videoHeight <= 0) return
        val scale = if (fit == "cover") {
            max(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
        } else {
            min(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
        }
        val scaled = Matrix().apply {
            // TextureView stretches the video to fill the view by default, so the chosen scale is
            // divided by the view size. For example, a 1920x1080 video in a 1080x1080 view with
            // contain gives a scale of 0.5625 and a matrix of 1 by 0.5625. A centred focal point
            // then shifts y by (1080-607.5)*0.5 = 236.25.
            setScale(videoWidth * scale / width, videoHeight * scale / height)
            postTranslate(
                (width - videoWidth * scale) * focalX.coerceIn(0f, 1f),
                (height - videoHeight * scale) * focalY.coerceIn(0f, 1f),
            )
        }
        setTransform(scaled)
    }

    private fun releaseDecoder() {
        // The position is saved before prepared is cleared, because position() reads the player
        // only while prepared is true.
        resumePosition = position()
        rendering = false
        reported = false
        prepared = false
        val player = decoder
        decoder = null
        // Listeners are detached before release so the old player cannot call back into this view.
        player?.setOnPreparedListener(null)
        player?.setOnInfoListener(null)
        player?.setOnCompletionListener(null)
        player?.setOnErrorListener(null)
        player?.release()
        output?.release()
        output = null
    }

    fun close() {
        if (closed) return
        // Repeat calls return at once. The closed flag then stops onSurfaceTextureAvailable from
        // building another player.
        releaseDecoder()
        closed = true
    }
}
