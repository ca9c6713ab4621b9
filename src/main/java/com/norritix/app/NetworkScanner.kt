/*
 * Scans the phone's Wi-Fi subnet for a device that answers HTTP GET /info with a matching
 * deviceId. findBulbByDeviceId gets the first three octets from DHCP info and starts 254
 * concurrent probes. It awaits them in address order and reports progress, the first match or
 * not-found on the main thread. Each probe uses the shared 500 ms client and pulls deviceId out
 * with a regex.
 */
package com.norritix.app

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class NetworkScanner(private val context: Context) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(500, TimeUnit.MILLISECONDS)
        .readTimeout(500, TimeUnit.MILLISECONDS)
        .build()

    // Scan WiFi for bulb with matching deviceId
    // If targetDeviceId is empty, reports the first bulb found
    // Reports (ip, deviceId) through onFound
    suspend fun findBulbByDeviceId(
        targetDeviceId: String,
        onProgress: (Int) -> Unit,
        onFound: (ip: String, foundDeviceId: String) -> Unit,
        onNotFound: () -> Unit
    ) = withContext(Dispatchers.IO) {
        val baseIP = getBaseIP()
        // An empty base means the WifiManager lookup threw, so not-found is reported without
        // probing.
        if (baseIP.isEmpty()) { withContext(Dispatchers.Main) { onNotFound() }; return@withContext }

        // Hosts 1 to 254 leave out the .0 and .255 addresses, and all probes start at once.
        val jobs = (1..254).map { i ->
            async { checkBulbIP("$baseIP$i", targetDeviceId) }
        }

        var found = false
        var completed = 0
        for (job in jobs) {
            // After a match, the remaining jobs are cancelled without being awaited, so only the
            // lowest matching address is reported.
            if (found) { job.cancel(); continue }
            val result = job.await()
            completed++
            val progress = (completed * 100) / 254
            // Progress is an integer percent: 127 awaited probes gives 12700 / 254 = 50.
            withContext(Dispatchers.Main) { onProgress(progress) }
            if (result != null) {
                Log.d("NetworkScanner", "✅ Found: ${result.first} deviceId: ${result.second}")
                withContext(Dispatchers.Main) { onFound(result.first, result.second) }
                found = true
            }
        }
        if (!found) withContext(Dispatchers.Main) { onNotFound() }
    }

    private fun checkBulbIP(ip: String, targetDeviceId: String): Pair<String, String>? {
        return try {
            val request = Request.Builder().url("http://$ip/info").build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // A missing body is treated as empty text, which then fails the deviceId check.
                val json = response.body?.string() ?: ""
                // The target id is compared with the deviceId field, case-insensitively.
                if (json.contains("deviceId")) {
                    val foundId = extractDeviceId(json)
                    // Match specific deviceId OR match any bulb if targetDeviceId is empty
                    if (targetDeviceId.isEmpty() ||
                        (targetDeviceId.isNotEmpty() && foundId.equals(targetDeviceId, ignoreCase = true))) {
                        Pair(ip, foundId)
                    } else null
                } else null
            } else { response.close(); null }
        } catch (e: Exception) { null }
    }

    private fun extractDeviceId(json: String): String {
        return try {
            // Captures the first quoted string value of deviceId, or returns an empty string if
            // there is none.
            Regex("\"deviceId\"\\s*:\\s*\"([^\"]+)\"").find(json)?.groupValues?.get(1) ?: ""
        } catch (e: Exception) { "" }
    }

    private fun getBaseIP(): String {
        return try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The DHCP address has its first octet in the low byte, so 0x1701A8C0 becomes
            // "192.168.1.".
            val ip = wm.dhcpInfo.ipAddress
            "%d.%d.%d.".format(ip and 0xff, ip shr 8 and 0xff, ip shr 16 and 0xff)
        } catch (e: Exception) { "" }
    }
}
