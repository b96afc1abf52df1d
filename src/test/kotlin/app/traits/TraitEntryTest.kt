/*
 * Builds entries through trait(), which sizes a TraitEntry by its name count and fills
 * elementNames by index. The tests check that equality and hash codes follow both key and names,
 * that toString prints key(names), and that get gives an object_ sub-trait keyed key.name.
 */
package app.traits

import schema.TraitKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class TraitEntryTest {
    private fun trait(key: String, vararg names: String) = TraitEntry(key, names.size).also {
        names.forEachIndexed { i, name -> it.elementNames[i] = name }
    }

    @Test
    fun equalityFollowsKeyAndElementNames() {
        val a = trait("color", "r", "g")
        val b = trait("color", "r", "g")
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
        assertNotEquals(a, trait("color", "r", "b"))
        assertNotEquals(a, trait("tint", "r", "g"))
    }

    @Test
    fun printsKeyWithElementNamesAndGivesSubTraits() {
        val a = trait("color", "r", "g")
        assertEquals("color(r, g)", a.toString())
        assertEquals("color.g", a[1].key)
        assertEquals(TraitKind.object_, a[1].kind)
    }
}
