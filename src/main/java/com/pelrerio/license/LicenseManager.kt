/*
 * Client of the licence server: JSON over HTTP (HttpURLConnection + org.json), every call on
 * Dispatchers.IO. The base URL is the system property "pelrerio.license.url" when set (runs and
 * tests point it at a server on this machine), else ServerConfig.BASE_URL.
 *
 * Protocol (times are epoch milliseconds; the install is named by a random device id kept in prefs):
 *   GET  /api/license/status?device=ID                    → status (the keys LicenseStatus.parse reads)
 *   POST /api/order/create  {"device","plan_id"}           → {"order_no","plan_id","price_fen"}
 *   POST /api/order/confirm {"device","order_no"}          → status once the order is paid
 *   POST /api/ad/start      {"device"}                     → {"nonce","min_seconds"}
 *   POST /api/ad/settle     {"device","nonce"}             → status when a reward is granted, {} when not
 *   any error: non-2xx with {"code":int,"message":"…"}     → ApiException(code, message)
 * Connection failures propagate as IOException. cachedActive() answers from the last status the
 * server gave, its vip_until read against the server's clock (offset saved with the status).
 */
package com.pelrerio.license

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

class LicenseManager(context: Context) {

    class Order(val orderNo: String)
    class AdTicket(val nonce: String)

    private val prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE)

    private val baseUrl: String
        get() = (System.getProperty(URL_PROPERTY) ?: ServerConfig.BASE_URL).trimEnd('/')

    private val deviceId: String by lazy {
        prefs.getString(KEY_DEVICE, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE, it).apply()
        }
    }

    /** 本地缓存的授权：上次服务器状态为激活，且终身或 vip_until 未过（按服务器时钟）。 */
    fun cachedActive(): Boolean {
        if (!prefs.getBoolean(KEY_ACTIVE, false)) return false
        if (prefs.getBoolean(KEY_LIFETIME, false)) return true
        val serverNow = System.currentTimeMillis() + prefs.getLong(KEY_OFFSET, 0L)
        return prefs.getLong(KEY_VIP_UNTIL, 0L) > serverNow
    }

    suspend fun refresh(): LicenseStatus =
        keep(call("GET", "/api/license/status?device=" + URLEncoder.encode(deviceId, "UTF-8"), null))

    suspend fun createOrder(planId: String): Order =
        Order(call("POST", "/api/order/create", body().put("plan_id", planId)).getString("order_no"))

    /** 服务器拒绝（如未收到支付）抛出 ApiException；成功的应答解析为状态。 */
    suspend fun confirmPaid(orderNo: String): Result<LicenseStatus> {
        val j = call("POST", "/api/order/confirm", body().put("order_no", orderNo))
        return runCatching { keep(j) }
    }

    suspend fun startAd(): AdTicket = AdTicket(call("POST", "/api/ad/start", body()).getString("nonce"))

    /** 结算看完的广告：服务器发放奖励时返回新状态，只计数不发放时返回 null。 */
    suspend fun settleAd(nonce: String): LicenseStatus? {
        val j = call("POST", "/api/ad/settle", body().put("nonce", nonce))
        return if (j.has("active")) keep(j) else null
    }

    private fun body() = JSONObject().put("device", deviceId)

    /** 保存服务器给出的状态（供断网时 cachedActive 使用）。 */
    private fun keep(j: JSONObject): LicenseStatus {
        val s = LicenseStatus.parse(j)
        prefs.edit()
            .putBoolean(KEY_ACTIVE, s.active)
            .putBoolean(KEY_LIFETIME, s.lifetime)
            .putLong(KEY_VIP_UNTIL, s.vipUntil)
            .putLong(KEY_OFFSET, if (s.serverTime > 0) s.serverTime - System.currentTimeMillis() else 0L)
            .apply()
        return s
    }

    private suspend fun call(method: String, path: String, payload: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.setRequestProperty("Accept", "application/json")
                if (payload != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                val j = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrNull()
                if (code !in 200..299) {
                    throw ApiException(j?.optInt("code", code) ?: code,
                        j?.optString("message")?.takeIf { it.isNotEmpty() } ?: "服务器错误（$code）")
                }
                j ?: throw ApiException(code, "服务器应答无法解析")
            } finally {
                conn.disconnect()
            }
        }

    companion object {
        /** 指向授权服务器的设置（系统属性，值为基础 URL）。 */
        const val URL_PROPERTY = "pelrerio.license.url"
        private const val TIMEOUT_MS = 4000
        private const val KEY_DEVICE = "device_id"
        private const val KEY_ACTIVE = "active"
        private const val KEY_LIFETIME = "lifetime"
        private const val KEY_VIP_UNTIL = "vip_until"
        private const val KEY_OFFSET = "server_offset_ms"
    }
}
