/*
 * Immutable movie record that pairs a stream URL with descriptive metadata.
 */
package com.vallatra.m3ustream.model

/**
 * Metadata fields are strings that default to empty, except category, which has a fixed default
 * label.
 */
data class Movie(
    val vodId: String,
    val name: String,
    val streamUrl: String,
    val logo: String = "",
    val category: String = "Sin categoría",
    val rating: String = "",
    val plot: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val releaseDate: String = "",
    val duration: String = "",
    val containerExtension: String = ""
)
