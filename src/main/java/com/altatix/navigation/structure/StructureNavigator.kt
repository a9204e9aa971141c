package com.altatix.navigation.structure

import java.nio.file.Path

/** Answers structure queries for the files it handles. */
interface StructureNavigator {
    val title: String

    fun answers(root: Path, file: Path): Boolean

    fun definition(place: StructurePlace): StructureAnswer

    fun usages(place: StructurePlace): StructureAnswer
}
