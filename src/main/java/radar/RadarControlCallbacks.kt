/*
 * Groups radar control event handlers into one object; onSeek receives an Int, onToggleRadar and
 * onChangeMapType a Boolean.
 */
package radar

class RadarControlCallbacks(
    val onToggleRadar: (Boolean) -> Unit,
    val onToggleLegend: () -> Unit,
    val onToggleOpacity: () -> Unit,
    val onTogglePlay: () -> Unit,
    val onSeek: (Int) -> Unit,
    val onChangeMapType: (Boolean) -> Unit,
    val onZoomIn: () -> Unit,
    val onZoomOut: () -> Unit,
    val onTapRefresh: () -> Unit,
    val onRequestCurrentLocation: () -> Unit
)
