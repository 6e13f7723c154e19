package radar

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 地図検索画面のコントロールの状態。
 */
data class MapSearchControlsState(
    /** 衛星地図を表示しているか。 */
    val isSatellite: Boolean = false,
    /** 凡例を展開しているか。 */
    val isLegendExpanded: Boolean = false,
    /** 上部のインセット。 */
    val topInset: Dp = 0.dp,
)
