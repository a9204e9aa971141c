/*
 * Checks Helm navigation on the helm fixture with no language server. Definitions of values lead
 * to defaults, overrides, parent and global values, and subchart defaults. Include names,
 * Files.Get paths and Chart.yaml dependencies lead to their targets, and usages list the templates
 * that read a value and the files that override it. Targets are compared as path:line:character
 * kind note.
 */
package com.altatix.navigation.structure

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HelmNavigationTest {
    private val helm = Fixture("helm")
    private val deploy = "app/templates/deploy.yaml"

    @Test
    fun `definition of a value leads to its default and its overrides`() {
        val answer = helm.definition(deploy, 6, "tag")
        assertEquals("Helm", answer.server)
        assertEquals(
            listOf(
                "app/values.yaml:1:2 default image.tag: \"1.0\"",
                "app/values-prod.yaml:1:2 override image.tag: \"2.0\"",
            ),
            answer.targets.map { "${it.path}:${it.line}:${it.character} ${it.kind} ${it.note}" },
        )
    }

    @Test
    fun `usages of a default are the templates that read it and the files that override it`() {
        assertEquals(
            listOf("app/templates/deploy.yaml:6:16 reference app/templates/deploy.yaml", "app/values-prod.yaml:1:2 write image.tag"),
            helm.uses("app/values.yaml", 1, "tag"),
        )
    }

    @Test
    fun `values from the parent chart, global, and a subchart's defaults`() {
        val svc = "app/charts/db/templates/svc.yaml"
        // From the subchart's template, its own default at 0:0 comes before the parent chart's
        // db.port. global.env resolves to the parent's global block.
        assertEquals(
            listOf("app/charts/db/values.yaml:0:0 default port: 3306", "app/values.yaml:3:2 parent db.port: 5432"),
            helm.targets(svc, 3, "port"),
        )
        assertEquals(listOf("app/values.yaml:5:2 parent global.env: prod"), helm.targets(svc, 1, "env"))
        // From the parent's template the order flips: its own db.port is the default, and the
        // subchart's port is listed as subchart.
        assertEquals(
            listOf("app/values.yaml:3:2 default db.port: 5432", "app/charts/db/values.yaml:0:0 subchart port: 3306"),
            helm.targets(deploy, 7, "port"),
        )
    }

    @Test
    fun `include, Files Get, a dependency and a key of an overlay`() {
        // The include name db.labels leads to the define in the subchart's template, and Files.Get
        // leads to the file itself at 0:0.
        assertEquals(listOf("app/charts/db/templates/svc.yaml:0:12 define null"), helm.targets(deploy, 4, "db.labels"))
        assertEquals(listOf("app/files/app.conf:0:0 file null"), helm.targets(deploy, 8, "files/app.conf"))
        // The name ends right after a character outside the basic plane, which takes two characters.
        val wide = helm.usages(deploy, 10, "app.\uD83D\uDE00").uses.single()
        assertEquals(listOf(9, 20, 9, 26), listOf(wide.line, wide.character, wide.endLine, wide.endCharacter))
        // In Chart.yaml, the dependency name db leads to the subchart's own Chart.yaml.
        assertEquals(listOf("app/charts/db/Chart.yaml:0:0 chart null"), helm.targets("app/Chart.yaml", 4, "db"))
        // From an override key, definition lists the default and then the template that reads it.
        assertEquals(
            listOf("app/values.yaml:1:2 default image.tag: \"1.0\"", "app/templates/deploy.yaml:6:16 reference null"),
            helm.targets("app/values-prod.yaml", 1, "tag"),
        )
    }
}
