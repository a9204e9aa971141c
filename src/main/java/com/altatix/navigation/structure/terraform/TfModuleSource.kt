/*
 * Resolves a module call's source through TfContext to a module folder. Go-to-definition then
 * answers with one hit at the start of that folder's main.tf, or its first file if there is no
 * main.tf, and usages answers with the name of every call of that folder. Both methods resolve the
 * source again on their own. When the source cannot be resolved, missing turns the source text
 * into a message.
 */
package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import java.nio.file.Path

/** A module call's source — to the module folder it points at, and to every call of that module. */
internal data class TfModuleSource(
    val callerDir: Path,
    val call: TfBlock,
) : TfSymbol {

    override fun definition(context: TfContext): StructureAnswer {
        val source = call.attribute("source")
        // A null target ends the lookup here, and the source attribute's literal, if there is one,
        // picks the message in missing.
        val target = context.source(callerDir, call)
            ?: return StructureAnswer.none(missing(source?.literal))
        val files = context.module(target)
        // The hit below uses Span(0, 0), the top of the file, so main.tf is preferred as the entry
        // point; a folder with no files returns a message instead.
        val main = files.firstOrNull { it.path.fileName.toString() == "main.tf" }
            ?: files.firstOrNull()
            ?: return StructureAnswer.none("${context.named(target)} has no .tf files.")

        val blocks = files.flatMap { it.blocks }
        // The counts cover every file in the folder, so 3 variable blocks and 2 output blocks give
        // "3 variables · 2 outputs".
        val shape = "${blocks.count { it.kind == TfBlock.VARIABLE }} variables · " +
            "${blocks.count { it.kind == TfBlock.OUTPUT }} outputs"

        return StructureAnswer(
            listOf(context.hit(main, Span(0, 0), kind = "module", note = shape, container = call.address)),
        )
    }

    override fun usages(context: TfContext): StructureAnswer {
        val target = context.source(callerDir, call)
            ?: return StructureAnswer.none(missing(call.attribute("source")?.literal))
        return StructureAnswer(
            context.callers(target).map { (file, caller) ->
                context.hit(file, caller.name!!.span, kind = "module", container = caller.address)
            },
        )
    }

    /** Explains why the call's source cannot be followed. */
    private fun missing(source: String?): String = when {
        // This branch is taken when there is no source attribute and also when the attribute has
        // no plain literal.
        source == null -> "${call.address} has no plain source to follow."
        ModuleSources.isLocal(source) -> "${call.address}'s source, $source, is not a folder " +
            "inside the opened folder."
        else -> "${call.address} comes from $source, which is not on this machine. " +
            "Run terraform init in that configuration to download it, then follow it again."
    }
}
