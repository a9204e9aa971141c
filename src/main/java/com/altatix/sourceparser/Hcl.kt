package com.altatix.sourceparser

import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.treesitter.AnonymousLanguage

/** The HCL grammar (`terraform`): npm's C source, compiled by the build into the class-path library `lib/tree-sitter-hcl.so`. */
internal class Hcl private constructor(pointer: Long) : AnonymousLanguage(pointer) {
    companion object {
        /** Extracts the library to a temporary file and loads it; the grammar lives as long as the process. */
        fun load(): Hcl {
            val lib = Files.createTempFile("tree-sitter-hcl", ".so")
            lib.toFile().deleteOnExit()
            Hcl::class.java.getResourceAsStream("/lib/tree-sitter-hcl.so")!!
                .use { Files.copy(it, lib, StandardCopyOption.REPLACE_EXISTING) }
            System.load(lib.toString())
            return Hcl(pointer())
        }

        @JvmStatic
        private external fun pointer(): Long
    }
}
