package com.altatix.navigation.structure

import java.nio.file.Path

/** Everything a navigator needs about the cursor. */
class StructurePlace(
    val root: Path,
    val file: Path,
    text: String,
    line: Int,
    character: Int,
) {
    val source = SourceText(text)
    val offset = source.offset(line, character)
    val files = FolderFiles(root, file, text)
}
