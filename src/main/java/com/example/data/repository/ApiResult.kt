/*
 * Models a call outcome as Success carrying data, or Error with a message and optional throwable.
 */
package com.example.data.repository

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()

    // Error dapat membawa throwable opsional
    data class Error(
        val message: String,
        val throwable: Throwable? = null
    ) : ApiResult<Nothing>()
}
