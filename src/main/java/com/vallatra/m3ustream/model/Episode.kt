/*
 * Immutable episode record holding season and episode numbers with its stream URL.
 */
package com.vallatra.m3ustream.model

data class Episode(
    val episodeId: String,
    val name: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val streamUrl: String,
    val containerExtension: String = "",
    val title: String = ""
)
