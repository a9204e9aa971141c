/*
 * Runs the navigation jobs against the typescript fixture: definition, implementation, type
 * definition, super, both hierarchies, expansion, usages and library sources. They all go through
 * one LanguageHost and DefaultNavigationManager, which the companion builds once per class. Each
 * test places the caret with at() and compares results as path:line:character strings. The last
 * test checks the refusals: an unavailable status when there is no adapter or no server, and a
 * NavigationException with status 400 or 410.
 */
package com.altatix.languagehost

import com.altatix.client.request.HierarchyExpandRequest
import com.altatix.client.request.HierarchyRequest
import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.HierarchyResponse
import com.altatix.client.response.NavigationResponse
import com.altatix.navigation.DefaultNavigationManager
import com.altatix.navigation.NavigationException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The server-backed jobs on the `typescript` fixture, through the real typescript-language-server. */
class TypeScriptNavigationTest {
    companion object {
        val root: Path = Path.of(TypeScriptNavigationTest::class.java.getResource("/typescript")!!.toURI())
        val host = LanguageHost(listOf(TypeScriptAdapter()), root)
        /**
         * The project-file filter accepts every path.
         */
        val manager = DefaultNavigationManager(servers = host, isProjectFile = { true })

        @JvmStatic
        @AfterAll
        fun stop() {
            // running gives null when no typescript server was started for root, and then nothing
            // is stopped.
            host.running("typescript", root)?.let(host::stop)
        }
    }

    /** The caret on the last [word] in [line] of [file]. */
    private fun at(file: String, line: Int, word: String): NavigationRequest {
        val text = Files.readString(root.resolve(file))
        return NavigationRequest(file, text, line, text.lines()[line].lastIndexOf(word))
    }

    /**
     * One string per target lets a single assertEquals compare paths, lines and characters in
     * order.
     */
    private fun places(answer: NavigationResponse) = answer.targets.map { "${it.path}:${it.line}:${it.character}" }

    private fun names(answer: HierarchyResponse) = answer.children.map { it.name }

    /**
     * Wraps the suspend hierarchy call in runBlocking and reuses at() for the file, the text and
     * the caret.
     */
    private fun hierarchy(kind: String, direction: String, file: String, line: Int, word: String) = runBlocking {
        val place = at(file, line, word)
        manager.hierarchy(HierarchyRequest(place.file, place.text, place.line, place.character, kind, direction))
    }

    @Test
    fun `definition of a call leads to the interface member`() {
        val answer = runBlocking { manager.definition(at("src/main.ts", 3, "area")) }
        // The answer names the server that produced it.
        assertEquals("TypeScript", answer.server)
        assertEquals(listOf("src/shapes.ts:1:4"), places(answer))
    }

    @Test
    fun `implementation of an interface member lists the class members`() {
        assertEquals(
            listOf("src/shapes.ts:6:4", "src/shapes.ts:12:4"),
            places(runBlocking { manager.implementation(at("src/shapes.ts", 1, "area")) }),
        )
    }

    @Test
    fun `type definition of a parameter is its interface`() {
        assertEquals(listOf("src/shapes.ts:0:17"), places(runBlocking { manager.typeDefinition(at("src/main.ts", 3, "shape")) }))
    }

    @Test
    fun `super of a method is the interface member it implements`() {
        assertEquals(listOf("src/shapes.ts:1:4"), places(runBlocking { manager.superOf(at("src/shapes.ts", 6, "area")) }))
    }

    @Test
    fun `type hierarchy from the parsed supertypes and the implementations`() {
        val up = hierarchy("type", "supertypes", "src/shapes.ts", 11, "Cube")
        assertEquals("Cube" to listOf("Square"), up.node!!.name to names(up))
        assertTrue(up.approximate)
        assertEquals(listOf("Square", "Cube"), names(hierarchy("type", "subtypes", "src/shapes.ts", 0, "Shape")))
    }

    @Test
    fun `call hierarchy shows callers and callees with the calls`() {
        val callers = hierarchy("call", "incoming", "src/main.ts", 2, "total")
        assertEquals("total" to listOf("main"), callers.node!!.name to names(callers))
        assertEquals(listOf(8), callers.children.single().calls.map { it.line })
        assertEquals(listOf("reduce", "area"), names(hierarchy("call", "outgoing", "src/main.ts", 2, "total")))
    }

    @Test
    fun `expanding a returned node goes one level further`() = runBlocking {
        // Outgoing calls of total come back as reduce then area, so last() is area.
        val area = hierarchy("call", "outgoing", "src/main.ts", 2, "total").children.last()
        // TypeScript counts the calls of the implementing members too (Cube's super.area(), main's Square.area()).
        assertEquals(listOf("total", "area", "main"), names(manager.expand(HierarchyExpandRequest(area.handle, "incoming"))))
        val square = hierarchy("type", "supertypes", "src/shapes.ts", 11, "Cube").children.single()
        // Expanding the Square node one level further up gives its supertype, Shape.
        assertEquals(listOf("Shape"), names(manager.expand(HierarchyExpandRequest(square.handle, "supertypes"))))
    }

    @Test
    fun `usages of a method include the uses of the interface member it implements`() {
        val answer = runBlocking { manager.usages(at("src/shapes.ts", 6, "area")) }
        // Usages of Cube's area are reported under the interface member it implements, Shape.area.
        assertEquals(listOf("Shape.area"), answer.symbols)
        val uses = answer.uses.map { "${it.path}:${it.line}:${it.character}" }
        // containsAll allows more uses than these three, and the message prints the whole list on
        // failure.
        assertTrue(uses.containsAll(listOf("src/main.ts:3:53", "src/main.ts:8:41", "src/shapes.ts:13:25")), "$uses")
    }

    @Test
    fun `a library target is read back as source`() = runBlocking {
        val array = manager.definition(at("src/main.ts", 7, "Array")).targets.first()
        // A library target is external, and its path starts with lib: and ends with the library
        // file name. source() reads that path back to its text.
        assertTrue(array.external && array.path.startsWith("lib:") && array.path.endsWith("lib.es5.d.ts"), array.path)
        assertTrue("interface Array<T> {" in manager.source(array.path).text)
    }

    @Test
    fun `refusals - no adapter, a position past the end, an unknown handle, a server that cannot start`() = runBlocking {
        // A .txt file has no adapter, so definition answers unavailable instead of throwing.
        assertEquals("unavailable", manager.definition(NavigationRequest("notes.txt", "", 0, 0)).status)
        val past = assertThrows<NavigationException> { runBlocking { manager.definition(at("src/main.ts", 9, "}").copy(line = 12)) } }
        assertEquals(400, past.status)
        // h0 is a handle this manager never returned, so expand throws with status 410.
        val gone = assertThrows<NavigationException> { runBlocking { manager.expand(HierarchyExpandRequest("h0", "incoming")) } }
        assertEquals(410, gone.status)
        // Delegates everything to TypeScriptAdapter except the command, which names a program that
        // is not on the PATH.
        val missing = object : LanguageAdapter by TypeScriptAdapter() {
            override val command = listOf("no-such-language-server")
        }
        // A separate host and manager, so the broken adapter never touches the shared ones.
        val broken = DefaultNavigationManager(servers = LanguageHost(listOf(missing), root), isProjectFile = { true })
        val answer = broken.definition(at("src/main.ts", 3, "area"))
        assertEquals("unavailable" to "The TypeScript language server is not installed: no-such-language-server is not on the PATH.",
            answer.status to answer.message)
    }
}
