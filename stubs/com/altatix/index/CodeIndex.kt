/*
 * Stand-in for the code index that the assistant's host hands to this module: `indexCallers` of
 * DefaultNavigationManager and `uses` of ReadDeclarationTool. The host's real index is built ahead of time;
 * this one reads the folder's files (skipping FolderFiles.SKIP) on each question and matches whole words.
 */
package com.altatix.index

import com.altatix.navigation.IndexCallers
import com.altatix.navigation.structure.FolderFiles
import java.nio.file.Path

class CodeIndex(private val root: Path) {
    private val word = Regex("[\\p{L}\\p{N}_]+")

    /** The name at [line] (1-based) and [character] of [file], and the `(path, line)` sites where it is used. */
    fun callers(file: String, line: Int, character: Int): IndexCallers? {
        val row = FolderFiles(root, root, "").read(root.resolve(file))?.lines()?.getOrNull(line - 1) ?: return null
        val name = word.findAll(row).firstOrNull { character in it.range.first..it.range.last + 1 }?.value ?: return null
        return IndexCallers(name, sites(name))
    }

    /** The files where [name] stands, each use as a one-line range (1-based). */
    fun uses(name: String): List<Pair<String, IntRange>> = sites(name).map { (path, line) -> path to line..line }

    private fun sites(name: String): List<Pair<String, Int>> {
        val files = FolderFiles(root, root, "")
        val whole = Regex("(?<![\\p{L}\\p{N}_])${Regex.escape(name)}(?![\\p{L}\\p{N}_])")
        return files.everywhere { true }.flatMap { file ->
            val path = root.relativize(file).joinToString("/")
            files.read(file).orEmpty().lines().withIndex()
                .filter { whole.containsMatchIn(it.value) }
                .map { path to it.index + 1 }
        }
    }
}
