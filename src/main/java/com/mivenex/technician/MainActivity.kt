/*
 * Hosts the app's Compose UI in one FragmentActivity. onCreate prepares localization and
 * edge-to-edge system bars, then sets a content tree that wraps TechApp in UpdateGate, AppBackdrop
 * and TechTheme, from innermost to outermost.
 */
package com.mivenex.technician

import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import com.mivenex.technician.navigation.TechApp
import com.mivenex.technician.ui.TechTheme
import com.mivenex.technician.ui.i18n.I18n
import com.mivenex.technician.ui.theme.AppBackdrop
import com.mivenex.technician.update.UpdateGate

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Initialize localization before any UI is created, then use dark,
        // transparent status/navigation bars.
        I18n.init(applicationContext)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        setContent {
            TechTheme {
                AppBackdrop {
                    // TechApp is passed as UpdateGate's content lambda, so it appears only where
                    // UpdateGate invokes that lambda.
                    UpdateGate { TechApp() }
                }
            }
        }
    }
}
