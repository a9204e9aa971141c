package com.altatix.staticanalysis

/** Tells test files from the rest of a project by their paths. */
object TestFiles {
    private val folders = setOf("test", "tests", "__tests__", "spec", "specs", "testdata", "fixtures")
    private val names = Regex("""(^test_.*|.*_test\.\w+|.*\.(test|spec)\.\w+|.*Tests?\.\w+)""")

    /** Whether the project path [path] (`/`-separated) is a test file. */
    fun isTest(path: String): Boolean {
        val parts = path.split('/')
        return parts.dropLast(1).any { it.lowercase() in folders } || names.matches(parts.last())
    }
}
