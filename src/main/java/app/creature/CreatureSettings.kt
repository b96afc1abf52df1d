package app.creature

/**
 * Settings of a creature; it is enabled unless turned off.
 */
class CreatureSettings {
    var isEnabled = true
}
