// Stand-in for the engine's village landscape: its navigation points and a main part to hold the
// creatures, and nothing drawn.
package yo.lib.mp.gl.landscape.nativeland.village2

import geom.Vector2
import rs.lib.mp.pixi.Container
import yo.lib.mp.gl.landscape.Landscape
import yo.lib.mp.gl.landscape.NavGraph
import yo.lib.mp.gl.landscape.Node

/**
 * Its points: a row from left to right at depth 500, where 24 and 22 lie off the screen at either
 * end and 5, 0, 23, 1 and 21 on it; 10 far back on the left; and the spots 27, 20, 25, 26 and 28
 * from left to right nearer the front.
 */
class VillageLandscape2 : Landscape(
    NavGraph(
        listOf(
            Node(24, Vector2(-900f, 500f)), Node(5, Vector2(-450f, 500f)), Node(0, Vector2(-200f, 500f)),
            Node(23, Vector2(0f, 520f)), Node(1, Vector2(200f, 500f)), Node(21, Vector2(450f, 500f)),
            Node(22, Vector2(900f, 500f)), Node(10, Vector2(-1300f, 700f)),
            Node(27, Vector2(-450f, 300f)), Node(20, Vector2(-300f, 300f)), Node(25, Vector2(0f, 310f)),
            Node(26, Vector2(150f, 300f)), Node(28, Vector2(450f, 300f)),
        ),
        spotRadius = 160f
    )
) {
    private val mainPart = LandscapePart()
    fun getMainPart() = mainPart
}

class LandscapePart {
    val container = Container()
}
