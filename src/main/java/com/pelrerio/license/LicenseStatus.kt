/*
 * Turns the server's license JSON into a LicenseStatus snapshot through parse, which reads plans
 * strictly but gives most top-level fields fallbacks.
 */
package com.pelrerio.license

import org.json.JSONObject

data class LicenseStatus(
    val active: Boolean,
    val lifetime: Boolean,
    val vipUntil: Long,
    val serverTime: Long,
    val adsToday: Int,
    val adsPerDay: Int,
    val adMinSeconds: Int,
    val payMode: String,
    val plans: List<Plan>
) {
    companion object {
        fun parse(j: JSONObject): LicenseStatus {
            val arr = j.optJSONArray("plans")
            // A missing plans array gives an empty list; each plan element must carry id, name and
            // price_fen, or getString/getInt throws JSONException.
            val plans = (0 until (arr?.length() ?: 0)).map { i ->
                val p = arr!!.getJSONObject(i)
                // isNull is true for both a JSON null and an absent key, so either one leaves days
                // null.
                Plan(
                    id = p.getString("id"),
                    name = p.getString("name"),
                    priceFen = p.getInt("price_fen"),
                    days = if (p.isNull("days")) null else p.getInt("days")
                )
            }
            // Absent keys fall back to false or 0, except ads_per_day (3), ad_min_seconds (15) and
            // pay_mode ("mock").
            return LicenseStatus(
                active = j.optBoolean("active"),
                lifetime = j.optBoolean("lifetime"),
                vipUntil = j.optLong("vip_until"),
                serverTime = j.optLong("server_time"),
                adsToday = j.optInt("ads_today"),
                adsPerDay = j.optInt("ads_per_day", 3),
                adMinSeconds = j.optInt("ad_min_seconds", 15),
                payMode = j.optString("pay_mode", "mock"),
                plans = plans
            )
        }
    }
}
