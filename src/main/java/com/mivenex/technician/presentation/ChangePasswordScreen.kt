package com.mivenex.technician.presentation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.mivenex.technician.Graph
import com.mivenex.technician.api.TechApi
import com.mivenex.technician.security.BiometricCredentialsStore
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.GradientButton
import com.mivenex.technician.ui.theme.SpColors
import com.mivenex.technician.ui.theme.SpTopBar
import com.mivenex.technician.ui.theme.glassFieldColors
import com.mivenex.technician.ui.theme.glassShape
import kotlinx.coroutines.launch

/** The rule a new password must meet, as the Str message that refuses it, or null when it passes. */
internal fun passwordProblem(newPassword: String, confirmation: String): String? = when {
    newPassword.length < 6 -> Str.passwordTooShort
    newPassword != confirmation -> Str.passwordMismatch
    else -> null
}

/** Sets a new password; the [forced] form, after a sign-in that demands it, has no back action. */
@Composable
fun ChangePasswordScreen(forced: Boolean, onBack: () -> Unit = {}, onDone: () -> Unit) {
    var current by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    fun submit() {
        if (saving) return
        error = passwordProblem(newPassword, confirmation)
        if (error != null) return
        saving = true
        scope.launch {
            try {
                Graph.repository.changePassword(current, newPassword)
                // The fingerprint replays the stored pair, so it takes the password the server now accepts.
                BiometricCredentialsStore.load(ctx)?.let { BiometricCredentialsStore.save(ctx, it.userId, newPassword) }
                Graph.tokenStore.setMustChangePassword(false)
                onDone()
            } catch (e: TechApi.UnauthorizedException) {
                // The session has ended; the app returns to sign-in.
            } catch (e: Exception) {
                error = e.message ?: Str.passwordChangeFailed
            } finally {
                saving = false
            }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        SpTopBar(title = ChangePasswordScreenSingletons.title, onBack = if (forced) null else onBack)
        Column(Modifier.padding(16.dp)) {
            if (forced) {
                Text(Str.mustChangePassword, color = SpColors.amber, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
            }
            listOf(
                Triple(current, { v: String -> current = v }, ChangePasswordScreenSingletons.currentPasswordLabel),
                Triple(newPassword, { v: String -> newPassword = v }, ChangePasswordScreenSingletons.newPasswordLabel),
                Triple(confirmation, { v: String -> confirmation = v }, ChangePasswordScreenSingletons.confirmPasswordLabel),
            ).forEach { (value, onChange, label) ->
                OutlinedTextField(
                    value = value,
                    onValueChange = { onChange(it); error = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    label = label,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    shape = glassShape,
                    colors = glassFieldColors(),
                )
                Spacer(Modifier.height(12.dp))
            }
            error?.let {
                Text(it, color = SpColors.red, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(12.dp))
            }
            GradientButton(
                text = Str.updatePassword,
                onClick = ::submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving && current.isNotEmpty() && newPassword.isNotEmpty() && confirmation.isNotEmpty(),
                loading = saving,
            )
        }
    }
}
