/*
 * Drives an IdleTurnCreature horse frame by frame. The first test notes the facing when walk/turn
 * starts on track 0 and compares it with the facing at the next track-0 start. It also records the
 * order in which the horse comes within 20 units of nodes 0 and 1. The second test marks when
 * run/end starts and measures how long the per-frame x movement stays within 1% of its first
 * frame's movement.
 */
package app.creature

import example.Scene
import geom.Vector2
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class IdleTurnCreatureTest {
    @Test
    fun turnsFlipItsFacingAndTheLoopReachesBothNodesAgain() {
        val scene = Scene("IdleTurnCreature")
        val horse = scene.creature
        val graph = scene.landscape.getNavGraph()!!
        var facingAtTurn = 0
        val flipped = mutableListOf<Boolean>()
        horse.spine.onStart = { track, entry ->
            if (track == 0 && entry.animationName == "walk/turn") {
                facingAtTurn = horse.facing
            } else if (track == 0 && facingAtTurn != 0) {
                flipped += horse.facing != facingAtTurn
                facingAtTurn = 0
            }
        }
        val reached = mutableListOf<Int>()
        scene.script.start()
        while (scene.timeMs < 120_000) {
            scene.frame()
            val node = listOf(0, 1).firstOrNull { graph.getNode(it).getPosition().sub(Vector2(horse.worldX, horse.worldZ)).length() < 20f }
            // Staying near one node over many frames adds it only once.
            if (node != null && node != reached.lastOrNull()) reached += node
        }
        assertTrue(flipped.size >= 2 && flipped.all { it }, "facing after each turn flipped: $flipped")
        assertEquals(listOf(0, 1, 0, 1), reached.take(4))
    }

    @Test
    fun aRunsEndHoldsFullSpeedFor70PercentOfItsEasedProgress() {
        val scene = Scene("IdleTurnCreature")
        val horse = scene.creature
        var endStart = -1L
        horse.spine.onStart = { track, entry -> if (track == 0) endStart = if (entry.animationName == "run/end") scene.timeMs else -1L }
        scene.script.start()
        var fullSpeed = 0f
        var held = 0L
        while (scene.timeMs < 60_000 && held == 0L) {
            val x = horse.worldX
            scene.frame()
            val speed = kotlin.math.abs(horse.worldX - x)
            if (endStart < 0) continue
            if (fullSpeed == 0f) fullSpeed = speed
            if (speed < 0.99f * fullSpeed) held = scene.timeMs - endStart
        }
        // ease(t) reaches 0.7 at t = 0.633 of run/end's 1.2 s
        assertTrue(held in 750L..790L, "full speed held for $held ms")
    }
}
