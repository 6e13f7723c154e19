/*
 * Pairs a slider label's value and unit with a frame index.
 */
package radar

data class SliderScaleEntry(val value: String, val unit: String, val frameIndex: Int)
