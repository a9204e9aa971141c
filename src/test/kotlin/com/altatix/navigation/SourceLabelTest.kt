/*
 * Checks SourceLabel.of, which shortens a source URI to a readable label, across several cases:
 * files under dependency folders, plain paths, percent-encoded names, jar archives, other schemes,
 * and URIs that leave nothing to label.
 */
package com.altatix.navigation

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SourceLabelTest {
    @Test
    fun `a label starts after the innermost dependency marker`() {
        assertEquals("lodash/index.d.ts", SourceLabel.of("file:///p/node_modules/lodash/index.d.ts"))
        // With two dependency folders in one path, the label starts after the inner one,
        // node_modules.
        assertEquals("y/z.js", SourceLabel.of("file:///x/site-packages/p/node_modules/y/z.js"))
        assertEquals("serde-1.0/src/lib.rs", SourceLabel.of("file:///h/.cargo/registry/src/idx/serde-1.0/src/lib.rs"))
        assertEquals("encodings/utf_8.py", SourceLabel.of("file:///usr/lib/python3.13/encodings/utf_8.py"))
        assertEquals("proj/src/a.py", SourceLabel.of("file:///home/u/proj/src/a.py"))
        // %2520 decodes once to %20, which stays in the label, while %20 decodes to a space.
        assertEquals("a%20b/c d.ts", SourceLabel.of("file:///x/node_modules/a%2520b/c%20d.ts"))
    }

    @Test
    fun `archives, other schemes and empty labels`() {
        assertEquals("foo.jar/com/Foo.java", SourceLabel.of("jar:file:///path/to/foo.jar!/com/Foo.java"))
        assertEquals("foo.jar", SourceLabel.of("jar:file:///path/to/foo.jar"))
        // The archive ends at !/, so the ! inside a!b.jar stays part of its name.
        assertEquals("a!b.jar/X.java", SourceLabel.of("jar:file:///p/a!b.jar!/X.java"))
        assertEquals("java.base/java/lang/String.class", SourceLabel.of("jdt://contents/java.base/java/lang/String.class?=x"))
        // An empty path falls back to the label source, and the control character in the last case
        // is dropped.
        assertEquals("source", SourceLabel.of("file:///"))
        assertEquals("ab", SourceLabel.of("mem://a\u0001b"))
    }
}
