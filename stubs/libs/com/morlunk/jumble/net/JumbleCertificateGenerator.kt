// Replacement of the Jumble (Mumble client) library's JumbleCertificateGenerator: only the member this app calls.
// Makes a real self-signed RSA client certificate (BouncyCastle builds the X.509) and writes it with its key as PKCS#12.
package com.morlunk.jumble.net

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.OutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.TimeUnit

object JumbleCertificateGenerator {
    private const val ISSUER = "CN=Mumble client"
    private const val YEARS_VALID = 20L

    /** Writes a PKCS#12 store (empty password) holding the new key and certificate to [output]. */
    @JvmStatic fun generateCertificate(output: OutputStream): X509Certificate {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val now = Date()
        val until = Date(now.time + TimeUnit.DAYS.toMillis(365 * YEARS_VALID))
        val name = X500Name(ISSUER)
        val holder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.time), now, until, name, keys.public)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        val cert = JcaX509CertificateConverter().getCertificate(holder)
        val store = KeyStore.getInstance("PKCS12")
        store.load(null, null)
        store.setKeyEntry("client", keys.private, CharArray(0), arrayOf(cert))
        store.store(output, CharArray(0))
        return cert
    }
}
