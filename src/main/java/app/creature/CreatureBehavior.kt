/*
 * Drives a skeletal creature through the `commands` queue. doStart resets the creature and picks
 * one of three entrances at random. fillCommands appends a random walk among five row nodes and
 * then an exit. Entries whose first value is 1 carry a state number and a value. States below 1000
 * go to the base class. For the others, applyState starts the clip and resets totalDuration,
 * elapsedTime and startPosition, and doTick reads them each frame to move the actor until it calls
 * setState(3).
 */
package app.creature

import spine.SpineTrackEntry
import geom.Vector2
import geom.Vector3
import math.MathHelper
import services.GameServices
import skeleton.CreatureSkeleton
import kotlin.math.exp
import kotlin.math.pow
import kotlin.random.Random

/**
 * Entrance and wandering script of a skeletal creature.
 */
class CreatureBehavior(skelCreature: CreatureSkeleton) : CreatureBehavior2(skelCreature) {
    companion object

    /**
     * Queued as the second value of the first command in doStart and set through setStartAction.
     */
    private var startAction = 0
    /**
     * Summed clip length of the current scripted state, built up by playEntranceScript, so
     * applyState zeroes it before queuing clips.
     */
    private var totalDuration = 0f
    /**
     * Time spent in the current scripted state; state 1000 reads it back from the track instead of
     * adding dt.
     */
    private var elapsedTime = 0f
    override fun getStepLimit(): Float = 1.0f
    /**
     * Screen-space start of the 1002 and 1004 paths, set in applyState when those states begin.
     */
    private var startPosition = Vector2(0f)

    /**
     * Becomes the walk speed whenever the move animation is "run"; state 1005 replaces it with the
     * walk limit of 100.
     */
    override fun getRunSpeed(): Float = 220.0f
    override fun getAcceleration(): Float = 2.0f
    override fun getFriction(): Float = 1.0f
    override fun getMaxScale(): Float = 1.0f
    override fun getWalkSpeedLimit(): Float = 100.0f
    /**
     * World x/z point where the 1002 run ends; doTick converts it to screen space on every tick.
     */
    private val targetPosition = Vector2(-261f, 390f)

    override fun doStart() {
        forceEnabled = true
        flipDirection = false
        // Resetting the pose and skin first makes every start begin from the same look, whatever
        // the previous run left.
        spineObject.skeleton.reset()
        spineObject.skin.select("")
        // Invisible until the first walk (state 1) or state 1002 sets alpha to 1.
        spineObject.setAlpha(0f)

        commands.clear()
        commands.add(Triple(2, startAction, 0))
        // Seeded from the clock, so each start can pick a different entrance: case 0 plays the
        // scripted 1002-1004 sequence from node 10, and cases 1 and 2 start from nodes 22 and 24
        // and walk to row nodes.
        when (Random(GameServices.currentTimeMillis()).nextInt(3)) {
            0 -> {
                val pos = landscapeModel.getNode(10).getPosition()
                actor.worldX = pos.x
                actor.worldZ = pos.y
                direction = 2
                updateDirection()

                // The order matters: 1002 runs to targetPosition, 1003 waits out its clip, then
                // 1004 carries the actor on from where 1002 left it to node 0.
                commands.add(Triple(1, 1002, 0))
                commands.add(Triple(1, 1003, 0))
                commands.add(Triple(1, 1004, 0))

                setMoveAnim("run")
                setWalkSpeed(getRunSpeed())
            }
            2 -> {
                val pos = landscapeModel.getNode(24).getPosition()
                actor.worldX = pos.x
                actor.worldZ = pos.y
                direction = 2
                updateDirection()

                setMoveAnim("run")
                setWalkSpeed(getRunSpeed())

                // Node 5 is rowNodes[0], the low end of the row.
                commands.add(Triple(1, 1, 5))
            }
            1 -> {
                val pos = landscapeModel.getNode(22).getPosition()
                actor.worldX = pos.x
                actor.worldZ = pos.y
                direction = 1
                updateDirection()

                setMoveAnim("run")
                setWalkSpeed(getRunSpeed())

                // Nodes 21, 1 and 0 are rowNodes indices 4, 3 and 1, so the creature crosses
                // toward the low end and then turns with 1000.
                commands.add(Triple(1, 1, 21))
                commands.add(Triple(1, 1, 1))
                commands.add(Triple(1, 1, 0))
                commands.add(Triple(1, 1000, 0))
            }
        }
        // Called only after the queue is filled, so the base start sees the complete command list.
        super.doStart()
    }

    override fun doTick(timeMs: Long) {
        val dt = timeMs * 0.001f
        // States below 1000 belong to the base class, including the plain walks to nodes queued as
        // state 1.
        if (state < 1000) {
            super.doTick(timeMs)
            return
        }
        when (state) {
            1000 -> { // turn left and right
                // Elapsed time is total minus time left on the track, so t follows the turn clip
                // itself.
                elapsedTime = totalDuration - animTrack.getTimeLeft()
                val sign = if (direction == 2) 1f else -1f
                val t = MathHelper.clamp01(elapsedTime / totalDuration)
                val boost = if (t >= 0.5f && t < 0.85f) 1f else 0f
                // The push angle is t*180*sign, so it is 90 at t 0.5. Between t 0.5 and 0.85 the x
                // scale rises from 0.16 to 2.56 (0.16*16), giving a burst mid-turn; for example,
                // at t 0.6 the scale is (2.56, 0.36).
                val push = Vector2(sign * getWalkSpeedValue(), 0f).rotate(t * 180f * sign).multiply(Vector2(0.16f*(1f + boost*15f), 0.36f))
                applyVelocityForce(Vector3(push.x, 0f, push.y), 4f, dt)
                if (animTrack.isFinished) {
                    // Direction 2 and 1 swap only when the clip ends, and updateDirection applies
                    // the swap before handing back.
                    direction = if (direction == 2) 1 else 2
                    updateDirection()
                    setState(3)
                }
            }
            1007 -> { // jumping
                val sign = if (direction == 2) 1f else -1f
                // Pushes toward 200 along the facing with damping 2 for the whole jump clip.
                applyForce(Vector2(sign * 200f, 0f), 2f, dt)
                if (animTrack.isFinished) {
                    setState(3)
                }
            }
            1008, 1009, 1016, 1015, 1010, 1017, 1018, 1014, 1011 -> {
                val sign = if (direction == 2) 1f else -1f
                // A moving action is damped by the acceleration (2); a still one settles faster with 4.
                val damping = if (getSpeed() > 0f) getAcceleration() else 4f
                applyForce(Vector2(sign * getSpeed(), 0f), damping, dt)
                if (animTrack.isFinished) {
                    setState(3)
                }
            }
            1019, 1005 -> { // walking
                val sign = if (direction == 2) 1f else -1f
                applyForce(Vector2(sign * getWalkSpeedValue(), 0f), 4f, dt)
                if (animTrack.isFinished) {
                    setState(3)
                }
            }
            1006 -> { // run
                val sign = if (direction == 2) 1f else -1f
                applyForce(Vector2(sign * getWalkSpeedValue(), 0f), 2f, dt)
                if (animTrack.isFinished) {
                    setState(3)
                }
            }
            1002 -> { // start run
                elapsedTime += dt
                // Elapsed time is multiplied by the animation speed, so at speed 2 a 4 s total
                // reaches t 1 after 2 s of ticks.
                val t = MathHelper.clamp01(elapsedTime*getAnimSpeed()/totalDuration)
                val target = worldToScreen(targetPosition)

                // For the last 10% of the run, velocity decays by exp(-2dt) per tick (about 0.968
                // at dt 0.016). Position is integrated on the screen and converted back.
                if (t > 0.9f) {
                    velocity = velocity.scale(exp(-dt*2f))
                    val pos = screenToWorld(worldToScreen(Vector2(actor.worldX, actor.worldZ)).add(velocity.toVector2().scale(dt))).xz()
                    actor.worldX = pos.x
                    actor.worldZ = pos.y
                } else {
                    // x eases with t^1.9 and y with t^2 between the screen start and the target,
                    // so the motion starts slow; at t 0.5, x has covered about 27% and y 25%.
                    val pos = screenToWorld(Vector2(MathHelper.lerp(startPosition.x, target.x, t.pow(1.9f)), MathHelper.lerp(startPosition.y, target.y, t*t))).xz()
                    actor.worldX = pos.x
                    actor.worldZ = pos.y
                }
                if (t >= 1f) {
                    setState(3)
                }
            }

            1003 -> { // passive movement
                elapsedTime += dt
                // The actor is not moved here; the state only waits for the scaled clip time to
                // run out.
                val t = MathHelper.clamp01(elapsedTime*getAnimSpeed()/totalDuration)
                if (t >= 1f) {
                    setState(3)
                }
            }
            1004 -> {
                elapsedTime += dt
                val t = MathHelper.clamp01(elapsedTime*getAnimSpeed()/totalDuration)
                // The target is node 0, read again each tick and converted to screen space.
                val target = worldToScreen(landscapeModel.getNode(0).getPosition())
                val pos = screenToWorld(Vector2(MathHelper.lerp(startPosition.x, target.x, t.pow(1.9f)), MathHelper.lerp(startPosition.y, target.y, t*t))).xz()
                actor.worldX = pos.x
                actor.worldZ = pos.y
                if (t >= 1f) {
                    setState(3)
                    direction = 2
                    // Set after setState(3), so the creature leaves this state moving at 140 along
                    // x with direction 2.
                    velocity = Vector3(140f, 0f, 0f)
                }
            }
        }
    }

    override fun fillCommands() {
        // Defaults are index 3 and side 2; cases 1 and 2 replace the index with 1 and 2.
        var lastIndex = 3
        var lastSide = 2

        val rnd = Random(GameServices.currentTimeMillis())

        when (rnd.nextInt(3)) {
            0 -> { // jump
                commands.add(Triple(1, 1007, 0))
                commands.add(Triple(1, 1005, 0))
            }
            1 -> {
                commands.add(Triple(1, 1005, 0))
                commands.add(Triple(1, 1008, 0))
                lastIndex = 1
            }
            2 -> {
                commands.add(Triple(1, 1005, 0))
                // Node 23 is rowNodes[2], matching lastIndex 2 below.
                commands.add(Triple(1, 1, 23))
                commands.add(Triple(1, 1009, 0))
                commands.add(Triple(1, 1010, 0))
                commands.add(Triple(1, 1011, 0))
                lastIndex = 2
            }
            else -> lastIndex = 1
        }

        // Draws 5 to 9 wandering steps, since the upper bound is exclusive.
        val numSteps = rnd.nextInt(5, 10)
        for (i in 0 until numSteps) {
            val next = pickNextAction(lastIndex, lastSide, rnd)
            lastIndex = next.first
            lastSide = next.second
        }

        commands.add(Triple(1, 1006, 0))
        // The exit follows the last side. Heading up, it walks to node 21 (index 4) unless already
        // there, then to node 22. Heading down, it walks to node 5 (index 0) unless already there,
        // then to node 24. Nodes 22 and 24 are the starts of entrances 1 and 2.
        if (lastSide == 2) {
            if (lastIndex < 4) commands.add(Triple(1, 1, 21))
            commands.add(Triple(1, 1, 22))
        } else {
            if (lastIndex > 0) commands.add(Triple(1, 1, 5))
            commands.add(Triple(1, 1, 24))
        }
        commands.add(Triple(1, 5, 0))
    }

    /**
     * Indices into rowNodes run from 0 to 4. Side 2 means moving to a higher index and side 1 to a
     * lower one. Each call queues the optional turn and action, then the move to
     * rowNodes[newIndex].
     */
    fun pickNextAction(lastIndex: Int, lastSide: Int, rnd: Random) : Pair<Int, Int> {
        // The array is in row order, and its entries are node numbers.
        val rowNodes = arrayOf(5, 0, 23, 1, 21)

        // pick the next point, keeping the walking direction where possible
        var newIndex = when {
            lastSide == 2 && lastIndex < 4 -> {
                var index = lastIndex
                // Keeps heading up by redrawing until the index is above lastIndex; from 1, only
                // 2, 3 or 4 are kept.
                while (index <= lastIndex) index = rnd.nextInt(5)
                index
            }
            lastSide == 1 && lastIndex > 0 -> {
                var index = lastIndex
                // The mirror case: from 3, only 0, 1 or 2 are kept.
                while (index >= lastIndex) index = rnd.nextInt(5)
                index
            }
            else -> {
                var index = lastIndex
                // At an end (index 4 heading up, or 0 heading down) any other index is accepted,
                // which reverses the side.
                while (index == lastIndex) index = rnd.nextInt(5)

                index
            }
        }

        var newSide = if (newIndex > lastIndex) 2 else 1

        // A change of side queues the 1000 turn ahead of this step's action and move.
        if (newSide != lastSide) commands.add(Triple(1, 1000, 0))

        when (rnd.nextInt(8)) {
            0 -> { // jump
                // A jump is queued only from an end index, and it overrides the target: from 0 to
                // index 3 (side 2), or from 4 to index 1 (side 1). Anywhere else this draw adds
                // nothing.
                if (lastIndex == 0 || lastIndex == 4) {
                    commands.add(Triple(1, 1007, 0))
                    commands.add(Triple(1, 1005, 0))

                    val index = when (lastIndex) {
                        0 -> 3
                        4 -> 1
                        else -> newIndex
                    }
                    newSide = if (index > lastIndex) 2 else 1
                    newIndex = index
                }
            }
            1 -> { // peeing
                commands.add(Triple(1, 1008, 0))
            }
            2 -> { // sitting, scratch ears
                commands.add(Triple(1, 1009, 0))
                // These first-value-2 entries get a random second value from 100 to 1199; the
                // other sitting cases use 100 to 1999.
                commands.add(Triple(2, rnd.nextInt(100, 1200), 0))
                commands.add(Triple(1, 1010, 0))
                commands.add(Triple(2, rnd.nextInt(100, 1200), 0))
                commands.add(Triple(1, 1011, 0))
            }
            3 -> { // sitting, lie down
                commands.add(Triple(1, 1009, 0))
                commands.add(Triple(2, rnd.nextInt(100, 2000), 0))
                commands.add(Triple(1, 1018, 0))
                commands.add(Triple(2, rnd.nextInt(100, 2000), 0))
                commands.add(Triple(1, 1011, 0))
            }
            4 -> { // sitting, be friends
                commands.add(Triple(1, 1009, 0))
                commands.add(Triple(2, rnd.nextInt(100, 2000), 0))
                commands.add(Triple(1, 1014, 0))
                commands.add(Triple(2, rnd.nextInt(100, 2000), 0))
                commands.add(Triple(1, 1011, 0))
            }
            5 -> { // digging
                // Queues digs, active digs, or both in that order.
                when (rnd.nextInt(3)) {
                    0 -> {
                        commands.add(Triple(1, 1015, 0))
                    }
                    1 -> {
                        commands.add(Triple(1, 1016, 0))
                    }
                    2 -> {
                        commands.add(Triple(1, 1015, 0))
                        commands.add(Triple(1, 1016, 0))
                    }
                }
            }
            6 -> { // sitting, howl
                commands.add(Triple(1, 1009, 0))
                commands.add(Triple(2, rnd.nextInt(100, 2000), 0))
                commands.add(Triple(1, 1017, 0))
                commands.add(Triple(2, rnd.nextInt(100, 2000), 0))
                commands.add(Triple(1, 1011, 0))
            }
            7 -> {
                commands.add(Triple(1, 1019, 0))
            }
        }
        // The move to the chosen node is queued last, after any turn and action.
        commands.add(Triple(1, 1, rowNodes[newIndex]))

        return Pair(newIndex, newSide)
    }

    /**
     * Plays the clip and adds its duration to totalDuration, so callers zero totalDuration first.
     */
    fun playEntranceScript(name: String, step: Int) : SpineTrackEntry {
        val anim = runBaseAnimation(name, false, true)
        totalDuration += anim.duration
        return anim
    }

    @JvmName("assignStartAction")
    fun setStartAction(i: Int) {
        startAction = i
    }

    /**
     * Returns 0 for every pair of animation names.
     */
    override fun getTransitionOffset(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") {
            return 0f
        } else if (cur == "run/default" && next == "run/turn") {
            return 0f
        }
        return 0f
    }
    override fun applyState(newState: Int, value: Int) {
        // For state 1, both tracks are cleared, and only with the walk animation is one head or
        // tail overlay picked at random for track 0.
        if (newState < 1000) {
            super.applyState(newState, value)
            when (newState) {
                1 -> { // reset to walking animation
                    clearTrack(0)
                    clearTrack(1)
                    if (getMoveAnim() == "walk") {
                        val overlays = listOf("walk/head_1", "walk/head_2", "walk/tail_1", "walk/tail_2")
                        val animName = overlays.random()
                        setTrackAnimation(0, animName, true, false)
                    }
                }
            }
            return
        }
        // state and cmdValue are set here only for states 1000 and up.
        state = newState
        cmdValue = value
        when (state) {

            1002 -> { // start run
                spineObject.setAlpha(1f)
                // Sixteen clips are queued here: start_run, five run, end_run, eight walking and
                // turn_walking_start. Their summed durations become the length of the run.
                totalDuration = 0f
                elapsedTime = 0f
                playEntranceScript("entrance_script/start_run", 0)
                for (i in 0 until 5) {
                    playEntranceScript("entrance_script/run", 0)
                }
                playEntranceScript("entrance_script/end_run", 0)

                for (i in 0 until 8) {
                    playEntranceScript("entrance_script/walking", 0)
                }
                playEntranceScript("entrance_script/turn_walking_start", 0)
                startPosition = worldToScreen(landscapeModel.getNode(10).getPosition())
                val target = worldToScreen(targetPosition)
                // This is the average screen velocity over the run; for example, 300 px over 6 s
                // of clips at animation speed 1.5 gives 300/4 = 75 per second. doTick uses it only
                // in the last 10%.
                velocity.set(target.sub(startPosition).div(totalDuration/getAnimSpeed()))
            }

            1003 -> {
                totalDuration = 0f
                elapsedTime = 0f
                playEntranceScript("entrance_script/turn_walking_passive_movement", 1)
            }

            1004 -> {
                totalDuration = 0f
                elapsedTime = 0f
                // Starting from the actor's current screen position lets 1004 continue from
                // wherever 1002 ended.
                startPosition = worldToScreen(Vector2(actor.worldX, actor.worldZ))
                playEntranceScript("entrance_script/turn_walking_end", 2)
                playEntranceScript("entrance_script/turn_start_run_profile", 2)
            }

            1007 -> { // jump
                runBaseAnimation("jump/default", false, true)
                // Clearing tracks 0 and 1 drops any overlay, such as the head or tail clips that
                // state 1 sets.
                clearTrack(0)
                clearTrack(1)
            }
            1005 -> { // stop run, start walking
                runBaseAnimation("run/end", false, true)
                clearTrack(0)
                clearTrack(1)
                setMoveAnim("walk")
                // The walk limit of 100 replaces the run speed of 220.
                setWalkSpeed(getWalkSpeedLimit())
            }
            1000 -> { // turn
                spineObject.setAlpha(1f)
                runBaseAnimation("${getMoveAnim()}/turn", false)
                clearTrack(0)
                clearTrack(1)
                // State 1000's doTick takes elapsed time as this total minus the time left.
                totalDuration = animTrack.getTimeLeft()
                elapsedTime = 0f
            }
            1006 -> { // start run
                spineObject.setAlpha(1f)
                setMoveAnim("run")
                setWalkSpeed(getRunSpeed())
                runBaseAnimation("run/start", false, true)
                clearTrack(0)
                clearTrack(1)
            }
            1008 -> { // pee
                runBaseAnimation("idle/peeing", false, true)
                clearTrack(0)
                clearTrack(1)
            }
            1009 -> { // sit down
                runBaseAnimation("idle/seat", false, true)
                clearTrack(0)
                clearTrack(1)
            }
            1010 -> { // scratch ears
                runBaseAnimation("idle/scratching_behind_the_ear", false, true)
                clearTrack(0)
                clearTrack(1)
            }
            1011 -> { // get up from sitting
                // Velocity is zeroed on entry to the getting-up, howl, be-friends and lie-down
                // states.
                velocity = Vector3(0f)
                runBaseAnimation("idle/getting_up", false, true)
                clearTrack(0)
                clearTrack(1)
            }
            1017 -> { // howl
                velocity = Vector3(0f)
                runBaseAnimation("idle/howls", false, true)
                clearTrack(0)
                clearTrack(1)
            }
            1014 -> { // be friends
                velocity = Vector3(0f)
                runBaseAnimation("idle/be_friends", false, true)
                clearTrack(0)
                clearTrack(1)
            }
            1015 -> { // digs
                runBaseAnimation("idle/digs", false, true)
                clearTrack(0)
                clearTrack(1)
            }
            1016 -> { // active digs
                runBaseAnimation("idle/digs_active", false, true)
                clearTrack(0)
                clearTrack(1)
            }
            1018 -> {
                velocity = Vector3(0f)
                runBaseAnimation("idle/lie_down", false, true)
                clearTrack(0)
                clearTrack(1)
            }
            1019 -> { // start walking on hind legs
                runBaseAnimation("idle/walking_on_hind_legs", false, true)
                clearTrack(0)
                clearTrack(1)
            }
        }
    }
}
