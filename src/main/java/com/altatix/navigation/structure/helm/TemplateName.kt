package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.Span

/** A quoted template name, its span inside the quotes and the define it sits in. */
data class TemplateName(val name: String, val span: Span, val container: String?)
