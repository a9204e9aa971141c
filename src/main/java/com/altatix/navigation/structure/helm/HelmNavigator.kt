package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureNavigator
import com.altatix.navigation.structure.StructurePlace
import java.nio.file.Path

/**
 * Go to where a Helm chart's value, named template, file or field is set, and find where it is read.
 */
class HelmNavigator : StructureNavigator {
    override val title: String = "Helm"

    /** A chart's Chart.yaml, a template under its templates/, or a values file that belongs to a chart. */
    override fun answers(root: Path, file: Path): Boolean {
        val context = HelmContext(StructurePlace(root, file, "", 0, 0))
        val chart = context.chartOf(file)
        return chart != null && (file == chart.chartFile || file.startsWith(chart.templates)) ||
            HelmContext.isValues(file) && context.ownerOf(file) != null
    }

    override fun definition(place: StructurePlace): StructureAnswer {
        val context = HelmContext(place)
        val located = HelmLocator.locate(context) ?: return StructureAnswer.none(HINT)
        // On a declaration, answer from the declaration itself.
        return if (located.declaration) located.symbol.fromDeclaration(context) else located.symbol.definition(context)
    }

    override fun usages(place: StructurePlace): StructureAnswer {
        val context = HelmContext(place)
        val located = HelmLocator.locate(context) ?: return StructureAnswer.none(HINT)
        return located.symbol.usages(context)
    }

    private companion object {
        const val HINT =
            "Nothing to follow here. Put the caret on a .Values reference, an include's or template's name, " +
                "a define, a .Files.Get path, a .Chart field, a dependency's name or a key of a values file."
    }
}
