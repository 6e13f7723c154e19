/*
 * Builds the body of a marker's info window as a horizontal row: a weighted text column holding
 * the title and elevation, then a fixed-size info icon at the end. getInfoWindow returns null, so
 * the map draws its default window frame around the view from getInfoContents. That view is built
 * fresh on each call, reading the title, the marker tag and the snippet.
 */
package app.googlemap

import app.config.InfoResources
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

internal class MarkerInfoWindowAdapter(
    private val context: Context,
) : GoogleMap.InfoWindowAdapter {
    override fun getInfoWindow(marker: Marker): View? {
        return null
    }

    override fun getInfoContents(marker: Marker): View {
        // Container
        val container = LinearLayout(context)
        container.orientation = LinearLayout.HORIZONTAL
        // These padding values are raw pixels, not dp, so the spacing changes with screen density.
        container.setPadding(24, 16, 12, 16)

        // Text Layout
        val textLayout = LinearLayout(context)
        textLayout.orientation = LinearLayout.VERTICAL
        val textParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        ) // Weight 1 to push icon to end
        textLayout.layoutParams = textParams

        // Title
        val titleView = TextView(context)
        titleView.text = marker.title ?: ""
        // An empty title hides its view so the column has no blank line.
        if (titleView.text.isNullOrEmpty()) {
            titleView.visibility = View.GONE
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
        titleView.setTextColor(Color.BLACK)

        // Snippet (Sea Level)
        // Only a Map tag with a String "seaLevelString" supplies the elevation. Any other tag
        // falls back to marker.snippet.
        val pin = marker.tag as? Map<*, *>
        val seaLevel = pin?.get("seaLevelString") as? String
        val snippetText = seaLevel ?: marker.snippet
        val snippetView = TextView(context)
        // The label prefix is added only when there is elevation text. Otherwise the view is
        // hidden.
        snippetView.text = if (!snippetText.isNullOrEmpty()) "標高: $snippetText" else ""
        if (snippetView.text.isNullOrEmpty()) {
            snippetView.visibility = View.GONE
        }
        snippetView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        snippetView.setTextColor(Color.GRAY)

        textLayout.addView(titleView)
        textLayout.addView(snippetView)

        // Icon
        val iconView = ImageView(context)
        iconView.setImageResource(InfoResources.infoIcon)
        iconView.setPadding(24, 0, 0, 0) // Left padding

        // Icon size: 26dp
        val iconSizeDp = 26f
        // 26dp converted to pixels for this screen, e.g. 78px at density 3.0, and toInt truncates.
        val iconSizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            iconSizeDp,
            iconView.context.resources.displayMetrics
        ).toInt()

        val iconParams = LinearLayout.LayoutParams(iconSizePx, iconSizePx)
        iconView.layoutParams = iconParams
        // Gravity is set after assignment, but on the same params object, so it still applies.
        iconParams.gravity = Gravity.CENTER_VERTICAL

        container.addView(textLayout)
        container.addView(iconView)

        return container
    }
}
