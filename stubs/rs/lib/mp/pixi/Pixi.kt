// Stand-in for the landscape engine's display and touch types: not the engine, only what the scripts call.
package rs.lib.mp.pixi

class Point(var x: Float, var y: Float)

/** A display container; the stand-in's containers all sit at the stage's origin. */
class Container {
    fun globalToLocal(global: Point, local: Point): Point {
        local.x = global.x
        local.y = global.y
        return local
    }
}

class RsMotionEvent(val x: Float, val y: Float, private val down: Boolean, private val cancelled: Boolean = false) {
    var consumed = false
    fun isDown() = down
    fun isCancelled() = cancelled
}

class Signal<T> {
    private val listeners = ArrayList<(T) -> Unit>()
    fun add(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun remove(listener: (T) -> Unit) {
        listeners.remove(listener)
    }

    fun dispatch(value: T) {
        for (listener in listeners.toList()) listener(value)
    }
}

class Stage {
    val onMotion = Signal<RsMotionEvent>()
}
