/*
 * Runs one creature script from the command line. Scene builds the village, the named creature
 * with its placeholder animations and its script, and main steps it in 16 ms frames for the given
 * seconds. Optional events, sorted by second, fire before the first frame that starts at or after
 * their second. Output is each track-0 animation start and, once per second, the creature's world
 * position, marked hidden when alpha is 0. Any IllegalArgumentException during setup prints the
 * usage and exits with status 2.
 */
package example

import app.creature.CreatureScript
import app.creature.IdleTurnCreature
import app.creature.PeckBehavior
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.RsMotionEvent
import services.GameServices
import skeleton.CreatureSkeleton
import skeleton.PlaceholderArt
import spine.SpineObject
import yo.lib.mp.gl.landscape.LandscapeView
import yo.lib.mp.gl.landscape.nativeland.village2.VillageLandscape2
import kotlin.system.exitProcess

const val USAGE = "usage: CreatureScript|IdleTurnCreature|PeckBehavior SECONDS [EVENT...]\n" +
    "  events, for PeckBehavior only: tap@S=DX,DY  alert@S=on  alert@S=off  idlepeck@S"

/** Does the engine's part: the stand-in village, a creature with its placeholder art, and its script. */
class Scene(scriptName: String) {
    val landscape = VillageLandscape2()
    /**
     * An unknown name is rejected here, so the script's when below never sees one, and its else
     * only ever gets PeckBehavior.
     */
    val creature = when (scriptName) {
        "CreatureScript" -> creature("dog", PlaceholderArt.dog)
        "IdleTurnCreature" -> creature("horse", PlaceholderArt.horse)
        "PeckBehavior" -> creature("chicken", PlaceholderArt.chicken)
        else -> throw IllegalArgumentException("no script $scriptName")
    }
    val script: ActorScript = when (scriptName) {
        "CreatureScript" -> CreatureScript(creature)
        "IdleTurnCreature" -> IdleTurnCreature(creature)
        else -> PeckBehavior(creature)
    }
    var timeMs = 0L
        private set

    private fun creature(name: String, art: Map<String, Float>) =
        CreatureSkeleton(LandscapeView(landscape), name, SpineObject(art))

    /** One frame of [FRAME_MS]: the clock, the script, then the animations move on. */
    fun frame() {
        // Both clocks advance before the script ticks, and the animations after it, so anything
        // the script starts in this frame also advances in this frame.
        timeMs += FRAME_MS
        GameServices.timeMillis += FRAME_MS
        script.tick(FRAME_MS)
        creature.spine.update(FRAME_MS)
    }

    /** Reads an event named on the command line: its second, and what the engine does then. */
    fun event(text: String): Pair<Int, () -> Unit> {
        val peck = script as? PeckBehavior ?: throw IllegalArgumentException("events are for PeckBehavior")
        // An absent =value gives an empty value. For example, tap@3=10,-5 yields tap, 3 and 10,-5,
        // and it fires at 3000 ms.
        val (kind, second, value) = Regex("(tap|alert|idlepeck)@(\\d+)(?:=(.*))?").matchEntire(text)?.destructured
            ?: throw IllegalArgumentException(text)
        val offset = value.split(",").mapNotNull { it.toFloatOrNull() }
        return second.toInt() to when {
            kind == "tap" && offset.size == 2 -> fun() { tap(offset[0], offset[1]) }
            kind == "alert" && value in setOf("on", "off") -> fun() {
                landscape.context.alert.active = value == "on"
                peck.updatePeckTimer()
            }
            // Only a bare idlepeck@S is accepted; idlepeck@2=x falls through to the exception.
            kind == "idlepeck" && value.isEmpty() -> peck::startIdlePeck
            else -> throw IllegalArgumentException(text)
        }
    }

    /** The stage's press at the creature's place on the screen, moved by [dx], [dy]. */
    fun tap(dx: Float, dy: Float) =
        landscape.requireStage().onMotion.dispatch(RsMotionEvent(creature.x + dx, creature.y + dy, true))

    companion object {
        const val FRAME_MS = 16L
    }
}

fun main(args: Array<String>) {
    val scene: Scene
    val seconds: Int
    val events: MutableList<Pair<Int, () -> Unit>>
    try {
        scene = Scene(args.getOrElse(0) { "" })
        // A missing or non-numeric second throws NumberFormatException, which is an
        // IllegalArgumentException, so it also reaches the usage.
        seconds = args.getOrElse(1) { "" }.toInt()
        // sortedBy is stable, so events in the same second keep their command-line order.
        events = args.drop(2).map(scene::event).sortedBy { it.first }.toMutableList()
    } catch (e: IllegalArgumentException) {
        System.err.println(USAGE)
        exitProcess(2)
    }
    val spine = scene.creature.spine
    spine.onStart = { track, entry -> if (track == 0) println("%7.2f  %s".format(scene.timeMs / 1000f, entry.animationName)) }
    scene.script.start()
    while (scene.timeMs < seconds * 1000L) {
        // Events at second 0 fire before the first frame, and those at or after the last second
        // never fire.
        while (events.isNotEmpty() && events[0].first * 1000L <= scene.timeMs) events.removeFirst().second()
        scene.frame()
        // Frame times are multiples of 16, so exactly one falls in the first 16 ms of each second,
        // for example 1008 ms.
        if (scene.timeMs % 1000 < Scene.FRAME_MS) {
            val c = scene.creature
            val shown = if (spine.alpha == 0f) "  hidden" else ""
            println("%7.2f  at (%.0f, %.0f, %.0f)%s".format(scene.timeMs / 1000f, c.worldX, c.worldY, c.worldZ, shown))
        }
    }
}
