/*
 * Answers go-to-definition and find-usages requests for .tf and .tfvars files. Each request builds
 * a TfContext from the place, asks TfLocator for the symbol under the caret, and hands the work to
 * that symbol. When nothing is located, both requests return an empty answer carrying the hint
 * text.
 */
package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureNavigator
import com.altatix.navigation.structure.StructurePlace
import java.nio.file.Path

/**
 * Go to where a Terraform reference is declared, and find where a declaration is used.
 */
class TerraformNavigator : StructureNavigator {
    override val title: String = "Terraform"

    override fun answers(root: Path, file: Path): Boolean {
        val name = file.fileName.toString()
        // Only the file name suffix is checked, and root is ignored, so a file such as main.tf
        // qualifies in any directory.
        return name.endsWith(".tf") || name.endsWith(".tfvars")
    }

    override fun definition(place: StructurePlace): StructureAnswer {
        val context = TfContext(place)
        val located = TfLocator.locate(context) ?: return StructureAnswer.none(HINT)
        // On a declaration's own name, answer from the declaration itself.
        return if (located.declaration) located.symbol.fromDeclaration(context) else located.symbol.definition(context)
    }

    override fun usages(place: StructurePlace): StructureAnswer {
        val context = TfContext(place)
        val located = TfLocator.locate(context) ?: return StructureAnswer.none(HINT)
        // Unlike definition, this does not check whether the caret is on a declaration's own name;
        // the symbol handles both cases.
        return located.symbol.usages(context)
    }

    private companion object {
        const val HINT =
            "Nothing to follow here. Put the caret on a reference (var.name, local.name, module.name.output, " +
            "a resource's type.name), a declaration's name, or a module's source or argument."
    }
}
