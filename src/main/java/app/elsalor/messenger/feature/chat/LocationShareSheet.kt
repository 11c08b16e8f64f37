/*
 * Drives a location-sharing bottom sheet from one status value plus coordinate, label and address
 * state held in the composable. On first composition it checks location permission and either
 * locates at once or asks for it; the permission result then locates or shows the error text.
 * locate() gets a fix from fetchCurrentLocation() and writes it back through setter lambdas. Each
 * change of the pin, or reaching Ready, restarts a debounced reverse geocode that fills the
 * address line. Submitting builds a label from the typed text or the address, passes the
 * coordinates out through onSubmit, then hides the sheet.
 */
package app.elsalor.messenger.feature.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Bottom sheet for sharing the device's location. It fetches the current position, shows it on a map
 * picker where the pin can be moved, shows a reverse-geocoded address for the pin, and lets the user
 * attach an optional label before submitting.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocationShareSheet(
    onDismiss: () -> Unit,
    onSubmit: (lat: Double, lng: Double, label: String?) -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    var status by remember { mutableStateOf(LocateStatus.Locating) }
    // The 0.0 values are placeholders; lat and lng count only once hasCoords is true, which gates
    // the coordinate text, the geocoder and the share button.
    var lat by remember { mutableStateOf(0.0) }
    var lng by remember { mutableStateOf(0.0) }
    var hasCoords by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    var address by remember { mutableStateOf<String?>(null) }

    // The permission counts as granted if either the fine or the coarse entry in the result map is
    // true; a grant of coarse alone is enough.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val granted = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            if (granted) {
                // The launcher callback is not a suspend context, so locate runs in the
                // composition's scope; each lambda writes one result into the matching state
                // above.
                scope.launch { locate(context, status = { status = it }, lat = { lat = it }, lng = { lng = it }, hasCoords = { hasCoords = it }, address = { address = it }) }
            } else {
                status = LocateStatus.Error
            }
        }

    // Keyed on Unit, this runs once when the sheet enters composition. With no permission it only
    // starts the request, and the launcher callback above continues the flow.
    LaunchedEffect(Unit) {
        if (hasLocationPermission(context)) {
            locate(context, status = { status = it }, lat = { lat = it }, lng = { lng = it }, hasCoords = { hasCoords = it }, address = { address = it })
        } else {
            permissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
        }
    }

    // Live reverse geocoding: debounce after each position change so a drag doesn't fire a geocoder
    // request per frame.
    LaunchedEffect(lat, lng, hasCoords, status) {
        // Nothing is looked up until a fix exists. Because every key change restarts this effect
        // and cancels the pending delay, only a position held still for 600 ms reaches the
        // geocoder.
        if (status != LocateStatus.Ready || !hasCoords) return@LaunchedEffect
        delay(GEOCODE_DEBOUNCE_MS)
        address = reverseGeocode(context, lat, lng)
    }

    // Locale.US keeps a dot as the decimal separator in every device locale; for example,
    // 48.1234567 and 11.5 render as "48.12346, 11.50000".
    val coordText = if (hasCoords) "%.5f, %.5f".format(Locale.US, lat, lng) else ""
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = ElsalorSpacing.lg)
                .padding(bottom = ElsalorSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(ElsalorSpacing.md),
        ) {
            Text(
                text = stringResource(R.string.location_share_title),
                style = MaterialTheme.typography.titleMedium,
            )

            when (status) {
                LocateStatus.Locating -> Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = ElsalorSpacing.lg),
                    horizontalArrangement = Arrangement.spacedBy(ElsalorSpacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    Text(
                        text = stringResource(R.string.location_locating),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                LocateStatus.Error, LocateStatus.Denied -> Text(
                    text = stringResource(R.string.location_permission_denied),
                    modifier = Modifier.padding(vertical = ElsalorSpacing.lg),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )

                LocateStatus.Ready -> {
                    // Moving the pin sets lat and lng, which restarts the debounced geocode
                    // effect. Clearing the address makes the line below show the raw coordinates
                    // until a new address arrives.
                    OsmMapPicker(
                        lat = lat,
                        lng = lng,
                        pinColor = MaterialTheme.colorScheme.error,
                        onChange = { pickedLat, pickedLng ->
                            lat = pickedLat
                            lng = pickedLng
                            // The pin moved; the live reverse geocoder above re-fills the address.
                            address = null
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp)
                            .clip(RoundedCornerShape(12.dp)),
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(ElsalorSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Place,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        // When geocoding fails or has not finished, address is null and the
                        // formatted coordinates are shown instead.
                        Text(
                            text = address ?: coordText,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Text(
                        text = stringResource(R.string.location_drag_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // An edit that would take the label past MAX_LABEL is dropped whole rather
                    // than cut short, so pasting 250 characters leaves the field unchanged.
                    OutlinedTextField(
                        value = text,
                        onValueChange = { if (it.length <= MAX_LABEL) text = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(stringResource(R.string.location_label_hint)) },
                        singleLine = true,
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = { dismiss(scope, sheetState, onDismiss) }) {
                    Text(stringResource(R.string.cancel))
                }
                Spacer(modifier = Modifier.size(ElsalorSpacing.sm))
                // The label is the trimmed text or, if that is blank, the address, and null if
                // both are blank: "  Cafe " gives "Cafe", while "" with address "12 Main St" gives
                // "12 Main St". onSubmit runs before the sheet starts hiding.
                Button(
                    onClick = {
                        val label = text.trim().ifBlank { address }?.ifBlank { null }
                        onSubmit(lat, lng, label)
                        dismiss(scope, sheetState, onDismiss)
                    },
                    enabled = status == LocateStatus.Ready && hasCoords,
                ) {
                    Text(stringResource(R.string.location_share_action))
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
internal fun dismiss(scope: CoroutineScope, sheetState: SheetState, onDismiss: () -> Unit) {
    // invokeOnCompletion also fires when the hide job is cancelled, so onDismiss still runs if the
    // scope ends mid-animation.
    scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
}

/**
 * Most characters the label field accepts; see its onValueChange.
 */
private const val MAX_LABEL = 200

/** Debounce before reverse-geocoding after the map pin settles. */
private const val GEOCODE_DEBOUNCE_MS = 600L

/**
 * Coordinates, hasCoords and the cleared address are all written before status becomes Ready, so
 * the geocode effect and the share button never see Ready with stale or missing coordinates. On
 * failure only the status changes, and any earlier coordinates stay in place.
 */
private suspend fun locate(
    context: Context,
    status: (LocateStatus) -> Unit,
    lat: (Double) -> Unit,
    lng: (Double) -> Unit,
    hasCoords: (Boolean) -> Unit,
    address: (String?) -> Unit,
) {
    status(LocateStatus.Locating)
    val location = fetchCurrentLocation(context)
    if (location != null) {
        lat(location.latitude)
        lng(location.longitude)
        hasCoords(true)
        address(null)
        status(LocateStatus.Ready)
    } else {
        status(LocateStatus.Error)
    }
}

private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Returns a current device [Location] or null. Uses `LocationManager.getCurrentLocation` on API 30+,
 * falling back to the newest last-known fix across enabled providers.
 */
private suspend fun fetchCurrentLocation(context: Context): Location? {
    // Without permission this returns null, which locate turns into the Error state.
    if (!hasLocationPermission(context)) return null
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // GPS is preferred over the network provider when both are enabled. If neither is, the
        // fallback below still runs.
        val provider = when {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> null
        }
        if (provider != null) {
            // Cancelling the caller's coroutine cancels the platform request through the
            // CancellationSignal. The isActive check keeps a late callback from resuming an
            // already cancelled continuation.
            val current = suspendCancellableCoroutine<Location?> { cont ->
                val cancellation = CancellationSignal()
                cont.invokeOnCancellation { cancellation.cancel() }
                manager.getCurrentLocation(provider, cancellation, ContextCompat.getMainExecutor(context)) { loc ->
                    if (cont.isActive) cont.resumeWith(Result.success(loc))
                }
            }
            // getCurrentLocation may deliver null when no fix is found, and in that case control
            // falls through to the last-known readings.
            if (current != null) return current
        }
    }
    // Fallback: newest reading across enabled providers (works on API < 30 and when no current fix arrives).
    return withContext(Dispatchers.IO) {
        // Only enabled providers are queried. A provider whose lookup throws is skipped, not
        // fatal. The reading with the newest time wins, and an empty list gives null.
        manager.getProviders(true)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    }
}

/** Best-effort street address for a coordinate via the platform [Geocoder]; null when unavailable. */
private suspend fun reverseGeocode(context: Context, lat: Double, lng: Double): String? = withContext(Dispatchers.IO) {
    // Without a geocoder backend on the device, the address line stays on coordinates.
    if (!Geocoder.isPresent()) return@withContext null
    runCatching {
        // This blocking overload with maxResults 1 runs on the IO dispatcher. Any exception, such
        // as a network error, becomes null through runCatching, and only the first line of the
        // first result is used.
        Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1)
            ?.firstOrNull()
            ?.getAddressLine(0)
    }.getOrNull()
}
