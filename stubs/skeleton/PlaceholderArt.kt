// Placeholder art: the creatures' skeletons are missing, so each is only the names of the
// animations its script plays, with their durations in seconds, and no pictures.
package skeleton

object PlaceholderArt {
    /** CreatureBehavior's creature, a dog. */
    val dog = mapOf(
        "walk/default" to 0.8f, "walk/turn" to 1.2f, "run/default" to 0.5f, "run/turn" to 1f,
        "run/start" to 0.6f, "run/end" to 0.8f, "jump/default" to 1f,
        "walk/head_1" to 1.6f, "walk/head_2" to 1.6f, "walk/tail_1" to 1.2f, "walk/tail_2" to 1.2f,
        "idle/peeing" to 3f, "idle/seat" to 1f, "idle/scratching_behind_the_ear" to 2.5f,
        "idle/getting_up" to 1f, "idle/howls" to 3f, "idle/be_friends" to 2.5f, "idle/digs" to 2f,
        "idle/digs_active" to 2f, "idle/lie_down" to 3f, "idle/walking_on_hind_legs" to 2f,
        "entrance_script/start_run" to 0.5f, "entrance_script/run" to 0.4f,
        "entrance_script/end_run" to 0.5f, "entrance_script/walking" to 0.6f,
        "entrance_script/turn_walking_start" to 0.8f,
        "entrance_script/turn_walking_passive_movement" to 1.5f,
        "entrance_script/turn_walking_end" to 0.8f, "entrance_script/turn_start_run_profile" to 0.7f,
    )

    /** IdleTurnCreature's creature, a horse. */
    val horse = mapOf(
        "walk/default" to 1f, "walk/start" to 0.6f, "walk/end" to 0.8f, "walk/turn" to 1.5f,
        "run/default" to 0.6f, "run/start" to 0.5f, "run/end" to 1.2f,
        "idle/head_down" to 2f, "idle/head_up" to 1.5f, "idle/kicks" to 1.2f, "idle/waving_mane" to 2f,
    )

    /** PeckBehavior's creature, a chicken. */
    val chicken = mapOf(
        "walk/default" to 0.6f, "run/default" to 0.4f, "peck/default" to 0.8f, "idle/default" to 1.5f,
    )
}
