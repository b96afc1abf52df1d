// Stand-in for the engine's game services: the game clock, which the engine advances each frame.
package services

object GameServices {
    var timeMillis = System.currentTimeMillis()

    fun currentTimeMillis() = timeMillis

    /** The seed that callers hand to Random. */
    fun get() = timeMillis
}
