/*
 * Renders the technician sign-in form and logs in either from typed credentials or from
 * credentials saved earlier for biometric unlock. Both paths end in the local signIn function. It
 * calls the repository, saves the session, saves the credentials again, starts the upload manager
 * and passes the response's password-change flag to onLoggedIn. The field values, loading flag,
 * error text and stored credentials live in remembered Compose state shared by both paths and the
 * UI. When credentials are stored, the context is a FragmentActivity and the authenticator reports
 * support, the prompt opens on entry and a fingerprint button can reopen it.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.mivenex.technician.Graph
import com.mivenex.technician.R
import com.mivenex.technician.security.BiometricAuthenticator
import com.mivenex.technician.security.BiometricCredentialsStore
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.GhostButton
import com.mivenex.technician.ui.theme.GradientButton
import com.mivenex.technician.ui.theme.SectionLabel
import com.mivenex.technician.ui.theme.SpColors
import com.mivenex.technician.ui.theme.glassFieldColors
import com.mivenex.technician.ui.theme.glassShape
import com.mivenex.technician.upload.UploadManager
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onLoggedIn: (mustChangePassword: Boolean) -> Unit) {
    var userId by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    val ctx = LocalContext.current
    // The as? cast yields null when the context is not a FragmentActivity; biometricAvailable is
    // then false and promptBiometric returns early, leaving password login only.
    val activity = ctx as? FragmentActivity
    // A null result means nothing is stored, which hides the button and stops the automatic
    // prompt.
    var storedCreds by remember { mutableStateOf(BiometricCredentialsStore.load(ctx)) }
    val biometricAvailable = storedCreds != null && activity != null &&
            BiometricAuthenticator.canAuthenticate(activity)

    fun signIn(user: String, pass: String) {
        // Ignores calls while a request is in flight or when either value is blank; stored
        // biometric credentials pass through the same check.
        if (loading || user.isBlank() || pass.isBlank()) return
        loading = true; error = null
        scope.launch {
            try {
                // The user id is trimmed before sending but the password is sent exactly as given,
                // so whitespace in it counts.
                val resp = Graph.repository.login(user.trim(), pass)
                Graph.tokenStore.saveSession(resp)
                // Persist for biometric unlock and start the upload queue
                // now that a session is saved.
                BiometricCredentialsStore.save(ctx, user.trim(), pass)
                // Reloading after the save refreshes storedCreds, which recomputes
                // biometricAvailable on the next composition.
                storedCreds = BiometricCredentialsStore.load(ctx)
                UploadManager.ensureRunning()
                onLoggedIn(resp.mustChangePassword)
            } catch (e: Exception) {
                // Any exception from login, session saving, credential saving or starting uploads
                // ends here; a null message falls back to the generic localized text.
                error = e.message ?: Str.loginFailed
            } finally { loading = false }
        }
    }

    fun promptBiometric() {
        // Without an activity or stored credentials the call does nothing, so it can be called
        // unconditionally.
        val act = activity ?: return
        val creds = storedCreds ?: return
        error = null
        BiometricAuthenticator.authenticate(
            activity = act,
            title = Str.biometricPromptTitle,
            subtitle = Str.biometricPromptSubtitle,
            onSuccess = { signIn(creds.userId, creds.password) },
            onError = { msg -> error = msg },
            onUserCancel = { /* stay on screen */ },
        )
    }

    // Biometric-first UX: when the device can authenticate and we have
    // stored credentials, show the system biometric prompt automatically.
    // If the user dismisses it, they can use the password fallback below.
    LaunchedEffect(biometricAvailable) {
        // The effect is keyed on biometricAvailable, so it reruns only when that value changes,
        // not on every recomposition.
        if (biometricAvailable) promptBiometric()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 1. Brand mark + wordmark.
        Image(
            painter = painterResource(R.drawable.logo_mivenex),
            contentDescription = "Northwind",
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .height(130.dp),
            contentScale = ContentScale.Fit,
        )

        Spacer(Modifier.height(12.dp))

        // 2. "TECHNICIAN" label + tagline.
        SectionLabel(Str.technician)
        Spacer(Modifier.height(4.dp))
        Text(
            Str.loginTagline,
            style = MaterialTheme.typography.bodyMedium,
            color = SpColors.slate,
        )
        Spacer(Modifier.height(32.dp))

        // 3. Frosted-glass username.
        OutlinedTextField(
            value = userId,
            onValueChange = { userId = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
            label = { Text(Str.username) },
            singleLine = true,
            shape = glassShape,
            colors = glassFieldColors(),
        )
        Spacer(Modifier.height(12.dp))

        // 4. Frosted-glass password.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
            label = { Text(Str.password) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            shape = glassShape,
            colors = glassFieldColors(),
        )

        // The spacer and message appear only while error is non-null; each sign-in or biometric
        // attempt clears it first.
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = SpColors.red, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(24.dp))

        // 5. Primary sign-in button.
        GradientButton(
            text = Str.signIn,
            onClick = {
                signIn(userId, password)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading && userId.isNotBlank() && password.isNotBlank(),
            loading = loading,
        )

        // 6. Secondary biometric button.
        if (biometricAvailable) {
            Spacer(Modifier.height(12.dp))
            // Shown under the same condition that triggers the automatic prompt, so a dismissed
            // prompt can be reopened by hand.
            GhostButton(
                label = Str.unlockWithFingerprint,
                onClick = { promptBiometric() },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Default.Fingerprint,
                    contentDescription = null,
                    modifier = Modifier.height(18.dp), tint = SpColors.blue)
            }
        }

        Spacer(Modifier.height(16.dp))
        Text(
            Str.forgotPasswordHint,
            style = MaterialTheme.typography.bodySmall,
            color = SpColors.slate,
            textAlign = TextAlign.Center,
        )
    }
}
