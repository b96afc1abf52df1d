/*
 * Checks that each DefaultSettingsFactory call returns a distinct settings object with isEnabled
 * false.
 */
package app.settings

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNotSame

class DefaultSettingsFactoryTest {
    @Test
    fun givesNewDisabledSettingsEachCall() {
        val first = DefaultSettingsFactory()
        assertFalse(first.isEnabled)
        assertNotSame(first, DefaultSettingsFactory())
    }
}
