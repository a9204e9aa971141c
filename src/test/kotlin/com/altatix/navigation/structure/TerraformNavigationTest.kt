/*
 * Checks Terraform navigation on the terraform fixture with no language server. A var reference
 * leads to its variable block and its tfvars value, a module output leads to a local module or to
 * a downloaded one read back through a lib: path, and count leads to its meta-argument. It also
 * checks the not-found and unavailable answers, whose messages are matched only by how they start.
 */
package com.altatix.navigation.structure

import com.altatix.client.request.HierarchyRequest
import com.altatix.client.request.NavigationRequest
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TerraformNavigationTest {
    private val tf = Fixture("terraform")

    @Test
    fun `definition of var leads to its variable block and the tfvars that sets it`() {
        val answer = tf.definition("main.tf", 5, "region")
        assertEquals("Terraform", answer.server)
        assertEquals(
            listOf(
                "main.tf:0:10 variable default = \"eu-west-1\"",
                "terraform.tfvars:0:0 tfvars region = \"us-east-1\"",
            ),
            answer.targets.map { "${it.path}:${it.line}:${it.character} ${it.kind} ${it.note}" },
        )
    }

    @Test
    fun `usages of a variable are its reads and the values given to it`() {
        // The read sits inside local.name, and the tfvars assignment counts as a write.
        assertEquals(
            listOf("main.tf:5:16 reference local.name", "terraform.tfvars:0:0 write null"),
            tf.uses("main.tf", 0, "region"),
        )
    }

    @Test
    fun `a module output opens in the local module and in the downloaded one`() {
        assertEquals(
            listOf("modules/net/main.tf:2:8 output value = \"subnet-\${var.cidr}\""),
            tf.targets("main.tf", 19, "subnet_id"),
        )
        // zone_id comes from the downloaded module, so its one target is external with a lib:
        // path. That path's source holds the output block.
        val downloaded = tf.definition("main.tf", 20, "zone_id").targets.single()
        assertTrue(downloaded.external && downloaded.path.startsWith("lib:"), downloaded.path)
        assertEquals(0, downloaded.line)
        assertTrue("output \"zone_id\"" in runBlocking { tf.manager.source(downloaded.path) }.text)
    }

    @Test
    fun `a tfvars key, count and a place with nothing to follow`() {
        // From the tfvars key, the variable block is the first target.
        assertEquals("main.tf:0:10 variable default = \"eu-west-1\"", tf.targets("terraform.tfvars", 0, "region").first())
        assertEquals(listOf("main.tf:18:2 count count = 2"), tf.targets("main.tf", 21, "count"))
        val repetition = tf.usages("main.tf", 21, "count")
        assertEquals("not-found", repetition.status)
        assertTrue(repetition.message!!.startsWith("count means the current repetition of aws_instance.web"))
        val nothing = tf.definition("main.tf", 3, "")
        assertEquals("not-found", nothing.status)
        assertTrue(nothing.message!!.startsWith("Nothing to follow here."))
    }

    @Test
    fun `a structure file has no implementations and no hierarchy`() = runBlocking {
        val text = Files.readString(tf.root.resolve("main.tf"))
        val implementation = tf.manager.implementation(NavigationRequest("main.tf", text, 5, 20))
        assertEquals("not-found", implementation.status)
        assertTrue(implementation.message!!.startsWith("Terraform has no implementations to go to"))
        val hierarchy = tf.manager.hierarchy(HierarchyRequest("main.tf", text, 5, 20, "type", "supertypes"))
        assertEquals("unavailable" to "Terraform has no type hierarchy.", hierarchy.status to hierarchy.message)
    }
}
