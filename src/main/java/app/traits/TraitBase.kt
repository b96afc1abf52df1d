package app.traits

import schema.Trait

/**
 * Trait named [key] with [dimensionCount] elements; the code that builds it names the elements, in
 * order, in [elementNames].
 */
abstract class TraitBase(override val key: String, dimensionCount: Int) : Trait {
    override val elementNames = arrayOfNulls<String>(dimensionCount)
}
