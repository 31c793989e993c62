package id.obvotro.polres.bjn.tersenyum.mumble.utils

import android.content.Context
import java.io.File
import java.security.KeyStore

/** The voice servers' trusted certificates: a key store file in the app's files folder. */
object MumbleTrustStore {
    private const val FILE_NAME = "mumble-trust-store"
    private const val PASSWORD = "tersenyum-trust"

    fun getTrustStorePath(context: Context): String = File(context.filesDir, FILE_NAME).absolutePath
    fun getTrustStorePassword() = PASSWORD
    fun getTrustStoreFormat(): String = KeyStore.getDefaultType()

    /** The stored trust store, or an empty one when none is saved yet. */
    fun getTrustStore(context: Context): KeyStore {
        val store = KeyStore.getInstance(getTrustStoreFormat())
        val file = File(getTrustStorePath(context))
        if (file.exists()) file.inputStream().use { store.load(it, PASSWORD.toCharArray()) } else store.load(null, null)
        return store
    }

    fun saveTrustStore(context: Context, store: KeyStore) {
        File(getTrustStorePath(context)).outputStream().use { store.store(it, PASSWORD.toCharArray()) }
    }
}
