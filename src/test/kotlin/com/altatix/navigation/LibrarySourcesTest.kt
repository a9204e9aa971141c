/*
 * Checks LibrarySources. register maps a URI and an adapter name to an entry with an ID and a lib:
 * path, and find looks entries up by that path. read returns the text of a plain file or a
 * source-jar entry, or throws NavigationException with a status. Each test instance gets its own
 * registry and its own temporary directory.
 */
package com.altatix.navigation

import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LibrarySourcesTest {
    private val sources = LibrarySources()
    private val dir = Files.createTempDirectory("sources")

    @Test
    fun `the same URI gives the same ID, per adapter`() {
        val one = sources.register("file:///p/node_modules/a/b.d.ts", "typescript")
        // Registering the same URI again gives an equal entry, but under another adapter name it
        // gets another ID.
        assertEquals(one, sources.register("file:///p/node_modules/a/b.d.ts", "typescript"))
        assertNotEquals(one.id, sources.register("file:///p/node_modules/a/b.d.ts", "structure").id)
        // The path is lib:, the ID, then the label after the dependency folder; here that label is
        // a/b.d.ts.
        assertEquals("lib:${one.id}/a/b.d.ts", one.path)
        assertEquals(one, sources.find(one.path))
        // A path that is not in the lib: form finds nothing.
        assertNull(sources.find("a/b.d.ts"))
    }

    @Test
    fun `a file source is read back, a missing one is 404`() = runBlocking {
        val file = Files.writeString(dir.resolve("lib.d.ts"), "interface Array<T> {}\n")
        assertEquals("interface Array<T> {}\n", sources.read(sources.register(file.toUri().toString(), "typescript"), null, null))
        Files.delete(file)
        // Registering after the file is deleted still works, and only read fails, with 404.
        val gone = assertThrows<NavigationException> { runBlocking { sources.read(sources.register(file.toUri().toString(), "typescript"), null, null) } }
        assertEquals(404, gone.status)
    }

    @Test
    fun `a source jar entry is read, a compiled class is not`() = runBlocking {
        val jar = dir.resolve("lib-sources.jar")
        ZipOutputStream(Files.newOutputStream(jar)).use { zip ->
            zip.putNextEntry(ZipEntry("com/Foo.java"))
            zip.write("class Foo {}".toByteArray())
            zip.putNextEntry(ZipEntry("com/Foo.class"))
        }
        // A jar: URI, where !/ separates the archive from the entry inside it.
        val base = "jar:${jar.toUri()}!/com/Foo"
        assertEquals("class Foo {}", sources.read(sources.register("$base.java", "java"), null, null))
        // Foo2.java is not in the jar, so reading it gives 404. The .class entry does exist, but
        // it gives 415.
        val missing = assertThrows<NavigationException> { runBlocking { sources.read(sources.register("${base}2.java", "java"), null, null) } }
        assertEquals(404, missing.status)
        val compiled = assertThrows<NavigationException> { runBlocking { sources.read(sources.register("$base.class", "java"), null, null) } }
        assertEquals(415, compiled.status)
    }
}
