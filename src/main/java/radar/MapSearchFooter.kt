/*
 * Draws a radar playback footer: a centred time label above a slider that has a play/pause button,
 * a track with a progress fill and a thumb, and scale labels around an observation frame.
 * RadarFooter places the text and RadarTimeSlider inside a fixed-height box that consumes pointer
 * events. RadarTimeSlider turns sliderIndex into an x position through fractionOf, and turns touch
 * x back into an index that it reports through onSeek. SliderScales picks which scale labels exist
 * for the given observationIndex and sliderCount. The caller owns the play state and the index:
 * the slider only reads isPlaying and sliderIndex and asks for changes through onTogglePlay and
 * onSeek.
 */
package radar

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.R
import kotlin.math.roundToInt

/**
 * Used as the footer box's fixed height.
 */
val FooterPadding: Dp = 85.dp

/**
 * Maps a frame index onto 0..1 along the track. For example, 5 frames and index 2 give 2 / 4 =
 * 0.5. Counts of 0 or 1 give 0, which avoids dividing by zero and puts a single frame at the track
 * start. The index is not clamped here, so callers clamp it or filter it first.
 */
internal fun fractionOf(
    sliderCount: Int,
    sliderIndex: Int,
): Float = if (sliderCount > 1) {
    sliderIndex.toFloat() / (sliderCount - 1)
} else {
    0f
}

@Composable
fun RadarFooter(
    timeText: String,
    isPlaying: Boolean,
    sliderCount: Int,
    sliderIndex: Int,
    observationIndex: Int,
    onTogglePlay: () -> Unit,
    onSeek: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Children are placed with offsets from the top of the footer, not stacked by layout: the time
    // line box spans 12dp to 26dp, and the slider starts at 30dp.
    val timeTopPadding = 12.dp
    val sliderTopPadding = 30.dp
    val sliderHorizontalPadding = 16.dp

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(FooterPadding)
            .consumePointerEvents()
            .background(colorResource(R.color.radar_footer_background)),
    ) {
        BasicText(
            text = timeText,
            modifier = Modifier
                .offset(y = timeTopPadding)
                .fillMaxWidth()
                .lineBoxHeight(14.dp),
            style = TextStyle(
                color = colorResource(R.color.radar_footer_time_text),
                fontFamily = LocalNotoSansJp.current,
                fontSize = 14.dp.asFixedTextSize(),
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.28.dp.asFixedTextSize(),
                textAlign = TextAlign.Center,
            ),
            maxLines = 1,
        )

        // Padding is applied after the offset, so the slider's maxWidth is the footer width minus
        // 32dp.
        RadarTimeSlider(
            isPlaying = isPlaying,
            sliderCount = sliderCount,
            sliderIndex = sliderIndex,
            observationIndex = observationIndex,
            onTogglePlay = onTogglePlay,
            onSeek = onSeek,
            modifier = Modifier
                .offset(y = sliderTopPadding)
                .padding(horizontal = sliderHorizontalPadding),
        )
    }
}

@Composable
internal fun RadarTimeSlider(
    isPlaying: Boolean,
    sliderCount: Int,
    sliderIndex: Int,
    observationIndex: Int,
    onTogglePlay: () -> Unit,
    onSeek: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val sliderHeight = 49.dp
    val playButtonSize = 28.dp
    val playButtonTouchHeight = 44.dp
    val playIconSize = 16.dp
    val trackStart = 36.dp
    val trackEndPadding = 8.dp
    val trackHeight = 4.dp
    val trackCenterY = 14.dp
    val thumbSize = 16.dp
    val scaleWidth = 31.dp
    val scaleTop = 21.dp
    val tickHeight = 4.dp
    val labelTop = 8.dp
    val labelHeight = 10.dp
    val unitHeight = 8.dp
    val labelFontSize = 10.dp
    val unitFontSize = 8.dp
    // With label 10dp and unit 8dp, baselineOffset gives (10 - 8) * 0.2 = 0.4dp, which is rounded
    // to whole pixels, for example 1px at density 2.625.
    val unitBaselineOffsetPx = with(LocalDensity.current) {
        baselineOffset(labelFontSize, unitFontSize).roundToPx()
    }
    val trackColor = colorResource(R.color.radar_slider_track)
    val progressColor = colorResource(R.color.radar_slider_progress)
    val thumbColor = colorResource(R.color.radar_slider_thumb)
    val scaleColor = colorResource(R.color.radar_slider_scale)

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(sliderHeight),
    ) {
        val availableWidth = maxWidth
        // Clamped so that a very narrow slider gives an empty track instead of a negative width.
        // For example, a maxWidth of 328dp gives 328 - 36 - 8 = 284dp.
        val trackWidth = (availableWidth - trackStart - trackEndPadding).coerceAtLeast(0.dp)
        val halfScaleWidth = scaleWidth / 2
        // The track runs between the centres of the first and last scale labels.
        val trackStartX = trackStart + halfScaleWidth
        // Continuing the example, the track spans 36 + 15.5 = 51.5dp to 36 + 284 - 15.5 = 304.5dp,
        // so usableWidth is 253dp. When trackWidth is under 31dp, usableWidth goes negative.
        val trackEndX = trackStart + trackWidth - halfScaleWidth
        val usableWidth = trackEndX - trackStartX
        // The index is clamped to 0..sliderCount-1, or to 0 when the count is 0. With 13 frames
        // and index 6, the fraction is 0.5, so thumbX is 51.5 + 126.5 = 178dp.
        val thumbX = usableWidth *
            fractionOf(sliderCount, sliderIndex.coerceIn(0, (sliderCount - 1).coerceAtLeast(0))) + trackStartX

        // Children draw in order, so the progress bar covers the grey track, and the thumb drawn
        // later covers both the track and the scales.
        Box(
            modifier = Modifier
                .offset(x = trackStartX, y = trackCenterY - trackHeight / 2)
                .size(usableWidth.coerceAtLeast(0.dp), trackHeight)
                .background(trackColor, CircleShape),
        )
        // Fills from the track start up to the thumb centre. It is clamped at zero width, so index
        // 0 draws nothing.
        Box(
            modifier = Modifier
                .offset(x = trackStartX, y = trackCenterY - trackHeight / 2)
                .size((thumbX - trackStartX).coerceAtLeast(0.dp), trackHeight)
                .background(progressColor, CircleShape),
        )

        for (entry in SliderScales(observationIndex, sliderCount)) {
            // Each column is scaleWidth wide and is shifted left by half of that, so its centre,
            // and therefore its 1dp tick, sits exactly at the frame's x on the track.
            Column(
                modifier = Modifier
                    .offset(
                        x = trackStartX + usableWidth * fractionOf(sliderCount, entry.frameIndex) - halfScaleWidth,
                        y = scaleTop,
                    )
                    .width(scaleWidth),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Canvas(modifier = Modifier.size(1.dp, tickHeight)) {
                    drawRect(color = scaleColor, topLeft = Offset.Zero, size = size)
                }
                // The Column already places the row below the 4dp tick, so subtracting tickHeight
                // puts the label top at labelTop below scaleTop.
                Row(
                    modifier = Modifier
                        .offset(y = labelTop - tickHeight)
                        .lineBoxHeight(labelHeight),
                ) {
                    BasicText(
                        text = entry.value,
                        modifier = Modifier
                            .alignByBaseline()
                            .lineBoxHeight(labelHeight),
                        style = TextStyle(
                            color = scaleColor,
                            fontFamily = LocalNotoSansJp.current,
                            fontSize = labelFontSize.asFixedTextSize(),
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.2.dp.asFixedTextSize(),
                        ),
                        maxLines = 1,
                    )
                    // The "now" entry is built with an empty unit, so it shows only its value.
                    if (entry.unit.isNotEmpty()) {
                        BasicText(
                            text = entry.unit,
                            modifier = Modifier
                                .alignBy { it[FirstBaseline] + unitBaselineOffsetPx }
                                .lineBoxHeight(unitHeight),
                            style = TextStyle(
                                color = scaleColor,
                                fontFamily = LocalNotoSansJp.current,
                                fontSize = unitFontSize.asFixedTextSize(),
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.16.dp.asFixedTextSize(),
                            ),
                            maxLines = 1,
                        )
                    }
                }
            }
        }

        // Centred on thumbX and on the track line.
        Box(
            modifier = Modifier
                .offset(x = thumbX - thumbSize / 2, y = trackCenterY - thumbSize / 2)
                .size(thumbSize)
                .background(thumbColor, CircleShape),
        )

        // trackCenterY - playButtonSize / 2 is 0, so the 28dp circle is centred on the track line.
        // The 44dp touch area extends below the circle, and TopCenter keeps the circle at its top.
        Box(
            modifier = Modifier
                .offset(y = trackCenterY - playButtonSize / 2)
                .mapSearchClickable(onTogglePlay)
                .size(playButtonSize, playButtonTouchHeight),
            contentAlignment = Alignment.TopCenter,
        ) {
            Box(
                modifier = Modifier
                    .size(playButtonSize)
                    .background(colorResource(R.color.radar_footer_background), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                if (isPlaying) {
                    // Pause icon: two bars centred in the canvas.
                    Canvas(modifier = Modifier.size(playIconSize)) {
                        val iconWidth = 3.dp.toPx()
                        val iconHeight = 9.333.dp.toPx()
                        val iconGap = 2.dp.toPx()
                        // The two 3dp bars and the 2dp gap total 8dp. In the 16dp canvas this
                        // gives a left edge at 4dp and a top at about 3.33dp.
                        val iconLeft = (size.width - ((iconWidth * 2f) + iconGap)) / 2f
                        val iconTop = (size.height - iconHeight) / 2f

                        drawRect(
                            color = thumbColor,
                            topLeft = Offset(iconLeft, iconTop),
                            size = Size(iconWidth, iconHeight),
                        )
                        drawRect(
                            color = thumbColor,
                            topLeft = Offset(iconLeft + iconWidth + iconGap, iconTop),
                            size = Size(iconWidth, iconHeight),
                        )
                    }
                } else {
                    Image(
                        painter = painterResource(R.drawable.ic_radar_play),
                        contentDescription = null,
                        modifier = Modifier.size(playIconSize),
                    )
                }
            }
        }

        val density = LocalDensity.current
        // The pointerInput block restarts only when sliderCount or the track ends change. Reading
        // the index and the callback through these states gives the gesture coroutine their latest
        // values without restarting it in the middle of a drag.
        val currentIndex by rememberUpdatedState(sliderIndex)
        val currentOnSeek by rememberUpdatedState(onSeek)

        // Starts right after the play button, so touches on the button toggle playback and never
        // seek. The box spans the rest of the width at the full touch height.
        Box(
            modifier = Modifier
                .offset(x = playButtonSize)
                .size((availableWidth - playButtonSize).coerceAtLeast(0.dp), playButtonTouchHeight)
                .pointerInput(sliderCount, trackStartX, trackEndX) {
                    val playButtonPx = with(density) { playButtonSize.toPx() }
                    val trackStartPx = with(density) { trackStartX.toPx() }
                    val trackEndPx = with(density) { trackEndX.toPx() }

                    // Pointer x is relative to this box, which starts right after the play button.
                    fun seekToPosition(x: Float) {
                        if (sliderCount <= 1) return
                        val trackWidthPx = trackEndPx - trackStartPx
                        if (trackWidthPx <= 0f) return
                        // Adding playButtonPx converts box-relative x into slider coordinates. At
                        // density 1, with the track from 51.5 to 304.5 and 13 frames, x = 150
                        // gives (28 + 150 - 51.5) / 253 = 0.5, and 0.5 * 12 = 6. Touches past
                        // either end clamp to the first or last frame.
                        val index = (((playButtonPx + x - trackStartPx) / trackWidthPx).coerceIn(0f, 1f) *
                            (sliderCount - 1)).roundToInt()
                        // A drag that stays within one frame's range calls onSeek only once,
                        // because repeated positions produce the same index.
                        if (index != currentIndex) {
                            currentOnSeek(index)
                        }
                    }

                    awaitEachGesture {
                        // Accepts the press even if another handler has already consumed it. Each
                        // drag move then seeks again until that pointer lifts.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        seekToPosition(down.position.x)
                        down.consume()
                        drag(down.id) { change ->
                            seekToPosition(change.position.x)
                            change.consume()
                        }
                    }
                },
        )
    }
}

// Scale labels at -6, -3, 0, +3 and +6 frames around the base index, limited to existing frames.
@Composable
private fun SliderScales(
    observationIndex: Int,
    sliderCount: Int,
): List<SliderScaleEntry> = listOf(
    Triple(
        stringResource(R.string.radar_scale_minus6_value),
        stringResource(R.string.radar_scale_minus6_unit),
        -6,
    ),
    Triple(
        stringResource(R.string.radar_scale_minus3_value),
        stringResource(R.string.radar_scale_minus3_unit),
        -3,
    ),
    Triple(stringResource(R.string.radar_scale_now_value), "", 0),
    Triple(
        stringResource(R.string.radar_scale_plus3_value),
        stringResource(R.string.radar_scale_plus3_unit),
        3,
    ),
    Triple(
        stringResource(R.string.radar_scale_plus6_value),
        stringResource(R.string.radar_scale_plus6_unit),
        6,
    ),
).mapNotNull { (value, unit, offset) ->
    val frameIndex = offset + observationIndex
    // Labels for frames outside 0 until sliderCount are dropped. For example, observationIndex 4
    // removes the -6 label, since it maps to frame -2.
    if (frameIndex >= 0 && frameIndex < sliderCount) {
        // mapNotNull keeps the list order from -6 to +6, so the surviving labels run left to right
        // along the track.
        SliderScaleEntry(value, unit, frameIndex)
    } else {
        null
    }
}

/**
 * Takes every touch in the footer, so none reaches the map below.
 */
internal fun Modifier.consumePointerEvents(): Modifier = pointerInput(Unit) {
    // The loop never returns on its own and ends only when the modifier's pointer coroutine is
    // cancelled. It marks every change consumed in the main pass, after children such as the seek
    // box have handled it.
    awaitPointerEventScope {
        while (true) {
            awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}

/**
 * How far the unit's baseline sits above the value's, so that the bottoms of both texts' descents
 * line up: a font's descent is about a fifth of its size.
 */
internal fun baselineOffset(labelSize: Dp, unitSize: Dp): Dp = (labelSize - unitSize) * 0.2f
