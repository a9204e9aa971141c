/*
 * Runs a line-based command loop over one project folder. It builds a code index and a navigation
 * manager backed by a TypeScript language host. It then reads standard input one line at a time,
 * dispatches on the first word and prints each answer as one JSON line. Files named in commands
 * are read relative to the folder. Navigation, session-refusal and too-few-words failures become
 * error objects, so the loop keeps going.
 */
package com.altatix.navigation.example

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.session.SessionRefusal
import com.altatix.client.Json
import com.altatix.client.request.HierarchyExpandRequest
import com.altatix.client.request.HierarchyRequest
import com.altatix.client.request.NavigationRequest
import com.altatix.index.CodeIndex
import com.altatix.languagehost.LanguageHost
import com.altatix.languagehost.TypeScriptAdapter
import com.altatix.navigation.DefaultNavigationManager
import com.altatix.navigation.NavigationException
import com.altatix.navigation.structure.FolderFiles
import com.altatix.navigation.tool.ReadDeclarationTool
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Does the host's part, and no more: opens the folder given as argument, then answers one command a line
 * from standard input with one JSON line (see the README for the commands).
 */
fun main(args: Array<String>) {
    // args.single() throws unless exactly one argument is given; making the folder absolute and
    // normalized lets relative command paths resolve against it.
    val folder = Path.of(args.single()).toAbsolutePath().normalize()
    val index = CodeIndex(folder)
    // A missing or unreadable file reads as null, which the commands turn into empty text through
    // orEmpty.
    val read = { path: String -> runCatching { Files.readString(folder.resolve(path)) }.getOrNull() }
    // A path counts as a project file unless one of its directory segments is in FolderFiles.SKIP;
    // for "x/y/a.ts" only "x" and "y" are checked, never the file name.
    val navigation = DefaultNavigationManager(
        servers = LanguageHost(listOf(TypeScriptAdapter()), folder),
        indexCallers = index::callers,
        isProjectFile = { relative -> relative.split('/').dropLast(1).none { it in FolderFiles.SKIP } },
    )
    val tool = ReadDeclarationTool(navigation, index::uses) { read(it) }
    runBlocking {
        // Blank lines are skipped, and the loop ends at end of input, when readLine answers null.
        for (line in generateSequence(::readLine).filter { it.isNotBlank() }) {
            val words = line.trim().split(Regex("\\s+"))
            val answer: Any? = try {
                // hierarchy takes two words before file, line and character; read_declaration
                // parses the rest of the line as JSON; every other command takes file, line and
                // character.
                when (words[0]) {
                    "hierarchy" -> navigation.hierarchy(
                        HierarchyRequest(words[3], read(words[3]).orEmpty(), words[4].toInt(), words[5].toInt(), words[1], words[2]),
                    )
                    "expand" -> navigation.expand(HierarchyExpandRequest(words[1], words[2]))
                    "source" -> navigation.source(words[1])
                    "read_declaration" -> tool.call(ToolCall(Json.mapper.readTree(line.trim().removePrefix("read_declaration"))))
                    else -> {
                        // This request is built before the inner dispatch, so even an unknown
                        // command needs three more words or it is reported as a usage error.
                        val request = NavigationRequest(words[1], read(words[1]).orEmpty(), words[2].toInt(), words[3].toInt())
                        when (words[0]) {
                            "definition" -> navigation.definition(request)
                            "implementation" -> navigation.implementation(request)
                            "typeDefinition" -> navigation.typeDefinition(request)
                            "superOf" -> navigation.superOf(request)
                            "usages" -> navigation.usages(request)
                            "indexUsages" -> navigation.indexUsages(request)
                            else -> mapOf("error" to "Unknown command ${words[0]}.")
                        }
                    }
                }
            } catch (e: NavigationException) {
                mapOf("error" to e.status, "message" to e.message)
            } catch (e: SessionRefusal) {
                mapOf("error" to "refused", "message" to e.message)
            } catch (e: IndexOutOfBoundsException) {
                // Words are indexed directly, so any command line with too few words lands here.
                mapOf("error" to "usage", "message" to "Too few words; the README lists the commands.")
            }
            // Each answer, error maps included, is written as exactly one JSON line.
            println(Json.mapper.writeValueAsString(answer))
        }
    }
    // exitProcess stops the JVM at once with status 0, whether or not other non-daemon threads are
    // still running.
    exitProcess(0)
}
