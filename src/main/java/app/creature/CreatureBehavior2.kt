/*
 * Drives one creature actor through a numbered state machine fed by a command queue that the
 * subclass refills in fillCommands(). Each command either enters a state or starts a timed wait,
 * and doTick() advances walking, idling, waiting or one-shot start/end animations until the state
 * returns to 3, which takes the next command. Movement adds forces to a velocity with horizontal
 * damping and a ground clamp, then turns the step into a screen-space move scaled by the projector
 * and maps it back to world. Base animations use Spine track 0 and extra layers use tracks 1 to 3.
 * doStart() must run first so that currentCmd is set before any tick.
 */
package app.creature

import skeleton.CreatureSkeleton
import geom.Vector2
import geom.Vector3
import math.MathHelper
import rs.lib.mp.gl.actor.ActorScript
import spine.SpineObject
import spine.SpineTrackEntry
import util.DirectionUtil
import util.Logger
import yo.lib.mp.gl.landscape.nativeland.village2.VillageLandscape2
import kotlin.math.PI
import kotlin.math.exp

/**
 * Represents the script for a single creature
 */
abstract class CreatureBehavior2(skeletonCreature: CreatureSkeleton) : ActorScript(skeletonCreature) {
    private var skeleton = skeletonCreature
    protected val landscapeView = skeletonCreature.landscapeView
    protected val container = (landscapeView.landscape as VillageLandscape2).getMainPart().container
    protected val spineObject = actor.content as SpineObject
    /**
     * Starts at 3, so the first setState(3) in doStart() is what pulls the first command.
     */
    protected var state = 3
    /**
     * checkNotNull throws at construction if the landscape has no navigation graph.
     */
    protected val landscapeModel = checkNotNull(landscapeView.landscape.getNavGraph())
    protected var direction = 1
    protected var currentAnim: String = ""
    protected var legacyForce = true
    private var moveAnim: String = "walk"

    protected lateinit var currentCmd: Triple<Int, Int, Int>
    private var pendingLift = 0f
    protected var cmdValue = 0
    protected var stateTimer = 0L
    protected var forceEnabled = false
    private var debugLog = false
    /**
     * Actor position on the x/z ground plane with pivot removed; applyVelocityForce adds pivot
     * back when it writes the actor.
     */
    protected val position: Vector2
        get() = Vector2(actor.worldX, actor.worldZ).sub(pivot)

    /**
     * Set by every runBaseAnimation call, even when the returned entry is empty; the applyState
     * fallbacks test it for that reason.
     */
    protected lateinit var animTrack: SpineTrackEntry

    /**
     * Command queue, filled by fillCommands() when it runs empty
     */
    protected var commands: MutableList<Triple<Int, Int, Int>> = ArrayList()

    /**
     * Position where the current walk started
     */
    protected var offset = Vector2(0f)

    private val animSpeed = 1f
    protected var speedFactor = 1.25f
    protected var flipDirection = true
    protected var pivot = Vector2(0f)
    protected var velocity = Vector3(0f)
    private var walkSpeed = 100f
    /**
     * Entry i belongs to Spine track i + 1, since track 0 holds the base animation.
     */
    private val tracks = arrayOf<SpineTrackEntry?>(null, null, null)
    private val trackNames = arrayOf<String>("", "", "")

    private val walkSpeedLimit = 100f

    private val runSpeed = 200f

    private val maxScale = 50f
    private val friction = 35f
    private val stepLimit = 20f
    private val acceleration = 2f

    protected open fun setWalkSpeed(w: Float) {
        walkSpeed = w
    }

    protected open fun getMoveAnim(): String {
        return moveAnim
    }

    protected open fun setMoveAnim(o: String) {
        moveAnim = o
    }

    protected open fun getRunSpeed(): Float {
        return runSpeed
    }

    protected open fun getMaxScale(): Float {
        return maxScale
    }

    protected open fun getAcceleration(): Float {
        return acceleration
    }

    protected open fun getFriction(): Float {
        return friction
    }

    protected open fun getStepLimit(): Float {
        return stepLimit
    }

    protected open fun getAnimSpeed(): Float {
        return animSpeed
    }

    protected open fun getWalkSpeedValue(): Float {
        return walkSpeed
    }

    protected open fun getWalkSpeedLimit(): Float {
        return walkSpeedLimit
    }

    /**
     * Walk uses getWalkSpeedLimit() (100 by default) and run uses getRunSpeed() (200). The new
     * animation only plays once a later state calls runBaseAnimation.
     */
    protected fun setWalkState() {
        setMoveAnim("walk")
        setWalkSpeed(getWalkSpeedLimit())
    }

    protected fun setRunState() {
        setMoveAnim("run")
        setWalkSpeed(getRunSpeed())
    }

    fun isRunning(): Boolean {
        return state == 1 && getMoveAnim() == "run"
    }

    /**
     * Moves to [newState] through [applyState], where subclasses add their own states.
     */
    protected fun setState(newState: Int, value: Int = 0) = applyState(newState, value)

    /**
     * States: 1 walk to a graph node, 2 idle, 3 take the next command, 4 wait,
     * 5 finish, 6 start animation, 7 end animation, 8 switch to walking, 9 switch to running.
     *
     * @param newState state code
     * @param value depending on state
     */
    protected open fun applyState(newState: Int, value: Int = 0) {
        // oldState is kept because state 3 passes it to applyCommand, which restores it before
        // entering the commanded state.
        val oldState = state
        state = newState
        cmdValue = value
        when (newState) {
            1 -> {
                offset = position
                spineObject.setAlpha(1f)
                val posDest = landscapeModel.getNode(cmdValue).getPosition()
                // Direction 2 when the node lies toward positive screen x from the start,
                // otherwise 1.
                direction = if (calcOffset(offset, posDest).x > 0f) 2 else 1
                // Tries "<moveAnim>/default", then "walk_normal" or "walk_flip" by direction (no
                // updateDirection call, as the name carries the facing), then the bare move name.
                // For example, with "run" and direction 2: "run/default", "walk_flip", "run".
                runBaseAnimation(getMoveAnim() + "/default")
                if (!animTrack.isEmpty()) {
                    updateDirection()
                }
                if (animTrack.isEmpty()) {
                    runBaseAnimation(if (direction == 1) "walk_normal" else "walk_flip")
                }
                if (animTrack.isEmpty()) {
                    runBaseAnimation(getMoveAnim())
                    if (!animTrack.isEmpty()) {
                        updateDirection()
                    }
                }
                if (animTrack.isEmpty()) {
                    Logger.info("ScriptSpineObjects.setState() Can't find animation for walk")
                }
            }

            2 -> {
                spineObject.setAlpha(1f)
                // value is the idle time in milliseconds, counted down in doTick.
                stateTimer = cmdValue.toLong()
                runBaseAnimation(getMoveAnim() + "/idle")
                if (animTrack.isEmpty()) {
                    runBaseAnimation("idle/default")
                }
                if (animTrack.isEmpty()) {
                    runBaseAnimation("idle")
                }
                if (animTrack.isEmpty()) {
                    Logger.info("ScriptSpineObjects.setState() Can't find animation for idle")
                }
            }

            3 -> {
                // State 3 has no branch in doTick. If the queue is still empty after
                // fillCommands(), the creature stays in 3 until something else calls setState.
                advanceQueue(oldState)
            }

            5 -> {
                finish()
            }

            6 -> {
                // Plays once; doTick's 6/7 branch goes to state 3 when the track completes.
                runBaseAnimation(getMoveAnim() + "/start", false)
            }

            7 -> {
                // Interruptable, so it restarts even if the same name is already current.
                runBaseAnimation(getMoveAnim() + "/end", false, true)
            }

            8 -> {
                spineObject.setAlpha(1f)
                setWalkState()
                // Switches speed and animation name, then takes the next command at once.
                setState(3)
            }

            9 -> {
                spineObject.setAlpha(1f)
                setRunState()
                setState(3)
            }
        }
    }

    protected fun clearTrack(index: Int) {
        // Clearing trackNames makes the next setTrackAnimation with the previous name start again
        // instead of returning the cached entry.
        spineObject.state.setEmptyAnimation(index + 1, 0f)
        trackNames[index] = ""
    }

    /**
     * Commands run in FIFO order. fillCommands() is called at most once per call, and only when
     * the queue is empty.
     */
    protected fun advanceQueue(previousState: Int) {
        if (commands.isEmpty()) {
            fillCommands()
            if (commands.isEmpty()) return
        }
        val cmd = commands[0]
        currentCmd = cmd
        // Removed before applyCommand, so a nested setState(3) (for example command 1 with state
        // 8) takes the following command instead of repeating this one.
        commands.removeFirst()
        applyCommand(cmd, previousState)
    }

    /**
     * Command 1 sets the state given by its second value, command 2 waits for the time given by its second value.
     */
    open fun applyCommand(cmd: Triple<Int, Int, Int>, previousState: Int) {
        when (cmd.first) {
            1 -> {
                // Restoring the previous state lets the commanded state see it as oldState.
                // Example: after a walk ends, command (1, 2, 500) enters idle for 500 ms.
                state = previousState
                setState(cmd.second, cmd.third)
                return
            }

            2 -> {
                state = previousState
                setState(4)
                // Set after setState(4), because applyState overwrites cmdValue. Command (2, 1500,
                // 0) waits about 1.5 s of tick time.
                stateTimer = cmd.second.toLong()
                return
            }

            else -> return
        }
    }

    /**
     * Hook called with the node id when a walk reaches its node, before the next command is taken.
     */
    protected open fun onCycleEnd(nodeId: Int) {}

    /**
     * Start offset applied when switching from animation cur to next; 0 means start at the
     * beginning.
     */
    open fun getTransitionOffset(cur: String, next: String): Float {
        return 0f
    }

    protected open fun setTrackAnimation(trackIndex: Int, name: String, isLoop: Boolean, isInterruptable: Boolean): SpineTrackEntry {
        // Same name without interruption returns the cached entry without touching Spine.
        if (name == trackNames[trackIndex] && !isInterruptable) return checkNotNull(tracks[trackIndex])
        val track = spineObject.setAnimation(trackIndex + 1, name, isLoop, isInterruptable)
        if (!track.isEmpty()) {
            track.setStartOffset(getTransitionOffset(trackNames[trackIndex], name))
            track.setTimeScale(getAnimSpeed())
            // The name is recorded only on success, so a missing animation is tried again on the
            // next call. The empty entry is still cached in tracks.
            trackNames[trackIndex] = name
        } else if (debugLog) Logger.info("===" + actor.name + ": No such animation \"" + name + "\" track:" + (trackIndex + 1))
        tracks[trackIndex] = track
        return track
    }

    protected open fun runBaseAnimation(name: String, isLoop: Boolean = true, isInterruptable: Boolean = false): SpineTrackEntry {
        // Like setTrackAnimation, but on track 0. currentAnim changes only on success, and the
        // transition offset is computed from the previous name before it is overwritten.
        if (name == currentAnim && !isInterruptable) return animTrack
        animTrack = spineObject.setAnimation(0, name, isLoop, isInterruptable)
        if (!animTrack.isEmpty()) {
            val offset = getTransitionOffset(currentAnim, name)
            animTrack.setStartOffset(offset)
            animTrack.setTimeScale(getAnimSpeed())
            currentAnim = name
        } else if (debugLog) Logger.info("===" + actor.name + ": No such animation \"" + name + "\" track:0")
        return animTrack
    }

    fun worldToScreen(worldPos: Vector2): Vector2 {
        // Projects onto the ground plane y = 0, with vector x as world x and y as world z.
        return landscapeView.getProjector().worldToScreen(Vector3(worldPos.x, 0f, worldPos.y))
    }

    fun screenToWorld(screenPos: Vector2): Vector3 {
        // The depth for the screen row becomes the third component, which applyVelocityForce reads
        // as world z through xz().
        val height = landscapeView.getProjector().getDepth(screenPos.y)
        return Vector3(
            landscapeView.getProjector().screenToWorldX(screenPos.x, height),
            landscapeView.getProjector().screenToWorldY(screenPos.y, height),
            height
        )
    }

    protected fun applyForce(force: Vector2, damping: Float, dt: Float) {
        applyVelocityForce(Vector3(force.x, 0f, force.y), damping, dt)
    }

    protected fun applyVelocityForce(force: Vector3, damping: Float, dt: Float) {
        val worldPos = Vector2(actor.worldX, actor.worldZ).sub(pivot)
        // pendingLift adds to the constant upward term for this step only and is reset right away.
        val gravityWS = Vector3(0f, pendingLift + 100f, 0f)
        pendingLift = 0f
        // velocity += (force + lift) * dt, then horizontal velocity is scaled by exp(-dt *
        // damping). For example, damping 2 and dt 0.016 give about 0.968.
        velocity = velocity.add(force.add(gravityWS).mul(dt)).also {
            /* damping of the horizontal velocity */
            val c = exp((-dt * damping).toDouble()).toFloat()
            it.setXz(
                it.xz().mul(c)
            )
        }
        actor.worldY += velocity.y * dt
        // worldY is held at 0 or below; reaching 0 also zeroes vertical velocity, so the constant
        // positive term keeps the actor on the ground.
        if (actor.worldY >= 0f) {
            actor.worldY = 0f
            velocity.y = 0f
        }
        if (getMaxScale() > 1.0001f) {
            // Horizontal speed is capped at getMaxScale() (50 by default).
            velocity.setXz(velocity.xz().apply { clampLength(getMaxScale()) })
        }
        if (worldPos.x > 10000f || velocity.xz().length() <= 1.0E-6f) return
        val nextWorldPos = worldPos.add(velocity.xz().mul(dt))
        val screenPos = worldToScreen(worldPos)
        val screenStep = worldToScreen(nextWorldPos).sub(screenPos)
        if (screenStep.length() <= 1.0E-6f) return
        screenStep.normalize()
        val friction = getFriction()
        // The screen step angle, scaled by 2/π and clamped to 0..0.5, chooses the blend between
        // getFriction() and getStepLimit().
        val heading = MathHelper.clamp(screenStep.angle() * 2f / PI.toFloat(), 0f, 0.5f)
        /* our speedscale: 0..0.5 */
        val stepScale = MathHelper.lerp(friction, getStepLimit(), heading)
        // The distance moved comes from stepScale, projector scale at this depth, speed as a
        // fraction of getMaxScale() and animation speed. Velocity itself is never multiplied by dt
        // here; it only sets direction and that fraction.
        val move = screenStep.mul(dt).mul(stepScale * landscapeView.getProjector().getScale(worldPos.y) * (velocity.length() / getMaxScale()) * getAnimSpeed())
        val screenDst = screenPos.add(move)
        val worldDst = screenToWorld(screenDst).xz()
        val result = worldDst.add(pivot)
        actor.worldX = result.x
        actor.worldZ = result.y
        // check() throws IllegalStateException if a projection produced a non-finite coordinate.
        check(actor.worldX.isFinite() && !actor.worldX.isNaN())
        check(actor.worldZ.isFinite() && !actor.worldZ.isNaN())
    }

    override fun doStart() {
        super.doStart()
        spineObject.setPlaying(true)

        actor.vx = 0f

        actor.setInteractive(true)
        actor.setZOrderUpdateEnabled(true)

        // Takes the first command, which sets currentCmd before doTick can read it.
        setState(3)
    }

    /**
     * Speed matching the animation playing on the base track
     */
    protected fun getSpeed(): Float {
        // Reads Spine's current base-track animation. Any other name, including "/end", gives 0,
        // so state 7 brakes.
        val animName = spineObject.state.getCurrent(0)?.animationName
        return when (animName) {
            "walk/default", "walk/start" -> getWalkSpeedLimit()
            "run/default", "run/start" -> getRunSpeed()
            else -> 0f
        }
    }

    protected fun calcOffset(srcWS: Vector2, dstWS: Vector2): Vector2 {
        // calculate displacement vector
        val src = landscapeView.getProjector().worldToScreen(Vector3(srcWS.x, 0f, srcWS.y))
        val dst = landscapeView.getProjector().worldToScreen(Vector3(dstWS.x, 0f, dstWS.y))
        return dst.sub(src)
    }

    override fun doTick(timeMs: Long) {
        // Converts the tick from milliseconds to seconds.
        val dt = timeMs * 0.001f
        when (state) {
            1 -> {
                val pos = position
                // Reads the node from currentCmd.third, which matches cmdValue when the walk was
                // entered through command 1.
                val posDst = landscapeModel.getNode(currentCmd.third).getPosition()
                val path = posDst.sub(offset)
                val walked = path.dot(pos.sub(offset))
                // Projection of the walked distance onto the path, divided by the path's squared
                // length. From (0,0) to (10,0), position (8,3) gives 0.8 and continues; (10.5,-1)
                // gives 1.05 and finishes. A zero path gives NaN here, so the length test ends it
                // instead.
                val progressRate = walked / path.dot(path)
                if (progressRate >= 1f || path.length() < 1.0E-6f) {
                    // finish
                    onCycleEnd(currentCmd.third)
                    setState(3)
                    return
                }
                val dir = posDst.sub(pos).normalized().mul(getWalkSpeedValue())
                // Pulls toward the node at walk speed, using getAcceleration() as the damping.
                applyVelocityForce(Vector3(dir.x, 0f, dir.y), getAcceleration(), dt)

                if (forceEnabled) {
                    if (legacyForce) {
                        // Legacy mode ties playback rate to current speed relative to walk speed.
                        // The other mode sets a fixed rate, and only for "walk".
                        animTrack.setTimeScale(MathHelper.adjustTimeScale(getAcceleration() * speedFactor * velocity.length() / getWalkSpeedValue()))
                    } else if (getMoveAnim() == "walk") {
                        val dstSpeed = getAcceleration() * speedFactor * getWalkSpeedValue()
                        animTrack.setTimeScale(dstSpeed)
                        if (actor.name == "chicken") Logger.debug("===" + dstSpeed)
                    }
                }
            }

            2 -> {
                // Zero force still runs damping and the ground clamp, so the creature coasts to a
                // stop while idle.
                applyVelocityForce(Vector3(0f), getAcceleration(), dt)
                // Each tick counts at most 50 ms, so long frames do not end a wait early.
                stateTimer -= minOf(50L, timeMs)
                if (stateTimer <= 0) setState(3)
            }

            6, 7 -> {
                // Direction 2 pushes toward positive x, matching the screen-x test in state 1.
                val sign = if (direction == 2) 1f else -1f
                val dstSpeed = getSpeed()
                val damping = if (dstSpeed > 0f) getAcceleration() else 4f
                applyForce(Vector2(dstSpeed * sign, 0f), damping, dt)

                if (animTrack.isComplete()) setState(3)
            }

            4 -> {
                stateTimer -= minOf(50L, timeMs)
                if (stateTimer <= 0) setState(3)
            }
        }
    }

    /**
     * Must add commands to the queue; an empty result leaves the creature waiting in state 3.
     */
    abstract fun fillCommands()

    protected fun updateDirection() {
        if (flipDirection) {
            // flipDirection is true by default, so the facing passes through DirectionUtil.flip.
            actor.setDirection(DirectionUtil.flip(direction))
        } else {
            actor.setDirection(direction)
        }
    }

    companion object
}
