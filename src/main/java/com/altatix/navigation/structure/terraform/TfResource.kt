/*
 * Finds a resource or data block in one folder, and the references to it within that same folder.
 * The match is keyed on mode, type and name, and the error messages quote the address.
 */
package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer
import java.nio.file.Path

/** A resource or data source, and everywhere that reads it. */
internal data class TfResource(
    val dir: Path,
    val mode: String, // "data" for a data source
    val type: String,
    val name: String,
) : TfSymbol {

    /**
     * With mode data, type x_image and name base, the address is data.x_image.base; any other mode
     * gives x_image.base.
     */
    private val address: String = if (mode == TfBlock.DATA) "data.$type.$name" else "$type.$name"

    override fun definition(context: TfContext): StructureAnswer {
        val (file, block) = context.find(dir, mode, name, type)
            ?: return StructureAnswer.none("$address is not declared in ${context.named(dir)}.")
        return StructureAnswer(
            listOf(context.hit(file, block.name!!.span, kind = mode, container = block.address)),
        )
    }

    override fun usages(context: TfContext): StructureAnswer {
        // Only this folder is searched. A data reference has root data, then the type and name as
        // parts 0 and 1. A managed resource has its type as the root and its name as part 0.
        val readers = context.uses(dir) { ref ->
            if (mode == TfBlock.DATA) {
                ref.root.text == "data" && ref.part(0) == type && ref.part(1) == name
            } else {
                ref.root.text == type && ref.part(0) == name
            }
        }
        return if (readers.isEmpty()) {
            StructureAnswer.none("Nothing in ${context.named(dir)} reads $address.")
        } else {
            StructureAnswer(readers)
        }
    }
}
