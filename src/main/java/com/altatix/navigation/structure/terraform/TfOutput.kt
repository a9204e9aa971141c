/*
 * Maps a module output to its output block in the module folder, and to the references that read
 * it in each folder that calls that module. The definition's note shows the rendered value
 * expression. Usages gathers hits through readers and gives a message when there are none.
 */
package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import java.nio.file.Path

/** A module's output — to where it is defined, and out to every configuration that reads it. */
internal data class TfOutput(
    val dir: Path,
    val name: String,
) : TfSymbol {

    override fun definition(context: TfContext): StructureAnswer {
        val (file, output) = context.find(dir, TfBlock.OUTPUT, name)
            ?: return StructureAnswer.none("The module in ${context.named(dir)} has no output \"$name\".")
        // The note is left null when the output block has no value attribute.
        val note = output.attribute("value")?.let { "value = ${context.value(it)}" }
        return StructureAnswer(
            listOf(context.hit(file, output.name!!.span, kind = "output", note = note, container = output.address)),
        )
    }

    override fun usages(context: TfContext): StructureAnswer {
        val readers = readers(context)
        return if (readers.isEmpty()) {
            StructureAnswer.none("No configuration in this folder reads the output \"$name\" of ${context.named(dir)}.")
        } else {
            StructureAnswer(readers)
        }
    }

    /** Every `module.<call>.<name>` reference in the folders that call this module. */
    private fun readers(context: TfContext): List<StructureHit> =
        context.callers(dir).flatMap { (callerFile, call) ->
            val instance = call.name?.text
            // Each caller's references are searched across the calling file's whole folder and
            // matched on that call's instance name, so module.net.vpc_id matches a call named net
            // for an output named vpc_id.
            context.uses(callerFile.path.parent) { ref ->
                ref.root.text == "module" && ref.part(0) == instance && ref.part(1) == name
            }
        }.distinct()
}
