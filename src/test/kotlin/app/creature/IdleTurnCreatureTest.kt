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
            if (node != null && node != reached.lastOrNull()) reached += node
        }
        assertTrue(flipped.size >= 2 && flipped.all { it }, "facing after each turn flipped: $flipped")
        assertEquals(listOf(0, 1, 0, 1), reached.take(4))
    }
}
