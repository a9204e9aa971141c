/*
 * Checks Declarations and MemberOverrides on one TypeScript text that holds an interface, a
 * documented function, an abstract class and a decorated subclass. Places are built by at() as a
 * 0-based line and a UTF-16 character. The file name given to each call picks the grammar: .ts,
 * .mts, .cts and .d.ts parse as TypeScript, .tsx as TSX, and other endings answer null.
 */
package com.altatix.sourceparser

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TypeScriptDeclarationsTest {
    private val text = """
        |/** Shapes. */
        |export interface Shape {
        |    area(): number;
        |    scale(by: number): Shape;
        |}
        |
        |// Not its doc: a blank line follows.
        |
        |/**
        | * The sum of two.
        | */
        |export function add(a: number, b: number): number {
        |    return a + b;
        |}
        |
        |abstract class Base implements Shape {
        |    /** Area of nothing. */
        |    area(): number { return 0; }
        |    abstract scale(by: number): Shape;
        |}
        |
        |/* é😀 */ export class Circle extends Base implements ns.Named<string> {
        |    @logged
        |    override area(): number {
        |        return 3;
        |    }
        |    scale(by: number): Circle { return this; }
        |    radius = 1;
        |}
        """.trimMargin()

    /** The place of the [nth] whole `word` (0-based line, UTF-16 character). */
    private fun at(word: String, nth: Int = 0): UsagePlace {
        // The word goes into the pattern as it is, and elementAt throws when there are fewer than
        // nth + 1 matches.
        val found = Regex("\\b$word\\b").findAll(text).elementAt(nth).range.first
        val start = text.lastIndexOf('\n', found - 1) + 1
        return UsagePlace(text.take(found).count { it == '\n' }, found - start)
    }

    @Test
    fun `a short function comes whole with its doc comment and a class with its members`() {
        assertEquals(Declaration("add", "function", false, 9, 14, 12, emptyList()), Declarations.at("a.ts", text, at("add")))
        val circle = Declarations.at("a.d.ts", text, at("Circle"))!!
        assertEquals(listOf("class", "22", "29"), listOf(circle.kind, "${circle.startLine}", "${circle.endLine}"))
        assertEquals(
            listOf(
                Declaration.Member(24, "override area(): number {"),
                Declaration.Member(27, "scale(by: number): Circle { return this; }"),
                Declaration.Member(28, "radius = 1"),
            ),
            circle.members,
        )
        assertEquals(1, Declarations.at("a.mts", text, at("Shape"))!!.startLine)
        // A word inside a body, rather than a declaration name, gives null.
        assertNull(Declarations.at("a.ts", text, at("return")))
    }

    @Test
    fun `Owner member finds one member of the type`() {
        val area = Declarations.member("a.cts", text, at("Base"), "area")!!
        // Base's area starts at 17 for its doc comment, while its name and body are on 18.
        assertEquals(listOf("method", "17", "18", "18"), listOf(area.kind, "${area.startLine}", "${area.endLine}", "${area.nameLine}"))
        // radius belongs to Circle, not Base, and a parameter of add is not a member, so both give
        // null.
        assertNull(Declarations.member("a.ts", text, at("Base"), "radius"))
        assertNull(Declarations.member("a.ts", text, at("add"), "a"))
    }

    @Test
    fun `a member finds its type's supertypes and inType there its member of that arity`() {
        // The third scale is Circle's. It has one parameter, and its type lists the second Base
        // and Named as supertypes.
        val scale = MemberOverrides.overriding("a.ts", text, at("scale", 2))!!
        assertEquals(OverridingMember("scale", 1, listOf(at("Base", 1), at("Named"))), scale)
        // Looked up in Base, scale gives its place there, no override, and Base's own supertype:
        // the third Shape, in implements Shape.
        assertEquals(
            SupertypeMember("Base", at("scale", 1), false, listOf(at("Shape", 2))),
            MemberOverrides.inType("a.ts", text, at("Base"), "scale", 1),
        )
        // With arity 2 no scale matches, so the type is found but its member is null.
        assertNull(MemberOverrides.inType("a.ts", text, at("Base"), "scale", 2)!!.member)
        // The first area is Shape's, and Shape has no supertypes.
        assertNull(MemberOverrides.overriding("a.ts", text, at("area")), "Shape has no supertypes")
        assertNull(MemberOverrides.overriding("a.ts", text, at("Circle")), "no member")
    }

    @Test
    fun `override carries the walk on`() {
        // In Circle, area is the third area and carries override, so the walk goes on; Base's area
        // does not.
        val area = MemberOverrides.inType("a.ts", text, at("Circle"), "area", 0)!!
        assertTrue(area.overrides)
        assertEquals(at("area", 2), area.member)
        assertFalse(MemberOverrides.inType("a.ts", text, at("Base"), "area", 0)!!.overrides)
    }

    @Test
    fun `typeNamedAt takes the caret inside a type's name`() {
        val inside = at("Circle").let { it.copy(character = it.character + 3) }
        assertEquals(DeclaredType(listOf(at("Base", 1), at("Named"))), MemberOverrides.typeNamedAt("a.ts", text, inside))
        assertNull(MemberOverrides.typeNamedAt("a.ts", text, at("add")))
    }

    @Test
    fun `tsx parses with its own grammar and other languages answer null`() {
        val app = "export function App() {\n    return <div>{1}</div>;\n}"
        assertEquals(3, Declarations.at("a.tsx", app, UsagePlace(0, 16))!!.endLine)
        // Kotlin, JavaScript, Python, Go and Java endings all give null.
        assertNull(Declarations.at("a.kt", text, at("add")))
        assertNull(Declarations.member("a.js", text, at("Base"), "area"))
        assertNull(MemberOverrides.overriding("a.py", text, at("scale", 2)))
        assertNull(MemberOverrides.inType("a.go", text, at("Base"), "scale", 1))
        assertNull(MemberOverrides.typeNamedAt("a.java", text, at("Circle")))
    }
}
