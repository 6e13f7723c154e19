/*
 * Collects the fixed dp sizes, gaps and margins of the map controls, plus the shadow parameters,
 * so their layout can be changed in one place.
 */
package radar

import androidx.compose.ui.unit.dp

/**
 * Sizes and margins of the map controls.
 */
object MapSearchDimens {
    val TopMargin = 8.dp
    val HorizontalMargin = 12.dp
    val BottomMargin = 16.dp
    val ButtonSpacing = 12.dp
    val BottomButtonSpacing = 12.dp
    val ZoomButtonSpacing = 4.dp
    // The legend is as wide as a button (45dp).
    val ButtonSize = 45.dp
    val IconSize = 24.dp
    val CornerRadius = 8.dp
    // The thumbnail fills the map-type button but for a 4dp margin, and the label sits on its lower part.
    val MapTypeImageOffset = 4.dp
    val MapTypeImageSize = 37.dp
    /**
     * Placing the label 29dp down puts its 10dp line over the bottom of the thumbnail, ending at
     * 39dp.
     */
    val MapTypeLabelOffset = 29.dp
}

/**
 * The shadow under each control.
 */
object MapSearchTokens {
    const val shadowAlpha = 0.2f
    val shadowBlur = 4.dp
    val shadowOffsetY = 2.dp
}
