package com.mivenex.technician.presentation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp

import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.SpColors

// Shared composable lambdas for the login screen, created once and reused.
internal object `ComposableSingletons$LoginScreenKt` {
  /**
   * These labels capture no state, so each is built once as untracked and reused. Str.username is
   * read on every composition.
   */
  internal val `lambda-1`: @Composable () -> Unit = composableLambdaInstance(332871621,
      false, @Composable {
    Text(Str.username)
  }) as @Composable () -> Unit

  internal val `lambda-2`: @Composable () -> Unit = composableLambdaInstance(-1915989074,
      false, @Composable {
    Text(Str.password)
  }) as @Composable () -> Unit

  internal val `lambda-3`: @Composable () -> Unit = composableLambdaInstance(-968613327,
      false, @Composable {
    // The 18.dp height keeps the icon small. A null content description marks it as decorative for
    // accessibility.
    Icon(Icons.Default.Fingerprint,
        contentDescription = null,
        modifier = Modifier.height(18.dp), tint = SpColors.blue)
  }) as @Composable () -> Unit
}
