/*
 * The app's start: holds the one CleanViewModel and shows the home screen, or the screen that one
 * of its buttons opened (settings, scan results) until that screen's back arrow returns home.
 */
package com.landavo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.landavo.app.ui.CleanViewModel
import com.landavo.app.ui.HomeScreen
import com.landavo.app.ui.ScanScreen
import com.landavo.app.ui.SettingsScreen

class MainActivity : ComponentActivity() {

    private val viewModel: CleanViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                var screen by rememberSaveable { mutableStateOf(HOME) }
                when (screen) {
                    SETTINGS -> SettingsScreen(onBack = { screen = HOME })
                    SCAN -> ScanScreen(viewModel, onBack = { screen = HOME })
                    else -> HomeScreen(viewModel, onScan = { screen = SCAN }, onSettings = { screen = SETTINGS })
                }
            }
        }
    }

    private companion object {
        const val HOME = "home"
        const val SETTINGS = "settings"
        const val SCAN = "scan"
    }
}
