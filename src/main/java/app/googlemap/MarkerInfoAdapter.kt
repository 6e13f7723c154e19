/*
 * Builds the body of a marker's info window: a column with the title and an elevation line,
 * followed by a square icon on the right. getInfoWindow returns null, so the map keeps its default
 * frame and places getInfoContents inside it. The view is built anew on each call.
 */
package app.googlemap

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.config.InfoResources
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class MarkerInfoAdapter(private val context: Context) : GoogleMap.InfoWindowAdapter {

    override fun getInfoWindow(marker: Marker): View? = null

    override fun getInfoContents(marker: Marker): View {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // These paddings are raw pixels, unlike the dp-based text and icon sizes.
            setPadding(24, 16, 12, 16)
        }

        val textCol = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 lets the text column take whatever width the icon leaves.
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        val nameLabel = TextView(context).apply {
            text = marker.title ?: ""
            // An empty title hides its label rather than leaving a blank line.
            if (text.isNullOrEmpty()) visibility = View.GONE
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
            setTextColor(Color.BLACK)
        }

        // The pin map's seaLevelString comes first, then the snippet; markers with String tags,
        // such as the center one, use the snippet.
        val elevationData = marker.tag as? Map<*, *>
        val elevationText = (elevationData?.get("seaLevelString") as? String)
            ?: marker.snippet.orEmpty()

        val elevationLabel = TextView(context).apply {
            // A non-empty elevation gets a fixed prefix, and an empty one hides the label.
            text = if (elevationText.isNullOrEmpty()) "" else "標高: $elevationText"
            if (text.isNullOrEmpty()) visibility = View.GONE
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            setTextColor(Color.GRAY)
        }

        textCol.addView(nameLabel)
        textCol.addView(elevationLabel)

        val iconView = ImageView(context).apply {
            setImageResource(InfoResources.infoIcon)
            setPadding(24, 0, 0, 0)
            // The icon is a 26 dp square converted to pixels and centered vertically beside the
            // text.
            val size = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                26f,
                context.resources.displayMetrics
            ).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
        }

        root.addView(textCol)
        root.addView(iconView)
        return root
    }
}
