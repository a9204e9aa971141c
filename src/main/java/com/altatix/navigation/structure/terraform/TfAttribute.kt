package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.Span

/** One attribute of a body. [nameSpan] covers the name; [valueSpan] covers the value. */
data class TfAttribute(val name: String, val nameSpan: Span, val value: String, val valueSpan: Span, val literal: String?)
