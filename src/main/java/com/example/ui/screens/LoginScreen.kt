/*
 * Draws the sign-in form and sends the credentials to AuthViewModel. Email and password live in
 * rememberSaveable state inside this composable, so they survive rotation. Loading and error come
 * from the view model's uiState. The button passes the fields exactly as typed, and the screen
 * itself does no validation. Apart from the register link, the screen has no navigation callback;
 * what happens after a successful login is outside this function.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.viewmodel.AuthViewModel

/**
 * Typing in either field clears the error shown under them.
 */
@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    onNavigateToRegister: () -> Unit
) {
    // Each new uiState recomposes the screen, which toggles the spinner, the button's enabled
    // state and the error text.
    val uiState by viewModel.uiState.collectAsState()
    // rememberSaveable stores both values in the saved instance state, so they are restored after
    // a configuration change or process recreation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    // innerPadding is applied before verticalScroll and the 24/32dp padding after it, so the
    // content padding scrolls with the form.
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The logo has its own test tag, so tests can check that the login screen is showing.
            Image(
                painter = painterResource(id = R.drawable.pustaka_digital_logo_1786627889044),
                contentDescription = "Logo Pustaka Digital",
                modifier = Modifier
                    .size(96.dp)
                    .testTag("login_logo")
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Pustaka Digital",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground
            )
            Text(
                text = "Masuk untuk membaca koleksi e-book sekolah",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(24.dp))

            // Each keystroke also clears the view model's error, so a stale message disappears as
            // soon as the user edits either field.
            OutlinedTextField(
                value = email,
                onValueChange = {
                    email = it
                    viewModel.clearErrorMessage()
                },
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("login_email_field")
            )
            Spacer(modifier = Modifier.height(12.dp))
            // PasswordVisualTransformation only masks what is drawn, and the state still holds the
            // plain text. No keyboardActions are set, so Next and Done on the keyboard keep their
            // default behaviour and Done does not submit the form.
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    viewModel.clearErrorMessage()
                },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("login_password_field")
            )

            // The spacer sits inside the let, so the layout has no gap when there is no error.
            uiState.errorMessage?.let { message ->
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("login_error_message")
                )
            }

            Spacer(modifier = Modifier.height(20.dp))
            // The button is disabled while isLoading, which keeps a second login call from
            // starting while one is in progress.
            Button(
                onClick = { viewModel.login(email, password) },
                enabled = !uiState.isLoading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .testTag("login_button")
            ) {
                // A 22dp spinner replaces the label, so the button keeps its 50dp height.
                if (uiState.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Masuk", fontWeight = FontWeight.SemiBold)
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            // The register link only calls onNavigateToRegister; the screen does not change any
            // state for it.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Belum punya akun?",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                TextButton(
                    onClick = onNavigateToRegister,
                    modifier = Modifier.testTag("register_link")
                ) {
                    Text("Daftar", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
