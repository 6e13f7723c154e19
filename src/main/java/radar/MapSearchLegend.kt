/*
 * Draws the radar legend as a rounded card 45dp wide. Collapsed, it is a square holding the title
 * and an icon. Expanded, it is 266dp tall and also holds the subtitle, the colour band and its
 * labels. The caller owns the expanded flag, and a tap only calls onToggle. When the flag flips,
 * content appears or disappears at once while the card's height animates to its new value.
 */
package radar

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import resources.MapColors
import resources.MapDrawables
import resources.MapLabels
import resources.MapStrings

/**
 * レーダーの凡例。タップで開閉し、開いている間は説明と色帯を表示する。
 */
@Composable
fun RadarLegend(
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This value is also the collapsed height. Collapsed content takes 8 top padding + 12 title +
    // 8 gap + 12 icon = 40dp. Expanded content takes 8 + 26 header + 8 + 196 band + 8 + 12 icon =
    // 258dp. Both fit their heights.
    val legendWidth = 45.dp
    // This is used as the expanded height. The width stays at legendWidth.
    val expandedHeight = 266.dp

    // 左右の余白を除いた文字の幅
    val textWidth = legendWidth - 4.dp * 2

    // The height animates between 45dp and 266dp over 100 ms. The expanded flag itself changes at
    // once.
    val legendHeight by animateDpAsState(
        targetValue = if (expanded) expandedHeight else legendWidth,
        animationSpec = tween(100, easing = easeInOutEasing),
        label = "legendHeight",
    )

    // clip comes after width and height, so it follows the animated height. Content added or
    // removed by expanded is cut off while the height catches up. The padding comes after
    // background, so the background fills the whole box.
    Column(
        modifier = modifier
            .mapSearchClickable(onClick = onToggle)
            .controlShadow(MapSearchDimens.CornerRadius)
            .width(legendWidth)
            .height(legendHeight)
            .clip(RoundedCornerShape(MapSearchDimens.CornerRadius))
            .background(
                color = colorResource(MapColors.legendBackground),
                shape = RoundedCornerShape(MapSearchDimens.CornerRadius),
            )
            .padding(horizontal = 4.dp)
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The text box is 45 − 2×4 = 37dp wide. With maxLines 1 and a fixed 12dp line box, the
            // title stays on one line and never pushes the band down.
            BasicText(
                text = stringResource(MapStrings.legendTitle),
                modifier = Modifier.width(textWidth).lineBoxHeight(12.dp),
                style = TextStyle(
                    color = colorResource(MapColors.legendText),
                    fontSize = 12.dp.asFixedTextSize(),
                    fontFamily = LocalNotoSansJp.current,
                    letterSpacing = 0.24.dp.asFixedTextSize(),
                    textAlign = TextAlign.Center,
                ),
                maxLines = 1,
            )

            // Only when expanded, this adds a 4dp gap and a 10dp line, which grows the header from
            // 12dp to 26dp.
            if (expanded) {
                BasicText(
                    text = stringResource(MapStrings.legendSubtitle),
                    modifier = Modifier.width(textWidth).lineBoxHeight(10.dp),
                    style = TextStyle(
                        color = colorResource(MapColors.legendText),
                        fontSize = 10.dp.asFixedTextSize(),
                        fontFamily = LocalNotoSansJp.current,
                        letterSpacing = 0.2.dp.asFixedTextSize(),
                        textAlign = TextAlign.Center,
                    ),
                    maxLines = 1,
                )
            }
        }

        // At 196dp the band takes most of the expanded height, and it is not composed at all while
        // collapsed.
        if (expanded) {
            RadarLegendBand()
        }

        // As the last child, the icon sits under the title when collapsed and under the band when
        // expanded. Its drawable switches at the same moment as the flag.
        Image(
            painter = painterResource(
                if (expanded) MapDrawables.legendExpandedIcon else MapDrawables.legendCollapsedIcon,
            ),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
        )
    }
}

/**
 * Draws 14 colour rows from top to bottom in a bordered 9dp column and places the labels 11dp to
 * its right. The Box is 11 + 18 = 29dp wide and 14 × 14 = 196dp tall.
 */
@Composable
fun RadarLegendBand() {
    val labelWidth = 18.dp
    val rowHeight = 14.dp
    val gap = 11.dp
    val borderWidth = 1.dp
    val labelsTopMargin = 9.dp
    val bandWidth = 9.dp

    // List order is drawing order, so radarLevel1 is the top row and radarLevel14 the bottom.
    // Adding or removing an entry changes totalHeight and the number of border lines.
    val bands = listOf(
        colorResource(MapColors.radarLevel1),
        colorResource(MapColors.radarLevel2),
        colorResource(MapColors.radarLevel3),
        colorResource(MapColors.radarLevel4),
        colorResource(MapColors.radarLevel5),
        colorResource(MapColors.radarLevel6),
        colorResource(MapColors.radarLevel7),
        colorResource(MapColors.radarLevel8),
        colorResource(MapColors.radarLevel9),
        colorResource(MapColors.radarLevel10),
        colorResource(MapColors.radarLevel11),
        colorResource(MapColors.radarLevel12),
        colorResource(MapColors.radarLevel13),
        colorResource(MapColors.radarLevel14),
    )
    val border = colorResource(MapColors.legendBorder)

    // 色帯 1 段ごとの高さに段数を掛けた全体の高さ
    val totalHeight = rowHeight * bands.size

    Box(
        modifier = Modifier.size(gap + labelWidth, totalHeight),
    ) {
        // The Canvas is only bandWidth wide, so the labels, offset 11dp to the right, never
        // overlap the drawing.
        Canvas(
            modifier = Modifier.size(bandWidth, totalHeight),
        ) {
            val rowHeightPx = rowHeight.toPx()
            val borderWidthPx = borderWidth.toPx()
            val bandWidthPx = bandWidth.toPx()

            // 色帯
            bands.forEachIndexed { index, color ->
                drawRect(
                    color = color,
                    topLeft = Offset(0f, index * rowHeightPx),
                    size = Size(bandWidthPx, rowHeightPx),
                )
            }

            // 段の境目の横線。最後の線は下端に収める
            for (b in 0..bands.size) {
                // The loop is inclusive, so 14 rows get 15 lines. The last line would start at
                // 196dp, outside the canvas, so it is clamped to 195dp to draw the bottom edge
                // inside. Every other line starts at a row top.
                val y = (b * rowHeightPx).coerceAtMost(size.height - borderWidthPx)
                drawRect(
                    color = border,
                    topLeft = Offset(0f, y),
                    size = Size(bandWidthPx, borderWidthPx),
                )
            }

            // 左右の縦線
            drawRect(
                color = border,
                topLeft = Offset.Zero,
                size = Size(borderWidthPx, size.height),
            )
            // The right edge starts at 9 − 1 = 8dp, so the 1dp line ends exactly at the canvas
            // edge.
            drawRect(
                color = border,
                topLeft = Offset(bandWidthPx - borderWidthPx, 0f),
                size = Size(borderWidthPx, size.height),
            )
        }

        // Each label is 10dp tall with 4dp gaps, a 14dp pitch that equals rowHeight. The 9dp top
        // offset centres the first label at 9 + 5 = 14dp, the boundary between the first two rows.
        // Each later label centres on the next boundary.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.offset(x = gap, y = labelsTopMargin),
        ) {
            // The labels come from a resource array, so their count is not tied to the colour
            // list. Extra entries continue downward at the same 14dp pitch.
            val labels = stringArrayResource(MapLabels.legendLabels)
            labels.forEach { label ->
                BasicText(
                    text = label,
                    modifier = Modifier.width(labelWidth).lineBoxHeight(10.dp),
                    style = TextStyle(
                        color = colorResource(MapColors.legendText),
                        fontSize = 10.dp.asFixedTextSize(),
                        fontFamily = LocalNotoSansJp.current,
                        letterSpacing = 0.2.dp.asFixedTextSize(),
                        textAlign = TextAlign.Start,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}
