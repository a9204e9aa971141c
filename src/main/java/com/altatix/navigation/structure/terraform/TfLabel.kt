package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.Span

/** A block label's text and where it sits. */
data class TfLabel(val text: String, val span: Span)
