// Stand-in for the engine's geometry helper: only the member the scripts call.
package utils

import kotlin.math.hypot

object GeometryUtils {
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float) = hypot(x2 - x1, y2 - y1)
}
