package com.vallatra.m3ustream.model

/**
 * Configuración personalizada de una categoría.
 */
data class CategoryConfig(
    val originalName: String,
    val displayName: String,
    val targetTab: String,
    val pinHash: String
)
