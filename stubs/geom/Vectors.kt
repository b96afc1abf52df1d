// Stand-in for the engine's geometry types: only the members the scripts call.
// Each operation returns a new vector, except normalize, clampLength, set and setXz, which change this one.
package geom

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class Vector2(var x: Float, var y: Float) {
    constructor(v: Float) : this(v, v)

    fun add(v: Vector2) = Vector2(x + v.x, y + v.y)
    fun sub(v: Vector2) = Vector2(x - v.x, y - v.y)
    fun mul(s: Float) = Vector2(x * s, y * s)
    fun div(s: Float) = Vector2(x / s, y / s)
    fun scale(s: Float) = mul(s)
    fun scale(v: Vector2) = multiply(v)
    fun multiply(v: Vector2) = Vector2(x * v.x, y * v.y)
    fun dot(v: Vector2) = x * v.x + y * v.y
    fun length() = sqrt(dot(this))
    fun normalized() = div(length())
    fun lerp(v: Vector2, t: Float) = Vector2(x + (v.x - x) * t, y + (v.y - y) * t)

    /** Angle from the x axis in radians, -PI to PI. */
    fun angle() = atan2(y, x)

    fun rotate(degrees: Float): Vector2 {
        val r = Math.toRadians(degrees.toDouble())
        val c = cos(r).toFloat()
        val s = sin(r).toFloat()
        return Vector2(x * c - y * s, x * s + y * c)
    }

    fun normalize() {
        val l = length()
        x /= l
        y /= l
    }

    fun clampLength(max: Float) {
        val l = length()
        if (l > max) {
            x *= max / l
            y *= max / l
        }
    }
}

data class Vector3(var x: Float, var y: Float, var z: Float) {
    constructor(v: Float) : this(v, v, v)

    fun add(v: Vector3) = Vector3(x + v.x, y + v.y, z + v.z)
    fun mul(s: Float) = Vector3(x * s, y * s, z * s)
    fun scale(s: Float) = mul(s)
    fun length() = sqrt(x * x + y * y + z * z)
    fun xz() = Vector2(x, z)
    fun toVector2() = Vector2(x, y)

    fun setXz(v: Vector2) {
        x = v.x
        z = v.y
    }

    fun set(v: Vector2) {
        x = v.x
        y = v.y
    }
}
