package app.elsalor.messenger.core.designsystem.theme

import androidx.compose.material3.Typography

/** The type scale ElsalorTheme hands to MaterialTheme: Material 3's own. */
val elsalorTypography = Typography()
