// Stand-in for the engine's skeletal creature actor: its place in the landscape, shown by a SpineObject.
package skeleton

import geom.Vector3
import rs.lib.mp.gl.actor.Actor
import spine.SpineObject
import yo.lib.mp.gl.landscape.LandscapeView
import yo.lib.mp.gl.landscape.nativeland.village2.VillageLandscape2

class CreatureSkeleton(val landscapeView: LandscapeView, name: String, val spine: SpineObject) : Actor(name, spine) {
    override val x get() = screenPosition().x
    override val y get() = screenPosition().y

    init {
        parent = (landscapeView.landscape as VillageLandscape2).getMainPart().container
    }

    private fun screenPosition() = landscapeView.getProjector().worldToScreen(Vector3(worldX, worldY, worldZ))
}
