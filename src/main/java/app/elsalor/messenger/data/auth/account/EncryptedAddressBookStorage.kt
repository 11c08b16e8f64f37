package app.elsalor.messenger.data.auth.account

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Keeps one account's address book in noBackupFilesDir/address-book/<sha256(identity)>.enc,
 * sealed with AES-GCM under the Keystore key "elsalor.address-book.<sha256(identity)>". The file
 * holds the 12-byte IV followed by the ciphertext; the identity is bound in as associated data, so
 * a file of another account does not open. Once the account is marked deleted, nothing is read or
 * written.
 */
class EncryptedAddressBookStorage(
    context: Context,
    private val identity: String,
) : AddressBookStorage {
    private val appContext = context.applicationContext
    private val digest = AddressBookRepository.digest(identity)
    private val file = AtomicFile(File(appContext.noBackupFilesDir, "address-book/$digest.enc"))
    private val deleted = File(appContext.noBackupFilesDir, "deleted-accounts/$digest")

    override fun read(): String? {
        if (deleted.exists() || !file.baseFile.exists()) return null
        val sealed = file.readFully()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(GCM_TAG_BITS, sealed, 0, IV_BYTES))
        cipher.updateAAD(identity.toByteArray(Charsets.UTF_8))
        return String(cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES), Charsets.UTF_8)
    }

    override fun write(value: String) {
        check(!deleted.exists()) { "Account deleted" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The key requires randomized encryption, so the cipher picks the IV.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(identity.toByteArray(Charsets.UTF_8))
        val sealed = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        file.baseFile.parentFile?.mkdirs()
        val stream = file.startWrite()
        try {
            stream.write(sealed)
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }

    override fun clear() {
        file.delete()
    }

    private fun key(): SecretKey = synchronized(KEY_LOCK) {
        val alias = "elsalor.address-book.$digest"
        val store = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_BITS = 128
        const val IV_BYTES = 12
        val KEY_LOCK = Any()
    }
}
