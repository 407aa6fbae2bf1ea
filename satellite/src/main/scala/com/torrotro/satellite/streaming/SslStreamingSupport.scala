/*
 * Runs a byte stream through TLS when enabled. SslConfig chooses the TLS role and closing
 * behaviour. wrapWithSsl builds an SSLContext and joins a TLS stage onto the connection, keeping
 * the connection's materialized value. Each store is loaded only when its path is set.
 */
package com.torrotro.satellite.streaming

import java.io.FileInputStream
import java.security.KeyStore
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}

import com.torrotro.xlplatform.settings.SecuritySettings
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.{TLSClosing, TLSRole}
import org.apache.pekko.stream.TLSProtocol.{SendBytes, SessionBytes}
import org.apache.pekko.stream.scaladsl.{Flow, Keep, TLS}
import org.apache.pekko.util.ByteString

import scala.util.Using

object SslStreamingSupport {

  case class SslConfig(enabled: Boolean, security: SecuritySettings, role: TLSRole = TLSRole.client, closing: TLSClosing = TLSClosing.eagerClose) {
    def asServer: SslConfig = copy(role = TLSRole.server)

    def asClient: SslConfig = copy(role = TLSRole.client)

    def ignoreBoth(): SslConfig = copy(closing = TLSClosing.ignoreBoth)
  }

  /**
   * The connection's bytes in plain text: over TLS from the key and trust stores when enabled,
   * the connection itself when not.
   */
  def wrapWithSsl[M](config: SslConfig, connection: Flow[ByteString, ByteString, M], system: ActorSystem): Flow[ByteString, ByteString, M] =
    // When disabled, the connection is returned unchanged.
    if (!config.enabled) connection
    else {
      val context = sslContext(config.security)
      // The factory runs on each materialization, so each connection gets its own SSLEngine;
      // client mode follows the role.
      val tls = TLS(() => {
        val engine = context.createSSLEngine()
        engine.setUseClientMode(config.role == TLSRole.client)
        engine
      }, config.closing)
      // Outgoing bytes are wrapped as SendBytes and incoming SessionBytes are unwrapped;
      // Keep.right keeps the connection's M.
      Flow[ByteString].map(SendBytes(_)).viaMat(tls.joinMat(connection)(Keep.right))(Keep.right).collect { case SessionBytes(_, bytes) => bytes }
    }

  private def sslContext(security: SecuritySettings): SSLContext = {
    def load(path: String, password: String) =
      Using.resource(new FileInputStream(path)) { in =>
        val store = KeyStore.getInstance(KeyStore.getDefaultType)
        store.load(in, password.toCharArray)
        store
      }

    // An empty path leaves the managers null, so SSLContext.init falls back to the provider
    // defaults.
    val keyManagers = if (security.keyStore.isEmpty) null else {
      val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
      // The store's password opens the file, while keyPassword opens the key inside it.
      factory.init(load(security.keyStore, security.keyStorePassword), security.keyPassword.toCharArray)
      factory.getKeyManagers
    }
    val trustManagers = if (security.trustStore.isEmpty) null else {
      val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
      factory.init(load(security.trustStore, security.trustStorePassword))
      factory.getTrustManagers
    }
    val context = SSLContext.getInstance("TLS")
    // A null SecureRandom makes init use the default one.
    context.init(keyManagers, trustManagers, null)
    context
  }
}
