package com.altatix.sourceparser

import java.util.concurrent.ConcurrentHashMap
import org.treesitter.TSLanguage
import org.treesitter.TreeSitterTypescript
import org.treesitter.TreeSitterYaml

/** The tree-sitter grammars, loaded by name on first use. */
object Grammars {
    private val loaded = ConcurrentHashMap<String, TSLanguage>()

    private val loaders: Map<String, () -> TSLanguage> = mapOf(
        Language.YAML.id to ::TreeSitterYaml,
        Language.TYPESCRIPT.id to ::TreeSitterTypescript,
        Language.TERRAFORM.id to Hcl::load,
    )

    /** Loads the grammars of [names]; answers the names it cannot load. `gotmpl` needs none: [GoTemplateParser] reads it. */
    fun ensure(names: Collection<String>): List<String> = names.filter { it != Language.GO_TEMPLATE.id && language(it) == null }

    /** The grammar of [name], or null when it cannot be loaded. */
    internal fun language(name: String): TSLanguage? = loaded[name] ?: loaders[name]?.let { load ->
        runCatching { load() }
            .onFailure { System.err.println("Syntax: the $name grammar could not be loaded: $it") }
            .getOrNull()
            ?.also { loaded[name] = it }
    }
}
