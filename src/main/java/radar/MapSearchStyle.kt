/*
 * Provides Compose styling helpers for the map search controls: an ease-in-out curve, two
 * drop-shadow modifiers built on one private drawing routine, and a click modifier that scales
 * with press state. Both shadow modifiers draw a transparent rounded rectangle behind the content,
 * so its framework shadow layer is all that shows. The click modifier tracks presses through its
 * own remembered interaction source and shrinks the element while it is held down.
 */
package radar

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Control points (0.42, 0) and (0.58, 1) give a symmetric curve that starts and ends slowly.
 */
val easeInOutEasing: CubicBezierEasing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

fun Modifier.softShadow(): Modifier =
    drawShadow(
        color = Color.Black.copy(alpha = 0.16f),
        blurRadius = 3.dp,
        yOffset = (-2).dp,
        cornerRadius = 0.dp
    )

fun Modifier.controlShadow(radius: Dp): Modifier {
    return drawShadow(
        color = Color.Black.copy(alpha = MapSearchTokens.shadowAlpha),
        blurRadius = MapSearchTokens.shadowBlur,
        yOffset = MapSearchTokens.shadowOffsetY,
        cornerRadius = radius
    )
}

private fun Modifier.drawShadow(color: Color, blurRadius: Dp, yOffset: Dp, cornerRadius: Dp): Modifier =
    drawBehind {
        val canvas = drawContext.canvas
        val paint = Paint()
        val frameworkPaint = paint.asFrameworkPaint()
        // Only the shadow is visible; the rounded rect itself is transparent.
        frameworkPaint.color = android.graphics.Color.TRANSPARENT
        // The x offset is fixed at zero; a negative yOffset, as softShadow passes, moves the
        // shadow upward.
        frameworkPaint.setShadowLayer(blurRadius.toPx(), 0f, yOffset.toPx(), color.toArgb())
        val cornerPx = cornerRadius.toPx()
        canvas.drawRoundRect(0f, 0f, size.width, size.height, cornerPx, cornerPx, paint)
    }

@Composable
fun Modifier.mapSearchClickable(onClick: () -> Unit): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Indication is null, so shrinking to 85% while pressed is the only visual press feedback.
    return this
        .scale(if (isPressed) 0.85f else 1f)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )
}
