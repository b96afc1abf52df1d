package app.creature

import example.Scene
import geom.Vector2
import services.GameServices
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CreatureScriptTest {
    @Test
    fun entranceWanderingAndExitRepeat() {
        GameServices.timeMillis = 1_700_000_000_002L
        val scene = Scene("CreatureScript")
        val dog = scene.creature
        scene.script.start()
        val start = Vector2(dog.worldX, dog.worldZ)
        var shown = false
        var moved = false
        while (scene.timeMs < 600_000 && !(shown && moved && dog.spine.alpha == 0f)) {
            scene.frame()
            shown = shown || dog.spine.alpha == 1f
            moved = moved || Vector2(dog.worldX, dog.worldZ).sub(start).length() > 300f
        }
        assertTrue(shown && moved && dog.spine.alpha == 0f, "the first behaviour never finished")
        val entrance = scene.landscape.getNavGraph()!!.findSpotId(Vector2(dog.worldX, dog.worldZ))
        assertTrue(entrance in setOf(10, 22, 24), "a new behaviour enters from a landmark, not from $entrance")
    }

    /** Gives the values it is made with, in order, for each nextInt. */
    private class Scripted(vararg values: Int) : Random() {
        private val values = ArrayDeque(values.toList())
        override fun nextBits(bitCount: Int) = error("not scripted")
        override fun nextInt(until: Int) = values.removeFirst()
        override fun nextInt(from: Int, until: Int) = values.removeFirst()
    }

    private fun picks(lastIndex: Int, lastSide: Int, vararg rolls: Int): Pair<Pair<Int, Int>, List<Triple<Int, Int, Int>>> {
        val behavior = CreatureBehavior(Scene("CreatureScript").creature)
        val next = behavior.pickNextAction(lastIndex, lastSide, Scripted(*rolls))
        val commands = CreatureBehavior2::class.java.getDeclaredField("commands").also { it.isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return next to commands.get(behavior) as List<Triple<Int, Int, Int>>
    }

    @Test
    fun pickNextActionKeepsDirectionTurnsOnChangeAndJumpsFromTheEnds() {
        // Walking to higher indices, a lower index is rolled again; peeing, then the move to rowNodes[3].
        assertEquals((3 to 2) to listOf(Triple(1, 1008, 0), Triple(1, 1, 1)), picks(1, 2, 0, 3, 1))
        // At the end of the row the side changes: the turn first, then walking on hind legs and the move.
        assertEquals((2 to 1) to listOf(Triple(1, 1000, 0), Triple(1, 1019, 0), Triple(1, 1, 23)), picks(4, 2, 2, 7))
        // A jump at an end forces index 0 to 3 and 4 to 1.
        val jump = listOf(Triple(1, 1000, 0), Triple(1, 1007, 0), Triple(1, 1005, 0))
        assertEquals((3 to 2) to jump + Triple(1, 1, 1), picks(0, 1, 1, 0))
        assertEquals((1 to 1) to jump + Triple(1, 1, 0), picks(4, 2, 2, 0))
    }
}
