/*
 * Provides two reusable composable lambdas: a back-arrow icon whose content description is the
 * common back string, and a lazy-list item that shows LanguageFooterHelp.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsLanguageScreenKt {
    val `lambda$1851202798`: @Composable () -> Unit = composableLambdaInstance(1851202798, false, @Composable {
        Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.common_back),
    )
    }) as @Composable () -> Unit

    /**
     * The LazyItemScope parameter is ignored. It lets the lambda be used as lazy-list item
     * content, while LanguageFooterHelp draws the whole item.
     */
    val `lambda$-403403289`: @Composable (LazyItemScope) -> Unit = composableLambdaInstance(-403403289, false, @Composable {
            _: LazyItemScope ->
        LanguageFooterHelp()
    }) as @Composable (LazyItemScope) -> Unit
}
