/*
 * Moves a creature among landscape spots 20, 25 and 26, alternating idle and peck states and
 * running off when tapped or when an alert timer fires. Plans are Triples in commands:
 * fillCommands appends entries while the creature is on a spot, and startAction replaces the queue
 * with a run entry followed by a move to a target spot. States below 1000 use the base behavior,
 * while 1000 (peck) and 1001 (run start) are handled in applyState and doTick. The stage motion
 * handler is added in doStart and must be removed in doFinish. updatePeckTimer arms peckTimer, and
 * doTick counts it down.
 */
package app.creature

import geom.Vector2
import geom.Vector3
import kotlin.random.Random
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RsMotionEvent
import skeleton.CreatureSkeleton
import utils.GeometryUtils

/**
 * PeckBehavior is a creature behavior that walks between the landscape spots listed in
 * [preferredSpotIds] and pecks there. A tap close to the creature sends it running off.
 */
class PeckBehavior(
    skelCreature: CreatureSkeleton
) : CreatureBehavior2(skelCreature) {

    private val maxScale = 1f
    
    private val friction = 1f
    private val stepLimit = 1f
    private val walkSpeedLimit = 35f
    private val runSpeed = 300f
    private val acceleration = 4f
    private var idleDuration = 0


    private val random by lazy(RandomSourceProvider)
    private val preferredSpotIds = listOf(20, 25, 26)

    private var peckTimer: Int = 0

    override fun doStart() {
        forceEnabled = true
        legacyForce = false
        speedFactor = 0.005f
        flipDirection = true

        // The x offset falls in [0, 40) and the z offset in [-40, 40), because nextFloat returns
        // [0, 1) before the multiply by 40.
        pivot = Vector2(random.nextFloat(), 2f * random.nextFloat() - 1.0f).mul(40f)

        val dirtPos = landscapeModel.getNode(20).getPosition()
        val pathPos = landscapeModel.getNode(26).getPosition()

        // The start point lies on the line from node 20 to node 26; a draw of 0.5 puts it midway.
        val startPos = dirtPos.lerp(pathPos, random.nextFloat())

        spineObject.state.clearTracks()
        spineObject.skeleton.setSkin("")

        // The creature stays hidden until state 1000 or 1001 sets alpha back to 1.
        spineObject.setAlpha(0f)

        actor.worldX = startPos.x + pivot.x
        actor.worldZ = startPos.y + pivot.y

        setWalkSpeed(getWalkSpeedLimit())
        direction = if (random.nextBoolean()) 1 else 2

        commands.clear()
        commands.add(Triple(2, idleDuration, 0))

        super.doStart()

        updateDirection()

        // Each add here is paired with the remove in doFinish, so a finished behavior gets no more
        // stage events.
        landscapeView.landscape.requireStage().onMotion.add(::onStageMotion)
    }

    override fun doFinish() {
        super.doFinish()

        landscapeView.landscape.requireStage().onMotion.remove(::onStageMotion)
    }



    private fun onStageMotion(e: RsMotionEvent) {
        if (!e.isDown() || e.isCancelled()) return
        val point = Point(e.x, e.y)
        // The press is moved into the actor's parent coordinates so it can be compared with
        // actor.x and actor.y.
        actor.requireParent().globalToLocal(point, point)
        val distance = GeometryUtils.distance(point.x, point.y, actor.x, actor.y)

        if (distance < 40f) {
            // Only a press this close is consumed; other events go on to the stage's other handlers.
            e.consumed = true
            val right = point.x > actor.x

            // a tap on the right side sends the creature to spot 27, otherwise to spot 28
            val action = if (right) PECK_LEFT else PECK_RIGHT
            startAction(action)
        }
    }

    private fun chooseRandomPeck() {
        val action = listOf(PECK_LEFT, PECK_RIGHT).random(Random)
        startAction(action)
    }

    // runs to the given spot
    private fun startAction(action: Int) {
        // Clearing first drops any pending idle or peck entries, so the run replaces the current
        // plan instead of following it.
        commands.clear()
        commands.add(Triple(1, 1001, 0))
        commands.add(Triple(1, 1, action))
        setState(3)
    }

    override fun doTick(timeMs: Long) {
        // The timer counts down only while positive. The tick that takes it to zero or below
        // starts a run: 120 ms left and a 150 ms frame gives -30 and triggers.
        if (peckTimer>0)
            {
                peckTimer-= timeMs.toInt()
                if (peckTimer <=0)
                    {
                        chooseRandomPeck()
                    }

            }


        // States 1000 and up are handled by this class, and lower states keep the base movement
        // logic.
        if (state < 1000)
            super.doTick(timeMs)
        else
            {
                val dt = 0.001f * timeMs
                when (state)
                {
                    1000 -> // pecking
                        {
                            // A zero target velocity slows the creature to a stop while it pecks.
                            applyVelocityForce(Vector3(0f), getAcceleration(), dt)
                            // Each tick counts at most 50 ms, so a 200 ms frame removes only 50 ms
                            // from the peck time.
                            stateTimer -= Math.min(50L, timeMs)
                            if (stateTimer <= 0)
                                setState(3)
                        }

                    1001 ->
                        {
                            // The run animation and speed were already set in applyState, so this
                            // returns to state 3 on the next tick.
                            setState(3)
                        }
                }
            }
    }

    override fun onCycleEnd(nodeId: Int) {
        // After each finished cycle the creature walks again at 35, whatever speed a run or a long
        // walk used.
        setMoveAnim("walk")
        setWalkSpeed(getWalkSpeedLimit())
    }

    override fun applyState(newState: Int, value: Int) {
        if (newState >= 1000)
        {
            state = newState
            cmdValue = value
            when (state)
            {
                1000 ->
                    {
                        spineObject.setAlpha(1f)
                        // In state 1000 the value argument is the peck duration in
                        // milliseconds.
                        stateTimer = value.toLong()
                        runBaseAnimation("peck/default", true)
                    }
                1001 ->
                    {
                        spineObject.setAlpha(1f)
                        setMoveAnim("run")
                        // Each run gets its own speed: 300 minus 0–69, which gives 231 to 300.
                        setWalkSpeed(getRunSpeed() - random.nextInt(70))
                    }
            }
        }
        else// behaviour state
        {
            super.applyState(newState, value)
            when (newState)
            {
                1 -> {
                    if (getMoveAnim() == "walk") {
                        val pathPos = landscapeModel.getNode(25).getPosition()
                        // Long walks are sped up: more than 200 units from node 25 the speed is 35
                        // * 3 = 105, otherwise it is 35.
                        setWalkSpeed(if (position.sub(pathPos).length() > 200f) getWalkSpeedLimit() * 3.0f else getWalkSpeedLimit())
                    }
                }
            }
        }

    }

    override fun fillCommands() {
        val context = landscapeView.landscape.context
        // During an alert only one state-2 entry of 3000–5999 ms is queued, and no move follows
        // it.
        if (context.alert.isActive())
        {
            commands.add(Triple(1, 2, Random.nextInt(3000, 6000)))
        }
        else
        {
            val spot = landscapeModel.findSpotId(position)
            // On a preferred spot there may first be one peck of 1000–2999 ms. Then come one or
            // two rounds (nextInt(1, 3)), each a 3000–5999 ms state-2 entry and a 5000–8999 ms
            // peck.
            if (spot in preferredSpotIds)
            {
                if(random.nextBoolean()) {
                    commands.add(Triple(1, 1000, Random.nextInt(1000, 3000)))
                }
                val nActions = random.nextInt(1, 3)
                for(i in 0 until nActions) {
                    commands.add(Triple(1, 2, Random.nextInt(3000, 6000)))
                    commands.add(Triple(1, 1000, Random.nextInt(5000, 9000)))
                }
            }

            // move on to one of the other preferred spots
            if (spot != Int.MAX_VALUE)
            {
                when(spot)
                {
                    20 ->
                        {
                            commands.add(Triple(1, 1, listOf(25, 26).random(Random)))
                        }
                    25 ->
                        {
                            commands.add(Triple(1, 1, listOf(20, 26).random(Random)))
                        }
                    else -> {
                        // Spot 26, and any non-preferred spot other than Int.MAX_VALUE, picks 20
                        // or 25.
                        commands.add(Triple(1, 1, listOf(20, 25).random(Random)))
                    }

                }
            }
        }
    }


    override fun getTransitionOffset(cur: String, next: String): Float {
        // Peck and idle blend into each other with offset 1 in both directions; other pairs use
        // the base value.
        if ((cur == "peck/default") && (next == "idle/default"))
            return 1f
        if ((cur == "idle/default") && (next == "peck/default"))
            return 1f

        return super.getTransitionOffset(cur, next)
    }

    companion object {
        /**
         * These are the run targets for a tap: a tap right of the creature picks 27 and a tap left
         * of it picks 28.
         */
        private const val PECK_LEFT = 27
        private const val PECK_RIGHT = 28

    }

    override fun getMaxScale(): Float {
        return maxScale
    }

    override fun getWalkSpeedLimit(): Float {
        return walkSpeedLimit
    }

    override fun getRunSpeed(): Float {
        return runSpeed
    }

    override fun getAcceleration(): Float {
        return acceleration
    }

    override fun getFriction(): Float {
        return friction
    }

    override fun getStepLimit(): Float {
        return stepLimit
    }

    fun startIdlePeck() {
        startAction(20)
    }

    fun updatePeckTimer() {
        val context = landscapeView.landscape.context
        if (context.alert.isActive())
        {
            val spot = landscapeModel.findSpotId(position)
            // The timer is rearmed only after it has run out, and only on a preferred spot; the
            // new delay is 0–7999 ms.
            if (peckTimer<=0) {
                if (spot in preferredSpotIds)
                    peckTimer = random.nextInt(8000)
            }
        }
        else if (isRunning())
        {
            peckTimer = 0
            setMoveAnim("walk")
            setWalkSpeed(getWalkSpeedLimit())
            commands.clear()
            setState(3)
        }


    }


}
