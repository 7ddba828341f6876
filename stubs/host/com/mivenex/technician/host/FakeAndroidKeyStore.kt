// Stand-in for the device's Android keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" (KeyStore + AES KeyGenerator) holding plain in-memory AES keys, enough for
// MasterKey and EncryptedSharedPreferences. HostRunner registers it before the app starts.
package com.mivenex.technician.host

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", FakeKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", FakeAesKeyGeneratorSpi::class.java.name)
    }

    companion object {
        /**
         * Keys live only in this JVM's memory and are shared by all instances, whereas the device
         * keystore keeps them across app runs.
         */
        val keys = ConcurrentHashMap<String, Key>()

        @Synchronized
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(FakeAndroidKeyStore())
        }
    }
}

class FakeKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = FakeAndroidKeyStore.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Always the current time, whereas the device keystore reports when the entry was created.
     */
    override fun engineGetCreationDate(alias: String): Date = Date()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
}

/** Takes the app's KeyGenParameterSpec by reflection: it comes from Robolectric's class loader. */
class FakeAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: AlgorithmParameterSpec? = null
    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params }
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
    override fun engineGenerateKey(): SecretKey {
        val s = spec ?: error("not initialised")
        val alias = s.javaClass.getMethod("getKeystoreAlias").invoke(s) as String
        val size = s.javaClass.getMethod("getKeySize").invoke(s) as Int
        // An ordinary SunJCE key whose encoded bytes are readable, unlike a device keystore key,
        // whose getEncoded gives null.
        val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
        FakeAndroidKeyStore.keys[alias] = key
        return key
    }
}
