/*
 * Immutable snapshot of one torrent's download: its magnet link, save path, state, byte counts and
 * speed, with the hash and peer counts optional.
 */
package com.vallatra.m3ustream.model

data class Torrent(
    val id: String,
    val magnetUri: String,
    val name: String,
    val savePath: String,
    val state: String,
    val progress: Float,
    val totalBytes: Long,
    val downloadedBytes: Long,
    val downloadSpeed: Long,
    val addedAt: Long,
    val infoHash: String = "",
    val numPeers: Int = 0,
    val numSeeds: Int = 0
)
