/*
 * Function object for the location request callback; each call forwards the context, coroutine
 * scope, permission launcher and location state holders to requestLocation.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 位置面板的定位请求回调。 */
internal class LocationRequestHandler(
    private val context: Context,
    private val scope: CoroutineScope,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val status: MutableState<LocateStatus>,
    private val lat: MutableState<Double?>,
    private val lng: MutableState<Double?>,
    private val hasCoords: MutableState<Boolean>,
    private val address: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Status, coordinates, hasCoords and address are passed as holders, not values, so
        // anything requestLocation writes is seen by every other reader of the same state.
        requestLocation(context, scope, permissionLauncher, status, lat, lng, hasCoords, address)
    }
}
