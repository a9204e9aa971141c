package com.altatix.navigation.structure.helm

import java.nio.file.Files
import java.nio.file.Path

/**
 * A chart directory, located by its `Chart.yaml`.
 */
data class HelmChart(
    val dir: Path,
    val name: String,
    /** The chart whose `charts/` folder nested this one, or null for the root. */
    val parent: HelmChart?,
    val key: String?,
) {
    val chartFile: Path get() = dir.resolve(CHART_FILE)

    val values: Path get() = dir.resolve("values.yaml").takeIf { Files.exists(it) } ?: dir.resolve("values.yml")

    val templates: Path get() = dir.resolve("templates")

    /** The topmost chart in the tree. */
    val top: HelmChart get() = parent?.top ?: this

    companion object {
        const val CHART_FILE = "Chart.yaml"
    }
}
