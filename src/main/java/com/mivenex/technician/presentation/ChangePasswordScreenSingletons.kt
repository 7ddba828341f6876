/*
 * Each property wraps one Text showing a localized Str value in composableLambdaInstance, and the
 * cast to @Composable () -> Unit lets a screen pass it straight into a slot such as a title or
 * field label. Every lambda takes no arguments and reads only Str.
 */
package com.mivenex.technician.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import com.mivenex.technician.ui.i18n.Str

// Shared composable lambdas for the change-password screen, created once and reused.
internal object ChangePasswordScreenSingletons {
  internal val title: @Composable () -> Unit = composableLambdaInstance(1486662150,
      false, @Composable {
    Text(Str.changePassword)
  }) as @Composable () -> Unit

  /**
   * Label for the field that takes the existing password.
   */
  internal val currentPasswordLabel: @Composable () -> Unit = composableLambdaInstance(1475044403,
      false, @Composable {
    Text(Str.currentPassword)
  }) as @Composable () -> Unit

  internal val newPasswordLabel: @Composable () -> Unit = composableLambdaInstance(-1072830806,
      false, @Composable {
    Text(Str.newPassword)
  }) as @Composable () -> Unit

  /**
   * Shows Str.confirmNewPassword, a separate string from the newPassword label above.
   */
  internal val confirmPasswordLabel: @Composable () -> Unit = composableLambdaInstance(-424603349,
      false, @Composable {
    Text(Str.confirmNewPassword)
  }) as @Composable () -> Unit
}
