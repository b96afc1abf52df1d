// Stand-in for the engine's logging and direction helpers: only the members the scripts call.
package util

object Logger {
    var debugEnabled = false
    fun info(message: String) = System.err.println(message)
    fun debug(message: String) {
        if (debugEnabled) System.err.println(message)
    }
}

object DirectionUtil {
    /** Swaps the two facings, 1 and 2. */
    fun flip(direction: Int) = if (direction == 1) 2 else 1
}
