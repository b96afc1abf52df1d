package app.traits

import schema.Trait
import schema.TraitUtils

/**
 * Builds the sub-traits of [parent], one per element, each of kind object_ and named from [key] and
 * that element's name.
 */
class TraitEntrySubTraits(
    private val dimensionCount: Int,
    private val key: String,
    private val parent: Trait
) : () -> Array<Trait> {
    override fun invoke(): Array<Trait> {
        val names = TraitUtils.elementNames(parent)
        return Array(dimensionCount) { TraitEntry(key + "." + names[it], 0) }
    }
}
