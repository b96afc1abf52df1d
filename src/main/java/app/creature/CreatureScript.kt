/*
 * Starts a new CreatureBehavior as a sub-script on doStart, and starts another one each time that
 * sub-script fires the listener callback, so the entrance repeats.
 */
package app.creature

import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.script.Script
import skeleton.CreatureSkeleton

class CreatureScript(skelCreature: CreatureSkeleton) : ActorScript(skelCreature) {
    private val creature: CreatureSkeleton = skelCreature
    private val listener: Script.Callback = object : Script.Callback {
        override fun onEvent(script: Script) {
            startEntranceScript()
        }

    }

    override fun doStart() {
        startEntranceScript()

        super.doStart()
    }


    fun startEntranceScript() {
        val behavior = CreatureBehavior(creature)
        // Start action 0 becomes the second value of the behavior's first queued command.
        behavior.setStartAction(0)
        runSubScript(behavior, listener)
    }
}
