/*
 * Holds authentication state in a StateFlow and updates it for login, logout, session checks and
 * session-invalid events. The state is first filled from the token manager. Init then subscribes
 * to that manager's invalidation flow and runs checkSession, so startup always ends with
 * isCheckingSession false. Each action sets an in-progress flag at once, then launches a
 * viewModelScope coroutine that calls the repository and writes the final state from the
 * ApiResult. Every write uses update with copy, so fields an action leaves out keep their earlier
 * values.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AuthTokenManager
import com.example.data.repository.ApiResult
import com.example.data.repository.PustakaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthViewModel(
    private val repository: PustakaRepository = PustakaRepository(),
    private val tokenManager: AuthTokenManager? = AuthTokenManager.getInstance()
) : ViewModel() {

    /**
     * Filled without a network call; a null token manager means logged out with no user.
     */
    private val _uiState = MutableStateFlow(AuthUiState(
        isLoggedIn = tokenManager?.isLoggedIn == true,
        currentUser = tokenManager?.user
    ))
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    init {
        // Automatically reset logged in state if session is dropped
        tokenManager?.let { manager ->
            viewModelScope.launch {
                // Runs until viewModelScope is cancelled; each emission forces a logged-out state
                // and ends any loading indicator.
                manager.sessionInvalidFlow.collect {
                    _uiState.update { it.copy(
                        isLoggedIn = false,
                        currentUser = null,
                        isLoading = false,
                        errorMessage = "Sesi Anda telah berakhir. Silakan login kembali."
                    ) }
                }
            }
        }
        // Initial session check if there is a token
        checkSession()
    }

    fun checkSession() {
        // With no token manager or no stored login there is nothing to verify, so the check ends
        // at once without a request.
        if (tokenManager?.isLoggedIn != true) {
            _uiState.update { it.copy(isCheckingSession = false, isLoggedIn = false, currentUser = null) }
            return
        }

        _uiState.update { it.copy(isCheckingSession = true) }
        viewModelScope.launch {
            // Success carries the user itself; Error drops the login and keeps the server message
            // for display.
            when (val result = repository.checkSession()) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(
                        isCheckingSession = false,
                        isLoggedIn = true,
                        currentUser = result.data,
                        errorMessage = null
                    ) }
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(
                        isCheckingSession = false,
                        isLoggedIn = false,
                        currentUser = null,
                        errorMessage = result.message
                    ) }
                }
            }
        }
    }

    fun login(email: String, password: String) {
        // Blank fields are rejected before any request and without touching isLoading.
        if (email.isBlank() || password.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Email dan password wajib diisi.") }
            return
        }

        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            // Only the email is trimmed; the password is sent as typed.
            when (val result = repository.login(email.trim(), password)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(
                        isLoading = false,
                        isLoggedIn = true,
                        currentUser = result.data.user,
                        errorMessage = null
                    ) }
                }
                is ApiResult.Error -> {
                    // currentUser is left as it was on failure.
                    _uiState.update { it.copy(
                        isLoading = false,
                        isLoggedIn = false,
                        errorMessage = result.message
                    ) }
                }
            }
        }
    }

    fun logout() {
        _uiState.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            // The result is not inspected, so local state is cleared once the call returns,
            // whatever it reports.
            repository.logout()
            _uiState.update { it.copy(
                isLoading = false,
                isLoggedIn = false,
                currentUser = null,
                errorMessage = null
            ) }
        }
    }

    /**
     * Lets the UI dismiss a shown message without changing login state.
     */
    fun clearErrorMessage() {
        _uiState.update { it.copy(errorMessage = null) }
    }
}
