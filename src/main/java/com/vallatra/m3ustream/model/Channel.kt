/*
 * Immutable channel record whose logo, category and tvgId fall back to defaults.
 */
package com.vallatra.m3ustream.model

data class Channel(
    val name: String,
    val url: String,
    val logo: String = "",
    val category: String = "Sin categoría",
    val tvgId: String = ""
)
