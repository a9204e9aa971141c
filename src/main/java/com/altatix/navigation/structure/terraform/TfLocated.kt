package com.altatix.navigation.structure.terraform

/**
 * A resolved symbol, and whether it was found at its own declaration.
 */
internal data class TfLocated(val symbol: TfSymbol, val declaration: Boolean = false)
