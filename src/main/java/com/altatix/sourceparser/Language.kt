package com.altatix.sourceparser

/** The languages whose grammars [Grammars] loads, by grammar [id]. */
enum class Language(val id: String) {
    YAML("yaml"),
    TYPESCRIPT("typescript"),
    TERRAFORM("terraform"),
    GO_TEMPLATE("gotmpl"),
}
