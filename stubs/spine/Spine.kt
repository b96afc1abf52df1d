// Stand-in for the engine's Spine skeletal animation renderer: it keeps each track's animation
// and its time, and draws nothing. A skeleton is only its animations' names with their durations
// in seconds (see skeleton.PlaceholderArt).
package spine

import kotlin.math.max

class SpineObject(private val animations: Map<String, Float>) {
    val state = AnimationState()
    val skeleton = SpineSkeleton()
    val skin = SpineSkin(skeleton)
    var alpha = 1f
        private set
    private var playing = false

    /** Hears each animation that starts, with its track. */
    var onStart: ((Int, SpineTrackEntry) -> Unit)? = null

    /** Starts [name] anew on [track]; an empty entry, leaving the track as it was, when the skeleton has no such animation. */
    fun setAnimation(track: Int, name: String, loop: Boolean, interruptable: Boolean): SpineTrackEntry {
        val duration = animations[name] ?: return SpineTrackEntry("", 0f, false)
        val entry = SpineTrackEntry(name, duration, loop)
        state.tracks[track] = entry
        onStart?.invoke(track, entry)
        return entry
    }

    fun setAlpha(alpha: Float) {
        this.alpha = alpha
    }

    fun setPlaying(playing: Boolean) {
        this.playing = playing
    }

    /** The engine's frame: each track advances by the frame time times its time scale. */
    fun update(timeMs: Long) {
        if (playing) for (entry in state.tracks.values) entry.advance(timeMs * 0.001f)
    }
}

class AnimationState {
    internal val tracks = HashMap<Int, SpineTrackEntry>()

    fun getCurrent(track: Int): SpineTrackEntry? = tracks[track]

    fun setEmptyAnimation(track: Int, mixDuration: Float) {
        tracks.remove(track)
    }

    fun clearTracks() = tracks.clear()
}

class SpineTrackEntry(val animationName: String, val duration: Float, private val loop: Boolean) {
    private var time = 0f
    private var timeScale = 1f

    /** Once a non-looping animation has played through. */
    val isFinished get() = isComplete()

    fun isEmpty() = animationName.isEmpty()
    fun isComplete() = !loop && time >= duration
    fun getTimeLeft() = max(0f, duration - time)

    fun setStartOffset(offset: Float) {
        time = offset
    }

    fun setTimeScale(timeScale: Float) {
        this.timeScale = timeScale
    }

    internal fun advance(seconds: Float) {
        time += seconds * timeScale
    }
}

class SpineSkeleton {
    var skinName = ""
        private set

    /** Puts the bones back in their setup pose: the stand-in has no bones. */
    fun reset() {}

    fun setSkin(name: String) {
        skinName = name
    }
}

class SpineSkin(private val skeleton: SpineSkeleton) {
    fun select(name: String) = skeleton.setSkin(name)
}
