/*
 * Registers a JCA provider named AndroidKeyStore, which the JVM under Robolectric does not have.
 * Its KeyStore and its AES KeyGenerator share one map from alias to key. A key generated with a
 * KeyGenParameterSpec is put in that map under the spec's alias, and a later KeyStore lookup of
 * the alias returns that same object: the round trip that key-store-backed encryption relies on.
 * The map lives as long as the JVM, so keys outlast a single test. install must run before any
 * code asks for the provider.
 */
package com.lorvirix.testutil

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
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

/**
 * Test stand-in for the device's "AndroidKeyStore" JCA provider, which the JVM lacks: an in-memory
 * key store and an AES key generator that keeps its keys there (for androidx.security's
 * MasterKeys and EncryptedSharedPreferences, used by the app's Cryptor). KoinRule installs it.
 */
object FakeAndroidKeyStore {
    /**
     * Shared by all Store and Generator objects, because the JCA builds a new engine object for
     * each getInstance call.
     */
    private val keys = ConcurrentHashMap<String, Key>()

    fun install() {
        // Idempotent: a second call finds the provider already registered and does nothing.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeyStoreProvider())
    }

    class KeyStoreProvider : Provider("AndroidKeyStore", 1.0, "in-memory AndroidKeyStore for tests") {
        init {
            // The JCA creates these engines by reflection from the class names, so they need
            // public no-argument constructors.
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored; an alias that was never stored gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        /**
         * Every alias reports the current time, not the time its key was stored.
         */
        override fun engineGetCreationDate(alias: String?): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
                throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        /**
         * Both do nothing: keys are never written out, and the load call that KeyStore needs
         * before any other use leaves the map as it is.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        /**
         * The key material itself comes from the JVM's SunJCE AES generator.
         */
        private val aes = KeyGenerator.getInstance("AES", "SunJCE")
        private var alias: String? = null

        /**
         * The random source is ignored, and SunJCE keeps its default key size.
         */
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) = aes.init(keysize)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // A spec of any other class throws ClassCastException here.
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            aes.init(spec.keySize)
        }
        /**
         * Without a prior spec init the alias is null, so the key is returned but not stored.
         */
        override fun engineGenerateKey(): SecretKey = aes.generateKey().also { key -> alias?.let { keys[it] = key } }
    }
}
