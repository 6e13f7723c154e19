/*
 * Holds the drawable resource ids for the current-location marker and for the info window's
 * trailing icon, taken from the app's generated R class.
 */
package app.config

import app.R

/** The marker of the current location. */
object MapResources {
    val locationIcon: Int = R.drawable.ic_current_location
}

/** The icon at the end of a pin's info window. */
object InfoResources {
    val infoIcon: Int = R.drawable.ic_info_window
}
