// Stand-in for the landscape engine's actors: not the engine, only what the scripts call.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.Container
import rs.lib.mp.script.Script

/** A thing placed in the landscape's world; [x] and [y] are its place on the screen. */
abstract class Actor(val name: String, val content: Any) {
    var worldX = 0f
    var worldY = 0f
    var worldZ = 0f
    var vx = 0f
    var parent: Container? = null
    /** 1 faces left, 2 faces right. */
    var facing = 1
        private set
    abstract val x: Float
    abstract val y: Float

    fun setDirection(direction: Int) {
        facing = direction
    }

    /** Whether the engine picks the actor for touches and re-sorts it by depth: the stand-in draws nothing. */
    fun setInteractive(interactive: Boolean) {}
    fun setZOrderUpdateEnabled(enabled: Boolean) {}

    fun requireParent(): Container = checkNotNull(parent) { "$name has no parent" }
}

abstract class ActorScript(val actor: Actor) : Script()
