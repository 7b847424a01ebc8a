/*
 * Themed single-line input for this package's screens. Its colours come from the palette read
 * through LocalPaleta, and the caller holds the text, receiving each edit through onValor.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Single-line text field drawn inside a bordered box, with a hint shown while the value is empty.
// When clave is set, the input is masked and uses the password keyboard.
@Composable
internal fun Campo(valor: String, onValor: (String) -> Unit, pista: String, clave: Boolean = false) {
    val p = LocalPaleta.current
    // The fixed 42dp height and CenterStart alignment keep the hint and the typed text vertically
    // centred at the same left inset. esquina shapes the background and the border alike.
    Box(
        Modifier
            .fillMaxWidth()
            .height(42.dp)
            .background(p.panel2, esquina)
            .border(1.dp, p.line, esquina)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The hint is drawn before the field in the same Box, so it sits under it. It disappears
        // as soon as valor has a character, for example "" shows pista and "a" hides it.
        if (valor.isEmpty()) T(pista, 14.sp, color = p.fg3)
        // The field is controlled, so the screen changes only after the caller stores the string
        // from onValor and passes it back as valor. Plain fields offer Next and masked ones offer
        // Done.
        BasicTextField(
            valor,
            onValor,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = p.fg, fontSize = 14.sp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (clave) KeyboardType.Password else KeyboardType.Email,
                imeAction = if (clave) ImeAction.Done else ImeAction.Next,
            ),
            visualTransformation = if (clave) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(p.fg),
        )
    }
}
