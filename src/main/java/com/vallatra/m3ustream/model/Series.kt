/*
 * Immutable series record in which every field except the id and name falls back to a default.
 */
package com.vallatra.m3ustream.model

data class Series(
    val seriesId: String,
    val name: String,
    val poster: String = "",
    val category: String = "Sin categoría",
    val plot: String = "",
    val cast: String = "",
    val rating: String = "",
    val genre: String = ""
)
