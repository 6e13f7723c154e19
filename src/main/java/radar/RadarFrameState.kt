/*
 * Immutable snapshot of radar UI state, replaced by a copy on each change; currentFrameLabel is
 * empty when currentIndex is out of range.
 */
package radar

data class RadarFrameState(
    val frames: List<RadarFrame> = emptyList(),
    val isRadarEnabled: Boolean = true,
    val isPlaying: Boolean = false,
    val isOpacityHigh: Boolean = true,
    val currentIndex: Int = 0,
    val observationIndex: Int = 0
) {
    val currentFrameLabel: String
        get() = frames.getOrNull(currentIndex)?.label.orEmpty()

    val hasFrames: Boolean
        get() = frames.isNotEmpty()

    val hasPlayableFrames: Boolean
        get() = isRadarEnabled && hasFrames
}
