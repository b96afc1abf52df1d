// Stand-in for the landscape engine's view, projector and navigation graph: not the engine, only
// what the scripts call.
package yo.lib.mp.gl.landscape

import geom.Vector2
import geom.Vector3
import rs.lib.mp.pixi.Stage

class LandscapeView(val landscape: Landscape) {
    private val projector = Projector()
    fun getProjector() = projector
}

/**
 * A plain perspective projector: the camera stands [HEIGHT] above the ground at the world's origin
 * and looks along +z; world y points down and the ground is at y 0.
 */
class Projector {
    /** Screen pixels per world unit at this depth. */
    fun getScale(depth: Float) = FOCAL / depth

    fun worldToScreen(p: Vector3) = Vector2(CENTER_X + p.x * getScale(p.z), HORIZON_Y + (p.y + HEIGHT) * getScale(p.z))

    /** The depth of the ground seen at this screen y. */
    fun getDepth(screenY: Float) = FOCAL * HEIGHT / (screenY - HORIZON_Y)

    fun screenToWorldX(screenX: Float, depth: Float) = (screenX - CENTER_X) / getScale(depth)
    fun screenToWorldY(screenY: Float, depth: Float) = (screenY - HORIZON_Y) / getScale(depth) - HEIGHT

    private companion object {
        const val FOCAL = 400f
        const val HEIGHT = 400f
        const val CENTER_X = 640f
        const val HORIZON_Y = 100f
    }
}

/** A landscape: its navigation points, a stage for touches and the alert, and nothing drawn. */
open class Landscape(private val navGraph: NavGraph) {
    val context = LandscapeContext()
    private val stage = Stage()

    fun getNavGraph(): NavGraph? = navGraph
    fun requireStage() = stage
}

class LandscapeContext {
    val alert = Alert()
}

class Alert {
    var active = false
    fun isActive() = active
}

class Node(val id: Int, private val position: Vector2) {
    fun getPosition() = position
}

/** Points on the ground by id; each point is also a spot, the area within [spotRadius] of it. */
class NavGraph(private val nodes: List<Node>, private val spotRadius: Float) {
    fun getNode(id: Int) = nodes.first { it.id == id }

    /** The id of the nearest spot where [position] lies, or Int.MAX_VALUE where none. */
    fun findSpotId(position: Vector2): Int {
        val nearest = nodes.minBy { it.getPosition().sub(position).length() }
        return if (nearest.getPosition().sub(position).length() <= spotRadius) nearest.id else Int.MAX_VALUE
    }
}
