/*
 * Drives radar frame playback and keeps one tile surface showing the selected frame's URL
 * template. State is held in a Compose MutableState that each action replaces with a copy, so
 * observers see every change. setFrames picks the starting frame, selectFrame moves between
 * frames, and updateSurface pushes the current template, opacity and radar visibility to the
 * attached surface. Playback reposts a Runnable through the Scheduler every 2 seconds until the
 * last frame is reached or playback is stopped.
 */
package radar

import com.google.android.gms.maps.GoogleMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class RadarController(
    private val scheduler: Scheduler = HandlerScheduler()
) {

    private var surface: TileSurface? = null
    /**
     * Index of the final frame; when selectFrame lands on it, playback stops instead of running
     * on.
     */
    private var lastFrameIndex: Int? = null
    /**
     * Template on screen now; selectFrame rebuilds the overlay only when the new frame's template
     * differs.
     */
    private var currentUrlTemplate: String? = null

    private val _state: MutableState<RadarFrameState> = mutableStateOf(RadarFrameState())
    val state get() = _state.value

    private val frameAdvancer = object : Runnable {
        override fun run() {
            val frameCount = state.frames.size
            if (frameCount == 0) {
                stopPlayback()
                return
            }

            // With 5 frames at index 3 this selects 4, which equals lastFrameIndex, so selectFrame
            // stops playback and no repost follows; starting from index 4 wraps to 0 and
            // continues.
            selectFrame((state.currentIndex + 1) % frameCount, stopPlayback = false)

            if (state.isPlaying) {
                scheduler.postDelayed(this, 2_000L)
            }
        }
    }

    fun setState(new: RadarFrameState) { _state.value = new }

    fun detach() {
        scheduler.cancel(frameAdvancer)
        setState(state.copy(isPlaying = false))
        removeSurface()
        // The overlay is removed and the cache cleared before the reference is dropped, because
        // afterwards neither can be reached.
        surface?.clearCache()
        surface = null
    }

    fun setFrames(newFrames: List<RadarFrame>) {
        surface?.clearCache()

        if (newFrames.isEmpty()) {
            stopPlayback()
            setState(
                state.copy(
                    frames = newFrames,
                    currentIndex = 0,
                    observationIndex = 0
                )
            )
            lastFrameIndex = null
            currentUrlTemplate = null
            removeSurface()
            return
        }

        // When no frame is flagged current, the middle one is used, e.g. 7 frames start at index
        // 3.
        val targetIndex = newFrames.indexOfFirst { it.isCurrent }.let {
            if (it < 0) newFrames.size / 2 else it
        }

        setState(
            state.copy(
                frames = newFrames,
                currentIndex = targetIndex,
                observationIndex = targetIndex
            )
        )
        lastFrameIndex = newFrames.size - 1

        currentUrlTemplate = newFrames[targetIndex].tileUrlTemplate
        updateSurface()
    }

    fun selectFrame(index: Int, stopPlayback: Boolean = true) {
        val frames = state.frames
        if (frames.isEmpty()) return
        if (stopPlayback && state.isPlaying) stopPlayback()

        val clamped = index.coerceIn(0, frames.lastIndex)

        setState(
            state.copy(
                currentIndex = clamped
            )
        )

        val urlTemplate = frames[clamped].tileUrlTemplate
        if (urlTemplate != currentUrlTemplate) {
            currentUrlTemplate = urlTemplate
            updateSurface()
        } else {
            // Same template: only the map's tile cache is cleared and the overlay stays in place.
            surface?.stop()
        }

        if (lastFrameIndex != null && clamped >= lastFrameIndex!!) stopPlayback()
    }

    fun setRadarEnabled(enabled: Boolean) {
        setState(
            state.copy(
                isRadarEnabled = enabled
            )
        )

        if (state.isPlaying) stopPlayback()
        updateSurface()
    }

    fun togglePlay() {
        if (state.isPlaying) stopPlayback() else play()
    }

    fun toggleOpacity() {
        setState(
            state.copy(
                isOpacityHigh = !state.isOpacityHigh
            )
        )

        updateSurface()
    }

    fun play() {
        if (state.frames.isEmpty()) return
        setState(state.copy(isPlaying = true))
        // Cancelling first keeps repeated play calls from stacking a second pending advance.
        scheduler.cancel(frameAdvancer)
        scheduler.postDelayed(frameAdvancer, 2_000L)
    }

    private fun stopPlayback() {
        setState(state.copy(isPlaying = false))
        scheduler.cancel(frameAdvancer)
    }

    fun attachToMap(map: GoogleMap) {
        attachSurface(MapTileSurface(map))
    }

    fun attachSurface(tileSurface: TileSurface) {
        surface?.remove()
        surface = tileSurface
        updateSurface()
    }

    private fun updateSurface() {
        // A null or blank template leaves any existing overlay untouched.
        val urlTemplate = currentUrlTemplate?.takeIf { it.isNotBlank() } ?: return

        surface?.show(
            urlTemplate,
            overlayOpacity,
            state.isRadarEnabled
        )
    }
    private fun removeSurface() {
        surface?.remove()
    }

    /**
     * Used as overlay transparency: high opacity gives 0.0 (fully opaque tiles), low gives 0.5.
     */
    val overlayOpacity: Float
        get() = if (state.isOpacityHigh) 0.0f else 0.5f

}
