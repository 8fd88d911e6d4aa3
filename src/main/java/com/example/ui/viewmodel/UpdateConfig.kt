package com.example.ui.viewmodel

/**
 * Static configuration for the in-app updater.
 *
 * [UPDATE_CHECK_URL] points to the JSON file describing the latest app version.
 */
object UpdateConfig {
    /**
     * A const val, so other modules inline this value at compile time.
     */
    const val UPDATE_CHECK_URL: String = "https://updates.example/app/version.json"
}
