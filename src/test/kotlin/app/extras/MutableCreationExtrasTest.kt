/*
 * Checks three things about MutableCreationExtras. Building one from another copies its entries,
 * so later writes to the copy leave the source unchanged. Writing null clears a key. The empty
 * instance returns null for any key.
 */
package app.extras

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MutableCreationExtrasTest {
    private object Name : CreationExtras.ExtrasKey
    private object Count : CreationExtras.ExtrasKey

    @Test
    fun copiesEntriesAtConstructionAndKeepsLaterWritesApart() {
        val source = MutableCreationExtras().apply { set(Name, "map") }
        val copy = MutableCreationExtras(source)
        copy[Name] = "radar"
        copy[Count] = 3

        assertEquals("map", source.get<String>(Name))
        assertNull(source.get<Int>(Count))
        assertEquals("radar", copy.get<String>(Name))
        assertEquals(3, copy.get<Int>(Count))
        copy[Count] = null
        assertNull(copy.get<Int>(Count))
        assertNull(CreationExtras.EmptyCreationExtras.get<String>(Name))
    }
}
