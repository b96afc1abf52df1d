// Stand-in for the engine's creature configurations: only the member the scripts call.
package config

class CreatureConfigs private constructor(val seed: Long) {
    companion object {
        fun create(seed: Long) = CreatureConfigs(seed)
    }
}
