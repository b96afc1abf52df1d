/*
 * Adds turn, end-of-movement and idle states to the CreatureBehavior2 base. It handles state 7 and
 * codes from 1000 up, and passes every other code to the base class. fillCommands queues a fixed
 * script of (1, state, value) triples. applyState starts each state's animation and records its
 * length, and doTick steers velocity through applyForce each frame until the animation completes
 * and moves to state 3. doStart places a hidden actor at landscape node 5, and the turn state
 * makes it visible again.
 */
package app.creature

import skeleton.CreatureSkeleton
import geom.Vector2
import math.MathHelper
import config.CreatureConfigs
import services.GameServices

class IdleTurnCreature(skelCreature: CreatureSkeleton) : CreatureBehavior2(skelCreature) {
    private var idleDuration = 0
    /**
     * Set to the animation's remaining time right after it starts, so it holds the full length of
     * the turn or end clip.
     */
    private var turnDuration = 0f
    /**
     * Recomputed each tick as duration minus time left, so turnElapsed / turnDuration runs from 0
     * to 1.
     */
    private var turnElapsed = 0f

    override fun getMaxScale(): Float = 1f
    override fun getStepLimit(): Float = 1f
    override fun getFriction(): Float = 1f
    override fun getAcceleration(): Float = 4f
    override fun getWalkSpeedLimit(): Float = 140f
    override fun getRunSpeed(): Float = 500f
    
    private val config = lazy { CreatureConfigs.create(GameServices.get()) }

    /**
     * The script alternates base states with idle animations and Turn (1000). It ends on a Turn,
     * so the creature reverses after its last walk/run cycle.
     */
    override fun fillCommands() {
        commands.add(Triple(1, 1, 0))
        commands.add(Triple(1, 7, 0))
        
        // idle animations
        commands.add(Triple(1, 1002, 0))
        commands.add(Triple(1, 1003, 0))
        commands.add(Triple(1, 1004, 0))
        commands.add(Triple(1, 1005, 0))
        
        commands.add(Triple(1, 6, 0))
        commands.add(Triple(1, 1, 1))
        commands.add(Triple(1, 1000, 0)) // Turn
        commands.add(Triple(1, 9, 0))
        commands.add(Triple(1, 6, 0))
        commands.add(Triple(1, 1, 0))
        commands.add(Triple(1, 7, 0))
        commands.add(Triple(1, 8, 0))
        commands.add(Triple(1, 6, 0))
        
        commands.add(Triple(1, 1000, 0)) // Turn
    }

    override fun applyState(newState: Int, value: Int) {
        // State 7 is intercepted even though it is below 1000, so the end animation is chosen here
        // rather than by the base class.
        if (newState < 1000 && newState != 7) { super.applyState(newState, value); return }
        state = newState; cmdValue = value
        when (state) {
            1000 -> { // Turn
                spineObject.setAlpha(1f)
                setWalkState() 
                runBaseAnimation(getMoveAnim() + "/turn", false)
                // This must be read immediately after runBaseAnimation, while the time left still
                // equals the whole clip.
                turnDuration = animTrack.getTimeLeft(); turnElapsed = 0f
            }
            7 -> { // End of the movement
                runBaseAnimation(getMoveAnim() + "/end", false, true)
                turnDuration = animTrack.getTimeLeft(); turnElapsed = 0f
            }
            1002 -> runBaseAnimation("idle/head_down", false)
            1003 -> runBaseAnimation("idle/head_up", false)
            1004 -> runBaseAnimation("idle/kicks", false)
            1005 -> runBaseAnimation("idle/waving_mane", false)
        }
    }

    override fun doStart() {
        forceEnabled = false; flipDirection = false
        val start = landscapeModel.getNode(5).getPosition()
        spineObject.skeleton.reset()
        spineObject.setAlpha(0f)
        actor.worldX = start.x; actor.worldZ = start.y
        setWalkSpeed(getWalkSpeedLimit())
        // Any queued script is dropped, and a single type-2 command carrying idleDuration is
        // queued before the base start runs.
        commands.clear(); commands.add(Triple(2, idleDuration, 0))
        super.doStart(); updateDirection()
    }

    override fun doTick(timeMs: Long) {
        if (state < 1000 && state != 7) { super.doTick(timeMs); return }
        val dt = timeMs * 0.001f; val damping = 4f 
        when (state) {
            1000 -> { // Turn: the velocity is rotated over the course of the animation
                turnElapsed = turnDuration - animTrack.getTimeLeft()
                // Direction 2 maps to +1 and any other value to -1, so the same code steers both
                // ways.
                val dirMult = if (direction == 2) 1f else -1f 
                val progress = MathHelper.ease(turnElapsed / turnDuration)
                // With eased progress 0.5 and direction 2 the angle is 90; at progress 1 it
                // reaches ±180, reversing the walk vector by the end of the clip.
                val angle = progress * 180f * dirMult
                
                applyForce(Vector2(getWalkSpeedValue() * dirMult, 0f).rotate(angle).scale(Vector2(0.8f, 0.1f)), damping, dt)
                if (animTrack.isComplete()) {
                    // Direction toggles between 1 and 2 only once the clip completes, so the
                    // facing does not change mid-turn.
                    direction = if (direction == 2) 1 else 2
                    updateDirection(); setState(3)
                }
            }
            7 -> {
                if (getMoveAnim() == "run") {
                    turnElapsed = turnDuration - animTrack.getTimeLeft()
                    val progress = MathHelper.ease(turnElapsed / turnDuration)
                    val dirMult = if (direction == 2) 1f else -1f
                    // Full run speed is held until eased progress reaches 0.7. After that the
                    // target is 0, approached with damping instead of acceleration.
                    val currentSpeed = if (progress < 0.7f) getRunSpeed() else 0f
                    // Damping and getAcceleration are both 4, so only the target speed changes at
                    // the 0.7 threshold, dropping from 500 to 0.
                    applyForce(Vector2(currentSpeed * dirMult, 0f), (if (currentSpeed > 0f) getAcceleration() else damping), dt)
                    if (animTrack.isComplete()) setState(3)
                } else super.doTick(timeMs)
            }
            1002, 1003, 1004, 1005 -> {
                val dirMult = if (direction == 2) 1f else -1f
                // The target velocity is zero, so idle animations brake the creature in place
                // using damping.
                applyForce(Vector2(dirMult * 0f, 0f), damping, dt)
                if (animTrack.isComplete()) setState(3)
            }
        }
    }

    /**
     * Returns a fixed offset for specific walk/run and idle animation pairs. Any other pair defers
     * to the base value.
     */
    override fun getTransitionOffset(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") return 0.2f
        if (cur == "walk/default" && next == "walk/end") return 0.1f
        if (cur == "walk/default" && next == "idle/kicks") return 0.2f
        if (cur == "walk/default" && next == "idle/waving_mane") return 0.2f
        if (cur == "run/default" && next == "run/turn") return 0.5f
        return super.getTransitionOffset(cur, next)
    }

    companion object
}
