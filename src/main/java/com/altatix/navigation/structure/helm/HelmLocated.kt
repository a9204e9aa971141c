package com.altatix.navigation.structure.helm

/**
 * The chart symbol the cursor is on. [declaration] tells whether the position declares the
 * symbol rather than uses it.
 */
internal data class HelmLocated(val symbol: HelmSymbol, val declaration: Boolean = false)
