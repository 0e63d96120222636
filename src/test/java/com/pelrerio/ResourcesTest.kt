/**
 * The resource table the build makes (aapt, pinned by res/values/public.xml) must agree with the
 * checked-in R.java: every field's id resolves to a resource of that type and name.
 */
package com.pelrerio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Modifier

/**
 * Walks every nested class of R by reflection and checks each static int field against the runtime
 * resource table, matching type name and entry name. A second test loads the app name string and
 * reads the first bytes of every raw resource.
 */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun everyFieldOfRResolvesToItsResource() {
        val res = context.resources
        var checked = 0
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // Non-static fields and non-int fields such as int arrays are skipped.
                if (!Modifier.isStatic(field.modifiers) || field.type != Int::class.javaPrimitiveType) continue
                val id = field.getInt(null)
                val where = "R.${type.simpleName}.${field.name} (0x${Integer.toHexString(id)})"
                assertEquals(where, type.simpleName, res.getResourceTypeName(id))
                // Entry names with dots match fields with underscores, so an entry a.b matches
                // field a_b.
                assertEquals(where, field.name, res.getResourceEntryName(id).replace('.', '_'))
                checked++
            }
        }
        // Fails if reflection found no fields at all.
        assertTrue(checked > 0)
    }

    @Test
    fun appNameAndVoiceClipsLoad() {
        assertEquals("看漂助手", context.getString(R.string.app_name))
        for (field in R.raw::class.java.declaredFields.filter { Modifier.isStatic(it.modifiers) }) {
            // Only the first four bytes of each raw resource are read; each must be the RIFF
            // container header.
            val head = context.resources.openRawResource(field.getInt(null)).use { input -> ByteArray(4).also { input.read(it) } }
            assertEquals(field.name, "RIFF", String(head, Charsets.US_ASCII))
        }
    }
}
