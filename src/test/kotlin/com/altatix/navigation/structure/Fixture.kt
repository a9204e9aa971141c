package com.altatix.navigation.structure

import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.NavigationResponse
import com.altatix.client.response.UsagesResponse
import com.altatix.languagehost.LanguageHost
import com.altatix.navigation.DefaultNavigationManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** A fixture folder of the test resources, asked through [DefaultNavigationManager] with no language server. */
class Fixture(name: String) {
    val root: Path = Path.of(Fixture::class.java.getResource("/$name")!!.toURI())
    val manager = DefaultNavigationManager(servers = LanguageHost(emptyList(), root), isProjectFile = { true })

    /** The caret on the last [word] in [line] of [file]. */
    private fun at(file: String, line: Int, word: String): NavigationRequest {
        val text = Files.readString(root.resolve(file))
        return NavigationRequest(file, text, line, text.lines()[line].lastIndexOf(word))
    }

    fun definition(file: String, line: Int, word: String): NavigationResponse =
        runBlocking { manager.definition(at(file, line, word)) }

    fun usages(file: String, line: Int, word: String): UsagesResponse = runBlocking { manager.usages(at(file, line, word)) }

    /** Each target as `path:line:character kind note`. */
    fun targets(file: String, line: Int, word: String): List<String> =
        definition(file, line, word).targets.map { "${it.path}:${it.line}:${it.character} ${it.kind} ${it.note}" }

    /** Each use as `path:line:character usage container`. */
    fun uses(file: String, line: Int, word: String): List<String> =
        usages(file, line, word).uses.map { "${it.path}:${it.line}:${it.character} ${it.usage} ${it.container}" }
}
