/*
 * Each call returns a new CreatureSettings with isEnabled set to false, so it fits wherever a
 * settings-producing function is expected.
 */
package app.settings

import app.creature.CreatureSettings

/**
 * Creates settings with [CreatureSettings.isEnabled] turned off.
 */
object DefaultSettingsFactory : () -> CreatureSettings {
    override fun invoke(): CreatureSettings {
        val settings = CreatureSettings()
        settings.isEnabled = false
        return settings
    }
}
