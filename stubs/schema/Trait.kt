// Stand-in for the schema library's traits: only the members the project calls.
package schema

enum class TraitKind { object_ }

interface Trait {
    val key: String
    val kind: TraitKind
    /** One name per element; a name may be null. */
    val elementNames: Array<String?>
    operator fun get(dimension: Int): Trait
}

object TraitUtils {
    fun elementNames(trait: Trait): List<String?> = trait.elementNames.toList()
}
