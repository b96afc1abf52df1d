/*
 * Represents an object-kind trait whose per-dimension sub-traits are built by TraitEntrySubTraits,
 * but only on the first indexed access. Two entries are equal when they share kind, key and the
 * serial id from TraitIds. hashCode mixes the key with element names from TraitUtils, and toString
 * prints the key followed by those names in parentheses.
 */
package app.traits

import schema.Trait
import schema.TraitKind
import schema.TraitUtils

/**
 * Trait of kind [TraitKind.object_] named [key] with [dimensionCount] elements.
 */
class TraitEntry(key: String, dimensionCount: Int) : TraitBase(key, dimensionCount = dimensionCount) {

    override val kind: TraitKind = TraitKind.object_
    private val subTraits = lazy(TraitEntrySubTraits(dimensionCount, key, this))

    override operator fun get(dimension: Int): Trait = subTraitArray[dimension]

    private val subTraitArray: Array<Trait>
        get() = subTraits.value

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null) {
            return false
        }
        if (other !is Trait) {
            return false
        }
        if (other.kind != kind) {
            return false
        }
        if (key != other.key) {
            return false
        }
        if (TraitIds.getSerialId(this) != TraitIds.getSerialId(other)) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        // For names [a, b] the fold gives (1*31 + h(a))*31 + h(b), and a null name counts as 0.
        val elementHash = TraitUtils.elementNames(this).fold(1) { acc, item ->
            acc * 31 + (item?.hashCode() ?: 0)
        }
        result = result * 31 + elementHash
        return result
    }

    override fun toString(): String {
        val subToString = TraitUtils.elementNames(this).joinToString(prefix = "(", postfix = ")", separator = ", ")
        return key + subToString
    }
}
