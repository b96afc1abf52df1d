// Stand-in for the engine's math helpers: only the members the scripts call.
package math

object MathHelper {
    fun clamp(v: Float, min: Float, max: Float) = v.coerceIn(min, max)
    fun clamp01(v: Float) = clamp(v, 0f, 1f)
    fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

    /** Eases 0..1 in and out onto 0..1. */
    fun ease(t: Float): Float {
        val c = clamp01(t)
        return c * c * (3f - 2f * c)
    }

    /** Keeps an animation's time scale in a range where it neither stalls nor races. */
    fun adjustTimeScale(timeScale: Float) = clamp(timeScale, 0.25f, 3f)
}
