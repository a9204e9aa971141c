package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureHit
import com.altatix.navigation.structure.StructurePlace
import com.altatix.navigation.structure.Syntax
import java.nio.file.Path

/**
 * What a resolver can ask about a place: parsed files, blocks by kind and name, the `module` calls that load a
 * folder, the tfvars that set it, and references inside it. Files are parsed as those are asked for rather than
 * read up front, so a place only costs what the question touches.
 */
internal class TfContext(val place: StructurePlace) {
    val root: Path get() = place.root

    /** Parsed once, kept for the rest of the resolve run. */
    private val parsed = HashMap<Path, TfFile?>()

    /** Every `module` block of the place, gathered on first use. */
    private var allCalls: List<Pair<TfFile, TfBlock>>? = null

    /** The parsed file at this path, or null when it cannot be read. */
    fun file(path: Path): TfFile? = parsed.getOrPut(path) {
        place.files.read(path)?.let { TfFile.read(path, it) }
    }

    /** The folder's parsed `.tf` files. */
    fun module(dir: Path): List<TfFile> = place.files.inDir(dir)
        .filter { it.fileName.toString().endsWith(".tf") }
        .mapNotNull { file(it) }

    /** Every block of the folder's `.tf` files, with the file it is in. */
    fun blocks(dir: Path): List<Pair<TfFile, TfBlock>> = module(dir).flatMap { f -> f.blocks.map { f to it } }

    /** A block by its kind and name, and by its type when one is given. */
    fun find(dir: Path, kind: String, name: String, type: String? = null): Pair<TfFile, TfBlock>? {
        return blocks(dir).firstOrNull { (_, block) ->
            block.kind == kind && block.name?.text == name &&
                (type == null || block.type == type)
        }
    }

    /** The folder a module block's call loads, or null when it cannot be found. */
    fun source(callerDir: Path, block: TfBlock): Path? =
        ModuleSources.resolve(root, callerDir, block, place.files::read)

    /** The `module "…"` calls that load this folder. */
    fun callers(dir: Path): List<Pair<TfFile, TfBlock>> = calls()
        .filter { (file, block) -> source(file.path.parent, block) == dir }

    private fun calls(): List<Pair<TfFile, TfBlock>> = allCalls
        ?: place.files.everywhere { it.endsWith(".tf") }
            .filter { place.files.read(it)?.contains("module") == true }
            .mapNotNull { file(it) }
            .flatMap { f -> f.blocks.filter { it.kind == TfBlock.MODULE }.map { f to it } }
            .also { allCalls = it }

    /** Where a file belongs on the way up: the nearest folder that has a `.tf` between it and the project. */
    fun ownerOf(tfvars: Path): Path = generateSequence(tfvars.parent) { it.parent }
        .takeWhile { it.startsWith(root) }
        .firstOrNull { d -> place.files.inDir(d).any { it.fileName.toString().endsWith(".tf") } }
        ?: tfvars.parent

    /** The tfvars under this folder that belong to it rather than to a folder further down. */
    fun tfvars(dir: Path): List<TfFile> = place.files.everywhere { it.endsWith(".tfvars") }
        .filter { it.startsWith(dir) && ownerOf(it) == dir }
        .mapNotNull { file(it) }

    /** The references in the folder's files that the test accepts, as hits. */
    fun uses(dir: Path, matches: (TfTraversal) -> Boolean): List<StructureHit> = module(dir).flatMap { f ->
        f.traversals.filter(matches).map { hit(f, it.span, "reference", container = it.container) }
    }

    fun hit(file: TfFile, span: Span, kind: String, note: String? = null, container: String? = null): StructureHit =
        file.source.hit(file.path, span, kind, note, container)

    /** The folder as shown to the user, relative to the root. */
    fun named(dir: Path): String = root.relativize(dir).toString().ifEmpty { "the folder's top" }

    fun value(attribute: TfAttribute): String = Syntax.oneLine(attribute.value)
}
