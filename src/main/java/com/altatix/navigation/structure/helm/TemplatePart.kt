/*
 * Holds one text segment together with the source span it occupies.
 */
package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.Span

data class TemplatePart(
    val text: String,
    val span: Span,
)
