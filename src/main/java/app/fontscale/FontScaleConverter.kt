/*
 * Converts between sp and dp with a lookup over two paired tables: toDp searches fromSpValues and
 * reads toDpValues, and toSp does the reverse, both through interpolate. Values between table
 * entries go through Interpolation.linear. Values past the last entry scale by that entry's ratio,
 * and negative inputs mirror positive ones.
 */
package app.fontscale

import java.util.Arrays

class FontScaleConverter(
    private val fromSpValues: FloatArray,
    private val toDpValues: FloatArray,
) : ScaleConverter {
    init {
        // Both arrays must be the same nonzero length, and interpolate also needs each searched
        // array sorted ascending for binarySearch.
        require(fromSpValues.size == toDpValues.size && fromSpValues.size != 0) {
            "Array lengths must match and be nonzero"
        }
    }

    override fun toSp(dp: Float): Float {
        return interpolate(dp, toDpValues, fromSpValues)
    }

    override fun toDp(sp: Float): Float {
        return interpolate(sp, fromSpValues, toDpValues)
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj == null) {
            return false
        }
        if (obj !is FontScaleConverter) {
            return false
        }
        return fromSpValues.contentEquals(obj.fromSpValues) &&
            toDpValues.contentEquals(obj.toDpValues)
    }

    override fun hashCode(): Int {
        var result = fromSpValues.contentHashCode()
        result = 31 * result + toDpValues.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "FontScaleConverter{" +
            "fromSpValues=" + fromSpValues.contentToString() +
            ", toDpValues=" + toDpValues.contentToString() +
            '}'
    }

    companion object {
        fun interpolate(value: Float, xArray: FloatArray, yArray: FloatArray): Float {
            val absValue = kotlin.math.abs(value)
            val sign = kotlin.math.sign(value)
            var i = Arrays.binarySearch(xArray, absValue)
            if (i >= 0) {
                return sign * yArray[i]
            }
            // A miss returns -(p+1) for insertion point p, so -i-2 is p-1: the last entry below
            // absValue, or -1 when absValue is under the first entry.
            i = -i - 2
            // Past the last entry: xArray [1,2], yArray [10,20] and value -3 give insertion point
            // 2 and i = 1, so the result is -3 * (20/2) = -30, and value carries the sign.
            if (i >= xArray.size - 1) {
                if (xArray[xArray.size - 1] == 0.0f) {
                    return 0.0f
                }
                return value * (yArray[xArray.size - 1] / xArray[xArray.size - 1])
            }
            val startX: Float
            val startY: Float
            // When i is -1, absValue lies below xArray[0], so the segment starts at the origin
            // (0,0).
            if (i != -1) {
                startX = xArray[i]
                startY = yArray[i]
            } else {
                startX = 0.0f
                startY = 0.0f
            }
            val endX = xArray[i + 1]
            val endY = yArray[i + 1]
            return sign * Interpolation.linear(startY, endY, startX, endX, absValue)
        }
    }
}
