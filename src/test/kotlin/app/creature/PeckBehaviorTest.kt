/*
 * Tests PeckBehavior on a chicken by stepping frames and collecting the animation names started on
 * track 0. The first init fixes the game clock before the scene initializer runs, since
 * initializers run in textual order. Tests combine runFor, spot and press: press dispatches a
 * screen press beside the chicken and returns the event, so the test can check whether it was
 * consumed.
 */
package app.creature

import example.Scene
import geom.Vector2
import rs.lib.mp.pixi.RsMotionEvent
import services.GameServices
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PeckBehaviorTest {
    init {
        GameServices.timeMillis = 1_700_000_000_000L
    }

    private val scene = Scene("PeckBehavior")
    private val peck = scene.script as PeckBehavior
    private val chicken = scene.creature
    private val graph = scene.landscape.getNavGraph()!!
    private val started = mutableListOf<String>()

    init {
        chicken.spine.onStart = { track, entry -> if (track == 0) started += entry.animationName }
    }

    /**
     * Gives Int.MAX_VALUE when the chicken is more than 160 units from every node.
     */
    private fun spot() = graph.findSpotId(Vector2(chicken.worldX, chicken.worldZ))

    private fun runFor(seconds: Int, until: () -> Boolean = { false }) {
        val end = scene.timeMs + seconds * 1000L
        // The condition is checked before each frame, so one that is already true steps no frames.
        while (scene.timeMs < end && !until()) scene.frame()
    }

    /** Runs until the creature has run somewhere, and gives the spot it ran to. */
    private fun ranTo(): Int {
        runFor(5) { peck.isRunning() }
        assertTrue(peck.isRunning())
        runFor(60) { !peck.isRunning() }
        return spot()
    }

    private fun press(dx: Float) = RsMotionEvent(chicken.x + dx, chicken.y, true).also {
        scene.landscape.requireStage().onMotion.dispatch(it)
    }

    @Test
    fun pecksAtThePreferredSpotsAndWalksFasterFarFromSpot25() {
        peck.start()
        assertEquals(0f, chicken.spine.alpha)
        assertTrue(chicken.worldX in -300f..190f && chicken.worldZ in 260f..340f)
        val spot25 = graph.getNode(25).getPosition()
        val pecked = mutableSetOf<Int>()
        val speeds = mutableMapOf<Boolean, Float>()
        while (scene.timeMs < 600_000) {
            val count = started.size
            scene.frame()
            // Only frames where a new animation started are examined. Each walk is then timed over
            // 3 s and keyed by whether it began more than 200 units from spot 25, with later walks
            // overwriting earlier ones.
            if (started.size == count) continue
            if (started.last() == "peck/default") pecked += spot()
            if (started.last() != "walk/default") continue
            val from = Vector2(chicken.worldX, chicken.worldZ)
            runFor(3)
            speeds[from.sub(spot25).length() > 200f] = Vector2(chicken.worldX, chicken.worldZ).sub(from).length() / 3f
        }
        assertEquals(setOf(20, 25, 26), pecked)
        assertTrue(speeds.getValue(true) > 2.5f * speeds.getValue(false), "far and near walking speeds: $speeds")
    }

    @Test
    fun aNearPressSendsItRunningAwayAndAFarOneLeavesItBe() {
        peck.start()
        runFor(1)
        assertFalse(press(100f).consumed)
        runFor(1)
        assertFalse(peck.isRunning())
        assertTrue(press(15f).consumed)
        // A press 15 units right of the chicken sends it to 27, the leftmost spot, and a press to
        // its left then sends it to 28, the rightmost.
        assertEquals(27, ranTo())
        press(-15f)
        assertEquals(28, ranTo())
    }

    @Test
    fun underTheAlertItWaitsThenRunsOffAndWalksWhenTheAlertEnds() {
        scene.landscape.context.alert.active = true
        peck.start()
        val place = Vector2(chicken.worldX, chicken.worldZ)
        runFor(20)
        assertEquals(setOf("idle/default"), started.toSet())
        assertEquals(place, Vector2(chicken.worldX, chicken.worldZ))
        // This is called while the alert is still on, and the run is expected within 8 s.
        peck.updatePeckTimer()
        runFor(8) { peck.isRunning() }
        assertTrue(peck.isRunning())
        scene.landscape.context.alert.active = false
        peck.updatePeckTimer()
        // This is checked with no frame in between, so ending the alert and updating the timer
        // stops the run at once.
        assertFalse(peck.isRunning())
    }

    @Test
    fun anIdlePeckRunsToSpot20() {
        peck.start()
        runFor(1)
        peck.startIdlePeck()
        assertEquals(20, ranTo())
    }

    @Test
    fun finishingRemovesTheTapHandler() {
        peck.start()
        peck.finish()
        assertFalse(press(0f).consumed)
    }
}
