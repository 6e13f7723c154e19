/*
 * Builds the map's overlay controls in Compose. The screen function loads the Noto Sans JP family
 * once and provides it, then MapSearchControls places a legend and three button columns in the
 * corners of a full-size Box, with a time slider along the bottom. All state comes in through
 * MapSearchControlsState and RadarFrameState, and every tap goes out through
 * RadarControlCallbacks, so the only thing held here is the remembered font. Whether frames can
 * play decides the legend, the play button and the footer, and it lifts both bottom columns.
 */
package radar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.R

/**
 * Takes the whole state and callback set and only adds the font local before delegating, so a
 * recomposition with new state reuses the remembered font.
 */
@Composable
fun MapSearchControlsScreen(
    uiState: MapSearchControlsState,
    radarState: RadarFrameState,
    callbacks: RadarControlCallbacks
) {
    val assets = LocalContext.current.assets
    // The font family is built from the app's assets once per AssetManager
    val fontFamily = remember(assets) { loadNotoSansJp(assets) }
    // Composables below read LocalNotoSansJp.current, so they must be called inside this
    // provider.
    CompositionLocalProvider(LocalNotoSansJp provides fontFamily) {
        MapSearchControls(uiState, radarState, callbacks)
    }
}

/**
 * Each group is placed by alignment inside one Box. The two top groups share topPadding and the
 * two bottom groups share one bottom padding, so the left and right sides line up. For example,
 * with a topInset of 24dp the top controls start at 8 + 24 = 32dp.
 */
@Composable
private fun MapSearchControls(
    state: MapSearchControlsState,
    radar: RadarFrameState,
    actions: RadarControlCallbacks
) {
    // Bottom buttons are lifted above the time slider while it is shown
    val sliderOffset = if (radar.hasPlayableFrames) FooterPadding else 0.dp
    // topInset is added so the top controls sit below the inset area.
    val topPadding = MapSearchDimens.TopMargin + state.topInset

    Box(modifier = Modifier.fillMaxSize()) {
        // The legend is shown only in radar mode and shares topPadding with the right-hand
        // column, so both start at the same height.
        if (radar.hasPlayableFrames) {
            // The legend only reads isLegendExpanded, so a toggle has visible effect only if the
            // callback changes that state.
            RadarLegend(
                state.isLegendExpanded,
                actions.onToggleLegend,
                Modifier
                    .align(Alignment.TopStart)
                    .padding(start = MapSearchDimens.HorizontalMargin, top = topPadding)
            )
        }

        // The top-right column stacks the radar toggle, then the info button while radar is on,
        // then refresh, 12dp apart. Turning radar on pushes refresh down by 45 + 12 = 57dp.
        Column(
            verticalArrangement = Arrangement.spacedBy(MapSearchDimens.ButtonSpacing),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = topPadding, end = MapSearchDimens.HorizontalMargin)
        ) {
            // The callback gets the requested new state, the negation of the current one, not the
            // current value.
            RadarToggleButton(radar.isRadarEnabled, { actions.onToggleRadar(!radar.isRadarEnabled) })
            // The info button appears only while radar is on and sits under the toggle.
            if (radar.isRadarEnabled) {
                MapCircleButton(R.drawable.ic_radar_info, actions.onToggleOpacity)
            }
            MapCircleButton(R.drawable.ic_refresh, actions.onTapRefresh)
        }

        // The bottom-left column puts play/pause above the map-type button. Without playable
        // frames only the map-type button remains, sitting 16dp above the bottom.
        Column(
            verticalArrangement = Arrangement.spacedBy(MapSearchDimens.ButtonSpacing),
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(
                    start = MapSearchDimens.HorizontalMargin,
                    bottom = MapSearchDimens.BottomMargin + sliderOffset
                )
        ) {
            // Play/pause is shown only in radar mode, and its icon shows pause while frames are
            // playing.
            if (radar.hasPlayableFrames) {
                MapCircleButton(
                    if (radar.isPlaying) R.drawable.ic_pause else R.drawable.ic_play,
                    actions.onTogglePlay
                )
            }
            // The callback gets the requested map type, the opposite of the current one.
            MapTypeButton(state.isSatellite, { actions.onChangeMapType(!state.isSatellite) })
        }

        // The bottom-right column holds the zoom pair above the location button. It is lifted by
        // the same sliderOffset as the left column, so both clear the footer together.
        Column(
            verticalArrangement = Arrangement.spacedBy(MapSearchDimens.BottomButtonSpacing),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(
                    end = MapSearchDimens.HorizontalMargin,
                    bottom = MapSearchDimens.BottomMargin + sliderOffset
                )
        ) {
            // The zoom pair sits in its own column so it can use ZoomButtonSpacing, while
            // BottomButtonSpacing separates the pair from the location button.
            Column(verticalArrangement = Arrangement.spacedBy(MapSearchDimens.ZoomButtonSpacing)) {
                MapCircleButton(R.drawable.ic_zoom_in, actions.onZoomIn)
                MapCircleButton(R.drawable.ic_zoom_out, actions.onZoomOut)
            }
            MapCircleButton(R.drawable.ic_my_location, actions.onRequestCurrentLocation)
        }

        // Box stacks children in declaration order, so the slider, declared last, draws above the
        // other controls. The bottom columns are lifted by sliderOffset to clear it.
        if (radar.hasPlayableFrames) {
            // onTogglePlay is shared with the bottom-left play button, so both drive the same
            // playback. The footer gets the frame count plus the current and observation indices
            // and reports seeks back through onSeek.
            RadarFooter(
                radar.currentFrameLabel,
                radar.isPlaying,
                radar.frames.size,
                radar.currentIndex,
                radar.observationIndex,
                actions.onTogglePlay,
                actions.onSeek,
                Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/**
 * Draws a 45dp circle with a 24dp icon centred in it. Click handling and controlShadow come before
 * clip in the modifier chain, so the clip does not apply to them. A shadow radius of half the size
 * matches the circle. A null contentDescription gives the image no spoken label.
 */
@Composable
private fun MapCircleButton(
    iconRes: Int,
    onClick: () -> Unit
) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .mapSearchClickable(onClick)
            .controlShadow(MapSearchDimens.ButtonSize / 2)
            .size(MapSearchDimens.ButtonSize)
            .clip(CircleShape)
            .background(colorResource(R.color.map_button_background), CircleShape)
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(MapSearchDimens.IconSize)
        )
    }
}

/**
 * Draws a rounded square with a map thumbnail inset 4dp (4 + 37 + 4 = 45) and a label laid over
 * the thumbnail's lower part. The Box has no contentAlignment, so both offsets count from the
 * top-left corner. The image and the label both switch on isSatellite.
 */
@Composable
private fun MapTypeButton(
    isSatellite: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .mapSearchClickable(onClick)
            .controlShadow(MapSearchDimens.CornerRadius)
            .size(MapSearchDimens.ButtonSize)
            .clip(RoundedCornerShape(MapSearchDimens.CornerRadius))
            .background(
                colorResource(R.color.map_button_background),
                RoundedCornerShape(MapSearchDimens.CornerRadius)
            )
    ) {
        // Crop fills the 37dp square and cuts off overflow. Over 37dp the gradient reaches 50%
        // black at about 0.79 × 37 ≈ 29dp, which is where the label begins.
        Image(
            painter = painterResource(if (isSatellite) R.drawable.map_type_active else R.drawable.map_type_inactive),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .offset(MapSearchDimens.MapTypeImageOffset, MapSearchDimens.MapTypeImageOffset)
                .size(MapSearchDimens.MapTypeImageSize)
                .clip(RoundedCornerShape(4.dp))
                .drawWithContent {
                    // The image is drawn first so the gradient is painted over it rather than
                    // under it.
                    drawContent()
                    // Darkens the lower part of the thumbnail behind the label
                    drawRect(
                        brush = Brush.verticalGradient(
                            0f to Color.White.copy(alpha = 0f),
                            0.79f to Color.Black.copy(alpha = 0.5f),
                            1f to Color.Black.copy(alpha = 0.6f)
                        )
                    )
                }
        )
        // The same number sets both the text size and lineBoxHeight, so changing it resizes the text
        // and its box together.
        val fontSize = 10
        // The label spans the full 45dp width, centred, and its 10dp line box ends at 29 + 10 =
        // 39dp, inside the thumbnail that ends at 41dp. With maxLines = 1 a long label cannot wrap
        // to a second line.
        BasicText(
            text = stringResource(if (isSatellite) R.string.map_type_active else R.string.map_type_inactive),
            style = TextStyle(
                color = colorResource(R.color.map_type_label),
                fontFamily = LocalNotoSansJp.current,
                fontSize = fontSize.dp.asFixedTextSize(),
                letterSpacing = 0.2.dp.asFixedTextSize(),
                textAlign = TextAlign.Center
            ),
            modifier = Modifier
                .offset(y = MapSearchDimens.MapTypeLabelOffset)
                .width(MapSearchDimens.ButtonSize)
                .lineBoxHeight(fontSize.dp),
            maxLines = 1
        )
    }
}

/**
 * Stacks a 24dp icon over a bold 10dp label inside a 45dp circle. Both the icon and the label
 * switch with radarOn.
 */
@Composable
private fun RadarToggleButton(
    radarOn: Boolean,
    onClick: () -> Unit
) {
    val topPadding = 6.dp
    // The top padding comes after the clip and background, so it shifts the content without
    // shrinking the painted circle: 6 + 24 + 10 = 40 of the 45dp are used.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .mapSearchClickable(onClick)
            .controlShadow(MapSearchDimens.ButtonSize / 2)
            .size(MapSearchDimens.ButtonSize)
            .clip(CircleShape)
            .background(colorResource(R.color.map_button_background), CircleShape)
            .padding(top = topPadding)
    ) {
        Image(
            painter = painterResource(if (radarOn) R.drawable.ic_radar_on else R.drawable.ic_radar_off),
            contentDescription = null,
            modifier = Modifier.size(MapSearchDimens.IconSize)
        )
        // As in MapTypeButton, one number sets both the text size and the line box height.
        val fontSize = 10
        BasicText(
            text = stringResource(if (radarOn) R.string.radar_on else R.string.radar_off),
            style = TextStyle(
                color = colorResource(R.color.radar_label),
                fontFamily = LocalNotoSansJp.current,
                fontSize = fontSize.dp.asFixedTextSize(),
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.2.dp.asFixedTextSize()
            ),
            modifier = Modifier.lineBoxHeight(fontSize.dp),
            maxLines = 1
        )
    }
}
