/*
 * Declares local storage for the address book as a single string that can be read, replaced or
 * cleared. Read and write declare I/O, key store, key, algorithm and cipher exceptions, so callers
 * must handle those checked failures for Java, while clear declares none.
 */
package app.elsalor.messenger.data.auth.account

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface AddressBookStorage {
    /**
     * A null result means read yields no stored string.
     */
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class) fun read(): String?
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class) fun write(value: String)
    /**
     * Declares no checked exceptions.
     */
    fun clear()
}
