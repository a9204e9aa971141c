package com.altatix.languagehost

import com.altatix.languageserver.LanguageServerSession
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.milliseconds

/** TypeScript and JavaScript through typescript-language-server. */
class TypeScriptAdapter : LanguageAdapter {
    override val id = "typescript"
    override val title = "TypeScript"
    override val languages = mapOf(
        "ts" to "typescript", "tsx" to "typescriptreact", "mts" to "typescript", "cts" to "typescript",
        "js" to "javascript", "jsx" to "javascriptreact", "mjs" to "javascript", "cjs" to "javascript",
    )
    override val settle = 500.milliseconds
    override val virtualSource: (suspend (LanguageServerSession, String) -> String?)? = null
    override val command = listOf("typescript-language-server", "--stdio")

    // One semantic server: a request waits for the project to load instead of a partial answer.
    override val options = mapOf("tsserver" to mapOf("useSyntaxServer" to "never"))

    /** The nearest folder up to [root] with a `tsconfig.json` or `package.json`, else [root]. */
    override fun projectOf(root: Path, file: Path): Path =
        generateSequence(file.parent) { it.parent }
            .takeWhile { it.startsWith(root) }
            .firstOrNull { dir -> MARKERS.any { Files.exists(dir.resolve(it)) } } ?: root

    private companion object {
        val MARKERS = listOf("tsconfig.json", "package.json")
    }
}
