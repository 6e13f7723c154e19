/*
 * Collects the Android resource ids that the radar legend draws with: colours, the expanded and
 * collapsed marks, the array of band labels and the title strings, all taken from the generated R
 * class.
 */
package resources

import app.R

/** The radar legend's colours: background, text, border and the fourteen rain bands, strongest first. */
object MapColors {
    val legendBackground = R.color.legend_background
    val legendText = R.color.legend_text
    val legendBorder = R.color.legend_border
    val radarLevel1 = R.color.radar_level_1
    val radarLevel2 = R.color.radar_level_2
    val radarLevel3 = R.color.radar_level_3
    val radarLevel4 = R.color.radar_level_4
    val radarLevel5 = R.color.radar_level_5
    val radarLevel6 = R.color.radar_level_6
    val radarLevel7 = R.color.radar_level_7
    val radarLevel8 = R.color.radar_level_8
    val radarLevel9 = R.color.radar_level_9
    val radarLevel10 = R.color.radar_level_10
    val radarLevel11 = R.color.radar_level_11
    val radarLevel12 = R.color.radar_level_12
    val radarLevel13 = R.color.radar_level_13
    val radarLevel14 = R.color.radar_level_14
}

/** The legend's open and closed marks. */
object MapDrawables {
    val legendExpandedIcon = R.drawable.ic_legend_expanded
    val legendCollapsedIcon = R.drawable.ic_legend_collapsed
}

/** The labels beside the legend's bands. */
object MapLabels {
    /**
     * This field is only an array id; the strings themselves have to be read through Resources.
     */
    val legendLabels = R.array.radar_legend_labels
}

/**
 * The legend's title and subtitle string ids.
 */
object MapStrings {
    val legendTitle = R.string.radar_legend_title
    val legendSubtitle = R.string.radar_legend_subtitle
}
