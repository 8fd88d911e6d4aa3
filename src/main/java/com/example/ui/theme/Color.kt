/*
 * Fixed palette the app theme draws from: light-mode tones first, then dark-mode variants.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val NavyPrimary = Color(0xFF0F172A) // Navy Blue
val BlueAccent = Color(0xFF1D4ED8)  // Blue
val AmberGold = Color(0xFFD97706)   // Amber

val SoftBackground = Color(0xFFF8FAFC) // Near-white background
val SurfaceWhite = Color(0xFFFFFFFF)
val TextPrimary = Color(0xFF0F172A)
val TextSecondary = Color(0xFF64748B)
val BorderLight = Color(0xFFE2E8F0)

// Dark Mode specific color variations
val DarkBackground = Color(0xFF020617)
/**
 * Same value as NavyPrimary and TextPrimary.
 */
val DarkSurface = Color(0xFF0F172A)
val DarkTextPrimary = Color(0xFFF8FAFC)
val DarkTextSecondary = Color(0xFF94A3B8)
