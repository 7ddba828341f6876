/*
 * Defines the app's dark look: a palette and two shapes, a Material 3 dark scheme built from that
 * palette, and composables that draw the backdrop, cards, buttons, labels, top bar and text-field
 * colours from the same tokens. The glass pieces use translucent white, so they only read against
 * the dark gradient that AppBackdrop paints beneath them. SectionLabel and SpTopBar read
 * MaterialTheme.typography, so their text follows whatever theme encloses them, normally
 * JayPulseTechnicianTheme.
 */
package com.mivenex.technician.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivenex.technician.ui.i18n.Str

/** The app's palette: light text and accents over a dark, frosted-glass backdrop. */
object SpColors {
    val slate = Color(0xFF94A3B8)
    val slateDim = Color(0xFF64748B)
    val blue = Color(0xFF3B82F6)
    val orange = Color(0xFFF97316)
    val amber = Color(0xFFF59E0B)
    val green = Color(0xFF22C55E)
    val red = Color(0xFFEF4444)
    val white = Color.White
    val raised = Color(0xFF1E293B)
    /**
     * White at 6%, 12% and 18% alpha: card fill, border, and the disabled button fill step up in
     * opacity so each stands out over the one before.
     */
    val glassFill = Color.White.copy(alpha = 0.06f)
    val glassBorder = Color.White.copy(alpha = 0.12f)
    val glassBright = Color.White.copy(alpha = 0.18f)
    val night = Color(0xFF0B1220)
}

/**
 * 16 dp corners shared by GlassCard's clip and its border, so both trace the same outline.
 */
val glassShape = RoundedCornerShape(16.dp)
/**
 * The Int overload is a percentage: 50% of the shorter side rounds each end into a half circle at
 * any width.
 */
val pillShape = RoundedCornerShape(50)

@Composable
fun JayPulseTechnicianTheme(content: @Composable () -> Unit) {
    // Only these roles are set; every other role keeps darkColorScheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = SpColors.blue,
            onPrimary = Color.White,
            background = SpColors.night,
            onBackground = Color.White,
            surface = SpColors.raised,
            onSurface = Color.White,
            onSurfaceVariant = SpColors.slate,
            error = SpColors.red,
        ),
        content = content,
    )
}

/** Full-screen dark gradient that every screen draws over. */
@Composable
fun AppBackdrop(content: @Composable () -> Unit) {
    // The gradient ends at SpColors.night, the same colour the scheme uses as background, so
    // nothing shows a seam at the bottom.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF111C33), SpColors.night))),
    ) { content() }
}

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters: clip first, so the fill and the click ripple stay inside the rounded
    // corners, and padding last, so the whole card including its padding takes the tap.
    Column(
        modifier
            .clip(glassShape)
            .background(SpColors.glassFill)
            .border(1.dp, SpColors.glassBorder, glassShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        content = content,
    )
}

/** Primary action: a blue gradient pill; grey when disabled, a spinner while [loading]. */
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Button's own container is transparent and its padding zeroed so the Box inside can paint the
    // fill edge to edge within the pill shape.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled,
        shape = pillShape,
        contentPadding = PaddingValues(),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
        ),
    ) {
        // The disabled look is drawn here rather than by Button's colours: a flat translucent grey
        // takes the gradient's place.
        val fill = if (enabled) Brush.horizontalGradient(listOf(SpColors.blue, Color(0xFF2563EB))) else SolidColor(SpColors.glassBright)
        Box(Modifier.fillMaxSize().background(fill), contentAlignment = Alignment.Center) {
            // While loading, the 20 dp spinner takes the label's place inside the same 48 dp pill,
            // so the button keeps its size.
            if (loading) {
                CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text(text, color = if (enabled) Color.White else SpColors.slate, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Secondary action: an outlined glass pill with a leading icon. */
@Composable
fun GhostButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    // Same 48 dp height and pill shape as GradientButton, so the two line up side by side.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = pillShape,
        border = BorderStroke(1.dp, SpColors.glassBorder),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = SpColors.glassFill, contentColor = Color.White),
    ) {
        // contentColor is white, so an Icon passed in without its own tint comes out white like
        // the label.
        icon()
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

@Composable
fun SectionLabel(text: String, color: Color = SpColors.slate) {
    // Uppercased here, so callers pass ordinary text and any lookup by on-screen text must use the
    // upper-case form.
    Text(
        text.uppercase(),
        color = color,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.5.sp,
    )
}

/** Screen title row, with a back arrow when [onBack] is given. */
@Composable
fun SpTopBar(title: @Composable () -> Unit, onBack: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = Str.back, tint = Color.White)
            }
        } else {
            // Without a back arrow, an 8 dp spacer keeps the title off the edge; with one, the
            // IconButton provides the gap.
            Spacer(Modifier.width(8.dp))
        }
        // The title slot inherits this style, so a plain Text such as UploadQueueTitle comes out
        // white, semibold and titleLarge.
        ProvideTextStyle(MaterialTheme.typography.titleLarge.copy(color = Color.White, fontWeight = FontWeight.SemiBold)) {
            title()
        }
    }
}

/**
 * Disabled fields keep the glass fill but dim their text to slate; focus turns the border, label
 * and cursor blue.
 */
@Composable
fun glassFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    disabledTextColor = SpColors.slate,
    focusedContainerColor = SpColors.glassFill,
    unfocusedContainerColor = SpColors.glassFill,
    disabledContainerColor = SpColors.glassFill,
    focusedBorderColor = SpColors.blue,
    unfocusedBorderColor = SpColors.glassBorder,
    focusedLabelColor = SpColors.blue,
    unfocusedLabelColor = SpColors.slate,
    cursorColor = SpColors.blue,
)
