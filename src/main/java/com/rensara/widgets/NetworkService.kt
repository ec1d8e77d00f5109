/*
 * Fetches the portfolio list, single portfolios, stats and calendar data over HTTP through one
 * shared OkHttp client. Each public fetch builds its URL from a string-resource base plus an
 * endpoint with placeholders filled in. It then runs the URL through executeRequest and parses the
 * body as JSON inside mapCatching, so parse errors also come back as failures. executeRequest
 * attaches the stored bearer token and maps HTTP status codes to failure messages. The calls block
 * the calling thread, so they must run off Android's main thread.
 */
package com.rensara.widgets

import android.content.Context
import com.rensara.R
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object NetworkService {
    
    /**
     * Built once and shared by every request: 5 s to connect, and 10 s each for reads and writes.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()
    
    private fun getBaseUrl(context: Context): String {
        return context.getString(R.string.API_BASE_URL)
    }
    
    /**
     * Reads the token from the private "shared" preferences file and returns null when it was
     * never stored.
     */
    private fun getToken(context: Context): String? {
        val prefs = context.getSharedPreferences("shared", Context.MODE_PRIVATE)
        return prefs.getString("mw_access_token", null)
    }
    
    /**
     * Replaces each {key} in the endpoint with its value, then prefixes the base URL; for example,
     * "/portfolios/{portfolioId}" with portfolioId to 42 becomes base + "/portfolios/42". A
     * placeholder with no matching key stays as written.
     */
    private fun buildUrl(baseUrl: String, endpoint: String, params: Map<String, String> = emptyMap()): String {
        var url = endpoint
        params.forEach { (key, value) ->
            url = url.replace("{$key}", value)
        }
        return baseUrl + url
    }
    
    fun fetchPortfolios(context: Context): Result<JSONArray> {
        val url = buildUrl(getBaseUrl(context), "/extapi/api/mobile-widgets/portfolios")
        return executeRequest(context, url).mapCatching { JSONArray(it) }
    }
    
    fun fetchPortfolioById(context: Context, id: String): Result<JSONObject> {
        val url = buildUrl(getBaseUrl(context), "/extapi/api/mobile-widgets/portfolios/{portfolioId}",
            mapOf("portfolioId" to id))
        return executeRequest(context, url).mapCatching { JSONObject(it) }
    }
    
    /**
     * Always asks for a one-month period, and only the portfolio id and currency vary.
     */
    fun fetchPortfolioStats(context: Context, id: String, currency: String): Result<JSONObject> {
        val url = buildUrl(getBaseUrl(context),
            "/extapi/api/mobile-widgets/stats/overview?portfolioId={portfolioId}&currency={currency}&period=1m",
            mapOf("portfolioId" to id, "currency" to currency))
        return executeRequest(context, url).mapCatching { JSONObject(it) }
    }
    
    fun fetchCalendarInfo(context: Context, id: String, currency: String): Result<JSONObject> {
        val url = buildUrl(getBaseUrl(context),
            "/extapi/api/mobile-widgets/divs/calendar?portfolioId={portfolioId}&currency={currency}&limit=10",
            mapOf("portfolioId" to id, "currency" to currency))
        return executeRequest(context, url).mapCatching { JSONObject(it) }
    }
    
    private fun executeRequest(context: Context, url: String): Result<String> {
        // A missing token returns a failure here, before any request is built or sent.
        val token = getToken(context) ?: return Result.failure(Exception("No token"))
        val instance = context.getString(R.string.API_INSTANCE)
        val locale = context.getString(R.string.DEFAULT_LOCALE)
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .header("Accept-Language", locale)
            .header("X-Instance", instance)
            .build()
        
        return try {
            // use closes the response, and with it the body stream, once the when branch has
            // produced a result.
            client.newCall(request).execute().use { response ->
                when {
                    // An absent body becomes an empty string, and the callers' JSON parsing then
                    // turns it into a failure.
                    response.isSuccessful -> Result.success(response.body?.string() ?: "")
                    response.code == 401 -> Result.failure(Exception("Token expired"))
                    response.code == 404 -> Result.failure(Exception("Not found"))
                    else -> Result.failure(Exception("Server error"))
                }
            }
        } catch (e: IOException) {
            // Only I/O errors such as timeouts or unreachable hosts end up here, and the original
            // cause is replaced by a fixed message.
            Result.failure(Exception("Network error"))
        }
    }
}
