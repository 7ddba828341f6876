/*
 * Renders the technician profile page: a header card built from the fields of Graph.tokenStore, a
 * language toggle, change-password and log-out buttons, and a closing note, all in a vertically
 * scrolling column inside a Scaffold with a transparent container. ProfileScreen keeps no state of
 * its own beyond the scroll position and hands both navigation actions back to its caller.
 * LanguageToggle turns the current I18n.lang into two LanguagePill boxes, and a tap passes the
 * tapped language code to I18n.setLang together with the screen's context. Log-out clears tokens
 * in TechApi, then in the store, and only after that calls onLoggedOut.
 */
package com.mivenex.technician.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivenex.technician.Graph
import com.mivenex.technician.api.TechApi
import com.mivenex.technician.ui.i18n.I18n
import com.mivenex.technician.ui.i18n.Str
import com.mivenex.technician.ui.theme.GlassCard
import com.mivenex.technician.ui.theme.SectionLabel
import com.mivenex.technician.ui.theme.SpColors
import com.mivenex.technician.ui.theme.pillShape

/**
 * Reads the stored profile fields as it composes and wires each button to a caller-supplied
 * callback or to the token and language objects.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    onChangePassword: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // The same store object feeds the header text and is cleared by the log-out button.
    val s = Graph.tokenStore
    // The context is read here during composition because the onSelect lambda runs later in a
    // click handler, where a composition local cannot be read.
    val context = LocalContext.current

    // The transparent container lets whatever is drawn behind this screen show through. Scaffold
    // padding is applied before the scroll and the 16dp padding after it, so the content scrolls
    // clear of the top bar.
    Scaffold(
        topBar = ProfileScreenSingletons.topBar,
        containerColor = Color.Transparent,
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Profile header card.
            GlassCard(Modifier.fillMaxWidth()) {
                // A blank name shows a dash instead of an empty line.
                Text(s.displayName.ifBlank { "—" }, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium, color = SpColors.white)
                // Employee id and role have no blank fallback. If both are empty, only the
                // separator shows.
                Text("${s.employeeId} · ${s.role}", color = SpColors.slate,
                    style = MaterialTheme.typography.bodySmall)
                // The localized label comes first, then the raw shop id with no fallback, so an
                // empty id leaves just the label and colon.
                Text("${Str.shopLabel}: ${s.shopId}", color = SpColors.slate,
                    style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(20.dp))
            SectionLabel(Str.languageSection)
            Spacer(Modifier.height(8.dp))
            // The selection comes from I18n.lang rather than local state, so the highlighted pill
            // follows whatever setLang stores.
            LanguageToggle(lang = I18n.lang, onSelect = { I18n.setLang(context, it) })

            Spacer(Modifier.height(20.dp))
            OutlinedButton(
                onClick = onChangePassword,
                modifier = Modifier.fillMaxWidth(),
                shape = pillShape,
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = SpColors.glassFill,
                    contentColor = Color.White,
                ),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.14f)),
            ) {
                // The button only calls the caller's callback and leaves the tokens and the store
                // untouched.
                Text(Str.changePassword)
            }

            Spacer(Modifier.height(10.dp))
            // Both clears finish before onLoggedOut runs, so the caller navigates away with no
            // tokens left in memory or in the store.
            Button(
                onClick = {
                    // Drop the in-memory tokens as well as the persisted ones.
                    TechApi.clearTokens()
                    s.clear()
                    onLoggedOut()
                },
                modifier = Modifier.fillMaxWidth(),
                shape = pillShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = SpColors.red.copy(alpha = 0.15f),
                    contentColor = SpColors.red,
                ),
                border = BorderStroke(1.dp, SpColors.red.copy(alpha = 0.25f)),
            ) {
                Text(Str.logOut)
            }

            Spacer(Modifier.height(24.dp))
            Text(
                Str.profileRestrictionNote,
                color = SpColors.slate,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** Two-option pill toggle: English | Español. */
@Composable
private fun LanguageToggle(lang: String, onSelect: (String) -> Unit) {
    // The outer pill acts as the track: its 4dp padding and 4dp spacing leave a visible gap
    // between the track border and each option.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(pillShape)
            .background(SpColors.glassFill)
            .border(1.dp, SpColors.glassBorder, pillShape)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights give each option half of the width. The codes "en" and "es" are also what
        // lang is compared against, so any other value highlights neither pill.
        LanguagePill("English", selected = lang == "en", onClick = { onSelect("en") }, modifier = Modifier.weight(1f))
        LanguagePill("Español", selected = lang == "es", onClick = { onSelect("es") }, modifier = Modifier.weight(1f))
    }
}

/**
 * Clipping comes before background and clickable, so both the fill and the touch ripple stay
 * inside the pill shape.
 */
@Composable
private fun LanguagePill(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(pillShape)
            .background(if (selected) SpColors.blue.copy(alpha = 0.25f) else Color.Transparent)
            .border(1.dp, if (selected) SpColors.blue.copy(alpha = 0.5f) else Color.Transparent, pillShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A selected option shows white semibold text; an unselected one shows slate text at
        // medium weight.
        Text(
            text,
            color = if (selected) Color.White else SpColors.slate,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
