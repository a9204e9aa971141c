package com.altatix.languagehost

import com.altatix.languageserver.LanguageServerSession
import java.nio.file.Path
import kotlin.time.Duration

/** TypeScript and JavaScript through typescript-language-server. */
class TypeScriptAdapter : LanguageAdapter {
    override val id = "typescript"
    override val title = "TypeScript"
    override val languages = mapOf(
        "ts" to "typescript", "tsx" to "typescriptreact", "mts" to "typescript", "cts" to "typescript",
        "js" to "javascript", "jsx" to "javascriptreact", "mjs" to "javascript", "cjs" to "javascript",
    )
    override val settle: Duration get() = TODO("issue 5")
    override val virtualSource: (suspend (LanguageServerSession, String) -> String?)? = null
    override val command = listOf("typescript-language-server", "--stdio")

    override fun projectOf(root: Path, file: Path): Path = TODO("issue 5")
}
