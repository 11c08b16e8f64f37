/*
 * Erases a deleted account's on-device data: drafts, wallpapers, outbox, address book, keystore
 * entries, E2EE keys, call history and the contacts job. A marker file is written first, each
 * step's failure is collected without stopping the rest, and the call throws while keeping the
 * marker if anything failed. retryDeletedAccountCleanup replays every marker, and a shared lock
 * serialises the runs.
 */
package app.elsalor.messenger.app

import android.content.Context
import android.util.AtomicFile

import app.elsalor.messenger.data.auth.e2ee.E2eeKeyManager
import app.elsalor.messenger.feature.calls.CallHistoryStore

import java.io.File
import java.security.KeyStore
import java.security.MessageDigest

import org.json.JSONObject

private val cleanupLock = Any()

/**
 * Hex-encoded SHA-256 of the string's bytes, always 64 lowercase characters.
 */
private fun digest(value: String) = MessageDigest
	.getInstance("SHA-256")
	.digest(value.toByteArray())
	.joinToString("") { "%02x".format(it) }

/**
 * Records any Exception so later cleanup steps still run.
 */
private fun attempt(failures: MutableList<Exception>, block: () -> Unit) {
	try { block() } catch (error: Exception) { failures.add(error) }
}

fun clearDeletedAccount(context: Context, apiBaseUrl: String, userId: String) = synchronized(cleanupLock) {
	val app = context.applicationContext
	val owners = listOf(
		"$apiBaseUrl\n$userId",
		"${apiBaseUrl.trimEnd('/')}\n$userId",
	).map(::digest).distinct()
	// Record the pending cleanup first so it can be retried if any step below fails.
	val marker = AtomicFile(File(app.noBackupFilesDir, "pending-account-deletion/${owners.first()}.json"))
	marker.baseFile.parentFile!!.mkdirs()
	val markerStream = marker.startWrite()
	try {
		markerStream.write(
			JSONObject()
				.put("api", apiBaseUrl)
				.put("user", userId)
				.toString()
				.toByteArray(),
		)
		marker.finishWrite(markerStream)
	} catch (error: Exception) {
		// failWrite discards the partial write, so a half-written marker is never read back.
		marker.failWrite(markerStream)
		throw error
	}
	val failures = mutableListOf<Exception>()
	attempt(failures) {
		val drafts = app.getSharedPreferences("elsalor_drafts_$userId", Context.MODE_PRIVATE)
		check(
			synchronized(drafts) {
				// If commit returns false, check throws and the failure is recorded.
				drafts.edit().clear().putBoolean("account_deleted", true).commit()
			},
		)
	}
	owners.forEach { owner ->
		attempt(failures) { check(File(app.noBackupFilesDir, "device-wallpapers/$owner").deleteRecursively()) }
		attempt(failures) {
			File(app.noBackupFilesDir, "deleted-accounts/$owner").apply { parentFile!!.mkdirs() }.writeText("deleted")
		}
		attempt(failures) { check(File(app.noBackupFilesDir, "outbox/$owner").deleteRecursively()) }
		// AtomicFile.delete also removes its backup file.
		attempt(failures) { AtomicFile(File(app.noBackupFilesDir, "address-book/$owner.enc")).delete() }
		attempt(failures) {
			val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
			keyStore.deleteEntry("elsalor.outbox.$owner")
			keyStore.deleteEntry("elsalor.address-book.$owner")
		}
	}
	attempt(failures) { E2eeKeyManager(app).clearForOwner(userId) }
	attempt(failures) { CallHistoryStore.get(app, userId).purgeDeletedAccount() }
	attempt(failures) { ContactsSyncJob.cancelForOwner(app, userId) }
	if (failures.isNotEmpty()) {
		// The first failure is kept as the cause, and the marker stays on disk for a retry.
		throw IllegalStateException("Account cleanup will be retried", failures.first())
	}
	// Reached only when every step succeeded.
	marker.delete()
}

fun retryDeletedAccountCleanup(context: Context) {
	File(context.noBackupFilesDir, "pending-account-deletion").listFiles()
		?.filter { it.extension == "json" }
		?.forEach { file ->
			runCatching {
				val value = JSONObject(file.readText())
				clearDeletedAccount(context, value.getString("api"), value.getString("user"))
			}
		}
}
