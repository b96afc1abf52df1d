// Stand-in for the landscape engine's script: not the engine, only what the scripts call.
package rs.lib.mp.script

abstract class Script {
    fun interface Callback {
        fun onEvent(script: Script)
    }

    private var callback: Callback? = null
    private var started = false
    private val subScripts = ArrayList<Script>()

    fun start(callback: Callback? = null) {
        this.callback = callback
        started = true
        doStart()
    }

    /** Ticks the running child scripts, then this script. */
    fun tick(timeMs: Long) {
        if (!started) return
        for (script in subScripts.toList()) script.tick(timeMs)
        doTick(timeMs)
    }

    fun finish() {
        if (!started) return
        started = false
        doFinish()
        callback?.onEvent(this)
    }

    /** Starts [script] as a child, ticked with this one; [callback] hears when it finishes. */
    fun runSubScript(script: Script, callback: Callback) {
        subScripts.add(script)
        script.start {
            subScripts.remove(it)
            callback.onEvent(it)
        }
    }

    protected open fun doStart() {}
    protected open fun doTick(timeMs: Long) {}
    protected open fun doFinish() {}
}
