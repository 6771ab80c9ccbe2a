package com.miverio.filetransfer.engine

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * TLS, chemins et empreintes : certificat auto-signé de l'appareil, épinglage par empreinte
 * SHA-256, chemins de destination confinés au dossier de réception.
 */
object SecurityUtils {

    /**
     * Nouveau certificat auto-signé (un téléphone n'a pas de keytool), son empreinte SHA-256 en hex et
     * ses KeyManager, qui le présentent aussi en client.
     */
    fun createServerSslContext(deviceId: String): Triple<SSLContext, String, Array<KeyManager>> {
        val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val now = System.currentTimeMillis()
        val name = X500Name("CN=MIVERIO-$deviceId")
        val holder = JcaX509v3CertificateBuilder(
            name, BigInteger(64, SecureRandom()), Date(now - 86_400_000L),
            Date(now + 10L * 365 * 86_400_000L), name, keyPair.public
        ).build(JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.private))
        val cert = JcaX509CertificateConverter().getCertificate(holder)

        val password = CharArray(0)
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setKeyEntry("device", keyPair.private, password, arrayOf(cert))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, password)
        // Client certificates are self-signed too: any is taken here, and the engine compares its
        // SHA-256 with the paired device's.
        val anyClient = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) =
                throw CertificateException("Contexte serveur : aucun serveur à vérifier.")
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val context = SSLContext.getInstance("TLS")
        context.init(kmf.keyManagers, arrayOf(anyClient), SecureRandom())
        return Triple(context, computeSha256(cert.encoded.inputStream()), kmf.keyManagers)
    }

    /**
     * Trusts only the server certificate whose SHA-256 equals expectedFingerprint (case aside);
     * with none given (manual pairing), the certificate met is trusted. keyManagers, if given, present
     * this side's own certificate to the server.
     */
    fun createClientSslContext(expectedFingerprint: String?, keyManagers: Array<KeyManager>? = null): SSLContext {
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                val leaf = chain?.firstOrNull() ?: throw CertificateException("Aucun certificat serveur.")
                if (expectedFingerprint.isNullOrEmpty()) return
                if (!computeSha256(leaf.encoded.inputStream()).equals(expectedFingerprint, ignoreCase = true)) {
                    throw CertificateException("Empreinte TLS inattendue.")
                }
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val context = SSLContext.getInstance("TLS")
        context.init(keyManagers, arrayOf(trustManager), SecureRandom())
        return context
    }

    /** A File inside root whatever relativePath holds: "..", an absolute path, backslashes. */
    fun resolveSafeDestinationPath(root: File, relativePath: String): File {
        val parts = relativePath.replace('\\', '/').split('/')
            .filter { it.isNotEmpty() && it != "." && it != ".." && !it.endsWith(":") }
        return File(root, parts.ifEmpty { listOf("fichier") }.joinToString(File.separator))
    }

    fun applyDuplicatePolicy(file: File, policy: DuplicatePolicy): File? {
        if (!file.exists()) return file
        return when (policy) {
            DuplicatePolicy.Overwrite -> file
            DuplicatePolicy.Skip -> null
            DuplicatePolicy.Rename -> {
                val base = file.nameWithoutExtension
                val ext = if (file.extension.isEmpty()) "" else ".${file.extension}"
                generateSequence(1) { it + 1 }.map { File(file.parentFile, "$base ($it)$ext") }.first { !it.exists() }
            }
        }
    }

    fun computeSha256(file: File): String = FileInputStream(file).use { computeSha256(it) }

    fun computeSha256(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(256 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
