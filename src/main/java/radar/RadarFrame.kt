/*
 * Describes one radar frame and builds frames from loosely typed maps. parseFrames skips any map
 * whose url or timestamp is missing or not a String, keeps input order, and treats a missing or
 * non-Boolean isCurrent as false.
 */
package radar

data class RadarFrame(
    val tileUrlTemplate: String,
    val label: String,
    val isCurrent: Boolean
) {
    companion object {
        fun parseFrames(radars: List<Map<String, Any?>>): List<RadarFrame> {
            val result = mutableListOf<RadarFrame>()

            for (frame in radars) {
                val url = (frame["url"] as? String) ?: continue
                val timestamp = (frame["timestamp"] as? String) ?: continue
                val isCurrent = (frame["isCurrent"] as? Boolean) ?: false

                result.add(
                    RadarFrame(
                        tileUrlTemplate = url,
                        label = timestamp,
                        isCurrent = isCurrent
                    )
                )
            }

            return result
        }
    }
}
