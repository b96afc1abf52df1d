package app.traits

import schema.Trait
import schema.TraitUtils

object TraitIds {
    /**
     * Identifies a trait by its kind, key and element names, in order.
     */
    fun getSerialId(trait: Trait): String = "${trait.kind}:${trait.key}${TraitUtils.elementNames(trait)}"
}
