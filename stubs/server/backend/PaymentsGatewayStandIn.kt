// Stand-in for the payments gateway at https://payments.example/driverPay (a billing service, not
// available here): answers {uuid, url} for the posted DriverPaymentInfo. It serves TLS with the key
// in stubs/server/payments-gateway.p12, which the test JVM also uses as its trust store (pom.xml).
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class PaymentsGatewayStandIn {
    /** The payment infos posted so far (driverName, balance, license, note). */
    val posted: MutableList<JsonObject> = mutableListOf()

    /** An HTTP code a test makes the gateway answer with, as when it fails. */
    var failWith: Int? = null

    private var server: HttpsServer? = null

    fun start(host: String, port: Int = 443, keyStore: File = File(KEY_STORE), password: String = PASSWORD): PaymentsGatewayStandIn {
        val keys = KeyStore.getInstance("PKCS12")
        keyStore.inputStream().use { keys.load(it, password.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, password.toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(keyManagers.keyManagers, null, null)
        val https = HttpsServer.create(InetSocketAddress(host, port), 0)
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext("/driverPay") { exchange ->
            val info = Gson().fromJson(exchange.requestBody.bufferedReader(Charsets.UTF_8).readText(), JsonObject::class.java)
            val reply = if (failWith != null) {
                failWith!! to mapOf("error" to "gateway failure")
            } else if (exchange.requestMethod != "POST" || info?.get("license")?.isJsonNull != false) {
                400 to mapOf("error" to "payment info expected")
            } else {
                synchronized(posted) { posted.add(info) }
                val uuid = UUID.randomUUID().toString()
                val amount = URLEncoder.encode(info.get("balance")?.toString() ?: "", "UTF-8")
                200 to mapOf("uuid" to uuid, "url" to "https://payments.example/pay/$uuid?amount=$amount")
            }
            val bytes = Gson().toJson(reply.second).toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(reply.first, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        https.start()
        server = https
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    companion object {
        const val KEY_STORE = "stubs/server/payments-gateway.p12"
        const val PASSWORD = "changeit"
    }
}
