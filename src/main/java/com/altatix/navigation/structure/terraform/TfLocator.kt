package com.altatix.navigation.structure.terraform

import java.nio.file.Path

/**
 * Decide what the cursor points at.
 *
 * "What is this attribute?" is a question of grammar, so it is answered from the parsed
 * file, not from the text around the cursor.
 */
internal object TfLocator {

    /**
     * Arguments that belong to the call itself (or to Terraform), never to the child's
     * inputs.
     */
    private val META = setOf("source", "version", "count", "for_each", "providers", "depends_on")

    fun locate(context: TfContext): TfLocated? {
        val placed = context.place
        val dir = placed.file.parent
        val file = context.file(placed.file) ?: return null
        val offset = placed.offset

        if (placed.file.fileName.toString().endsWith(".tfvars")) {
            // The only construct in a tfvars file is a statement assigning a name.
            return file.attributes.firstOrNull { offset in it.nameSpan }
                ?.let { TfLocated(TfVariable(context.ownerOf(placed.file), it.name)) }
        }

        // A traversal is the address of something: `aws_vpc.main.id`, `module.ecs.cluster`,
        // `var.name`. The innermost one under the cursor is the one to go to.
        file.traversals
            .filter { offset in it.span }
            .minByOrNull { it.span.end - it.span.start }
            ?.let { return reference(context, file, dir!!, it, offset) }

        // A block's labels are its name: in `variable "firewalls" {` or
        // `resource "aws_vpc" "main" {` they are all on the block's first line.
        for (block in file.blocks) {
            val index = block.labels.indexOfFirst { offset in it.span }
            if (index >= 0) return label(dir!!, block, index)
        }

        // Inside a module call: an argument's name, or the value of its source.
        val block = file.blockAt(offset)?.takeIf { it.kind == TfBlock.MODULE } ?: return null
        val attribute = block.attributes.firstOrNull {
            offset in it.nameSpan || it.name == "source" && offset in it.valueSpan
        }
            ?: return null
        if (attribute.name == "source") return TfLocated(TfModuleSource(dir!!, block))
        if (attribute.name in META) return null

        // Anything else is an argument passed to the child, one of its variables; with the
        // child's folder unresolved, the call's source is the answer.
        val child = context.source(dir!!, block) ?: return TfLocated(TfModuleSource(dir, block))
        return TfLocated(TfModuleInput(TfVariable(child, attribute.name)))
    }

    /**
     * What a traversal under the cursor names, decided by its root; in `module.a.b` the
     * output `b` is named only with the cursor past `a`.
     */
    private fun reference(
        context: TfContext,
        file: TfFile,
        dir: Path,
        reference: TfTraversal,
        offset: Int,
    ): TfLocated? {
        val partIndex = reference.parts.indexOfFirst { offset in it.span }
        val first = reference.part(0)
        val root = reference.root
        val symbol: TfSymbol? = when (root.text) {
            "module" -> first?.let { name ->
                moduleReference(context, dir, name, reference.part(1).takeIf { partIndex >= 1 })
            }
            "var" -> first?.let { TfVariable(dir, it) }
            "local" -> first?.let { TfLocal(dir, it) }
            "data" -> reference.part(1)?.let { TfResource(dir, TfBlock.DATA, first!!, it) }
            "path" -> TfNothing(
                "path.$first is set by Terraform: path.module is this module's " +
                    "folder, path.root the root module's, path.cwd where Terraform runs."
            )
            "count" -> file.blockAt(offset)?.let { TfIteration(file, it, "count") }
            "each" -> file.blockAt(offset)?.let { TfIteration(file, it, "for_each") }
            "self" -> file.blockAt(offset)?.let {
                val name = it.name ?: return@let null
                TfResource(dir, it.kind, it.type, name.text)
            }
            "terraform" -> TfNothing(
                "terraform.workspace is the workspace Terraform runs in, chosen with " +
                    "terraform workspace select."
            )
            else ->
                // A root with an underscore is a resource type: `aws_vpc.main.id`. Any
                // other root is an iterator's name.
                first?.let { name ->
                    if ('_' in root.text) {
                        TfResource(dir, TfBlock.RESOURCE, root.text, name)
                    } else {
                        TfNothing(
                            "${root.text} is set by the expression around it: a for " +
                                "expression's or a dynamic block's iterator."
                        )
                    }
                }
        }
        return symbol?.let { TfLocated(it) }
    }

    private fun moduleReference(
        context: TfContext,
        dir: Path,
        name: String,
        output: String?,
    ): TfSymbol {
        val block = if (output == null) null else context.find(dir, TfBlock.MODULE, name)?.second
        return when {
            // `module.name` with no output is a real address Terraform accepts; it names
            // the call, which is the definition.
            output == null -> TfModuleCall(dir, name)
            block == null -> TfModuleCall(dir, name)
            // With the child's folder known, the output opens there; otherwise the call's
            // source is the answer.
            else -> context.source(dir, block)?.let { TfOutput(it, output) }
                ?: TfModuleSource(dir, block)
        }
    }

    /**
     * A label names the block it starts: the type at index 0 of a resource or data block,
     * otherwise the block itself.
     */
    private fun label(dir: Path, block: TfBlock, index: Int): TfLocated? {
        val name = block.name?.text ?: return null
        return when (block.kind) {
            TfBlock.MODULE -> TfLocated(TfModuleCall(dir, name), declaration = true)
            TfBlock.VARIABLE -> TfLocated(TfVariable(dir, name), declaration = true)
            TfBlock.OUTPUT -> TfLocated(TfOutput(dir, name), declaration = true)
            TfBlock.LOCAL -> TfLocated(TfLocal(dir, name), declaration = true)
            TfBlock.RESOURCE, TfBlock.DATA ->
                if (index == 0) {
                    // The type belongs to its provider, which this tool does not read.
                    TfLocated(
                        TfNothing(
                            "${block.type} is a ${if (block.kind == TfBlock.DATA) "data source" else "resource"} " +
                                "type of the ${block.type.substringBefore('_')} provider; its " +
                                "arguments are in that provider's documentation."
                        )
                    )
                } else {
                    TfLocated(TfResource(dir, block.kind, block.type, name), declaration = true)
                }
            else -> null
        }
    }
}
