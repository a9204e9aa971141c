package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.StructureAnswer

/** A file read via `.Files.Get "path"`: the reference is the path in the chart that `.Files` is relative to. */
data class HelmFile(val chart: HelmChart, val path: String) : HelmSymbol {

    override fun definition(context: HelmContext): StructureAnswer {
        val file = chart.dir.resolve(path).normalize().takeIf { it.startsWith(chart.dir) }
        val top = file?.let { context.top(it, "file") }
            ?: return StructureAnswer.none("$path is not in ${chart.name}'s folder, so .Files.Get reads nothing.")
        return StructureAnswer(listOf(top))
    }

    override fun usages(context: HelmContext): StructureAnswer {
        val hits = context.templateFiles(chart).flatMap { file ->
            file.files.filter { it.name == path }
                .map { context.hit(file, it.span, "reference", container = it.container) }
        }
        return StructureAnswer(hits)
    }
}
