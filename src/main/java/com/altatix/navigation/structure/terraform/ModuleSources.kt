package com.altatix.navigation.structure.terraform

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/**
 * Resolves where a module's `source` points, so a module call can be followed to its code.
 *
 * - A **local** source (`./x`, `../x`) resolves against the caller's directory.
 * - Anything **else** is looked up in the caller's `.terraform/modules/modules.json`, which records
 *   where each module call was downloaded to.
 *
 * A source that was never `terraform init`'d resolves to null.
 */
internal object ModuleSources {
    /** The module's code directory, or null when it cannot be found as a directory under [root]. */
    fun resolve(root: Path, callerDir: Path, block: TfBlock, read: (Path) -> String?): Path? {
        val source = block.attribute("source")?.literal ?: return null
        val dir =
            if (isLocal(source)) {
                callerDir.resolve(source).normalize()
            } else {
                downloaded(callerDir, block.name?.text ?: return null, read) ?: return null
            }
        return dir.takeIf { it.startsWith(root) && Files.isDirectory(it) }
    }

    /** True for sources that are paths relative to the caller's directory. */
    fun isLocal(source: String): Boolean = source.startsWith("./") || source.startsWith("../")

    /**
     * Where terraform downloaded the module, as recorded in the caller's manifest of module calls.
     *
     * The key is the call name, the label after `module`. No manifest means never `terraform init`'d.
     */
    private fun downloaded(callerDir: Path, name: String, read: (Path) -> String?): Path? {
        val manifest = callerDir.resolve(".terraform/modules/modules.json")
        val json = read(manifest) ?: return null
        val modules = runCatching { Json.mapper.readTree(json).path("Modules") }.getOrNull() ?: return null
        val entry = modules.firstOrNull { it.path("Key").asString("") == name } ?: return null
        return entry.path("Dir").asString("").takeIf(String::isNotEmpty)?.let(callerDir::resolve)?.normalize()
    }
}
