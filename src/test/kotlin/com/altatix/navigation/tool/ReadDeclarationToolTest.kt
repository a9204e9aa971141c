/*
 * Checks ReadDeclarationTool and the manager's index usages on the typescript fixture. A CodeIndex
 * over the fixture hands callers to the manager and uses to the tool. Tool arguments go in as JSON
 * and the answer comes back as text, while a missing or blank name throws SessionRefusal. The
 * typescript server started for the host is stopped after all tests.
 */
package com.altatix.navigation.tool

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.session.SessionRefusal
import com.altatix.client.Json
import com.altatix.client.request.NavigationRequest
import com.altatix.index.CodeIndex
import com.altatix.languagehost.LanguageHost
import com.altatix.languagehost.TypeScriptAdapter
import com.altatix.navigation.DefaultNavigationManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** read_declaration and the index's usages, with the index handed in as the example does. */
class ReadDeclarationToolTest {
    companion object {
        val root: Path = Path.of(ReadDeclarationToolTest::class.java.getResource("/typescript")!!.toURI())
        val host = LanguageHost(listOf(TypeScriptAdapter()), root)
        val index = CodeIndex(root)
        val manager = DefaultNavigationManager(servers = host, indexCallers = index::callers, isProjectFile = { true })
        /**
         * The last argument reads a project file's text by its path under root.
         */
        val tool = ReadDeclarationTool(manager, index::uses) { Files.readString(root.resolve(it)) }

        @JvmStatic
        @AfterAll
        fun stop() {
            host.running("typescript", root)?.let(host::stop)
        }
    }

    /**
     * Parses the arguments into a JSON tree, runs the suspend call and keeps only the answer's
     * text.
     */
    private fun read(arguments: String) = runBlocking { tool.call(ToolCall(Json.mapper.readTree(arguments))).text }

    @Test
    fun `index usages come from every file that uses the name`() {
        val text = Files.readString(root.resolve("src/main.ts"))
        val answer = runBlocking { manager.indexUsages(NavigationRequest("src/main.ts", text, 7, 43)) }
        assertEquals("resolved", answer.status)
        assertEquals(
            listOf("src/main.ts:0:22", "src/main.ts:7:40", "src/main.ts:8:31", "src/shapes.ts:4:13", "src/shapes.ts:11:26"),
            answer.uses.map { "${it.path}:${it.line}:${it.character}" },
        )
    }

    @Test
    fun `a long library type comes as its outline`() {
        val text = read("""{"name": "Uint8Array"}""")
        // A long library type comes as an outline: its file is named by its library label, and
        // member bodies are left out.
        assertTrue(text.startsWith("Uint8Array (interface) is declared in typescript/lib/lib.es5.d.ts (a library's source"), text)
        assertTrue("Their bodies are left out." in text && "readonly BYTES_PER_ELEMENT: number" in text, text)
    }

    @Test
    fun `a short function comes whole with its doc comment, and one member by Owner_member`() {
        // A short declaration comes whole, with 1-based line numbers right-aligned in a
        // six-character column followed by two spaces.
        assertEquals(
            "twice (function) is declared in src/scale.ts, lines 1-4.\n     1  /** Doubles a length. */\n" +
                "     2  export function twice(n: number): number {\n     3      return 2 * n;\n     4  }",
            read("""{"name": "twice"}"""),
        )
        assertTrue(read("""{"name": "Cube.area"}""").startsWith("area (method) is declared in src/shapes.ts, lines 13-15."))
    }

    @Test
    fun `a name written nowhere and an empty name are refused`() {
        val nowhere = assertThrows<SessionRefusal> { read("""{"name": "Nowhere"}""") }
        assertTrue(nowhere.message.startsWith("\"Nowhere\" is not written anywhere in this project's code"))
        // A blank name counts as missing.
        assertEquals("name is required.", assertThrows<SessionRefusal> { read("""{"name": " "}""") }.message)
    }
}
