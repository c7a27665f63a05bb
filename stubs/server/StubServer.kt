/*
 * Stand-in for the app's server (https://service.example, https://api.service.example), which can't be had.
 * A small working replacement on 127.0.0.1 with in-memory state: the endpoints under /common_service/api/v1/
 * that util/APIService*.kt, AuthManager and StorageManager call. Errors are non-200 replies with
 * {"message", "errcode"}. Two outside services are not rebuilt: mail (a sent code is logged as
 * "send-code <email> <code>" instead) and WeChat (sign-in: a code stands for one WeChat account and is used
 * once; billing: orders are created with stand-in prepay fields and never come back paid, so nobody is VIP).
 * The app reaches it through the System property remote_camera.api_base. Run alone: main(port, default 8080).
 */
package stubserver

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class StubServer(port: Int = 0) {
    data class Product(val id: String, val type: Int, val amount: Double)
    data class Release(val version: String, val commentZh: String, val commentEn: String, val createdAt: String)
    data class Device(val deviceId: String, val name: String, val os: String, val createdAt: String)
    class Order(val orderNo: String, val userId: String, val product: Product, val payChannel: String, val createdAt: Instant) {
        /** Set only by the billing service, which is absent here: orders stay unpaid. */
        var paidAt: Instant? = null
    }
    private class ApiError(val status: Int, val errcode: Int, message: String) : Exception(message)

    // ---- state ----
    var clock: Clock = Clock.systemUTC()
    val appId = 1
    val products = mutableListOf(
        Product("vip_weekly", 1, 6.0), Product("vip_monthly", 4, 18.0),
        Product("vip_yearly", 2, 68.0), Product("vip_lifetime", 3, 128.0),
    )
    val releases = mutableListOf(Release("1.0.0", "首个版本", "First release", "2025-01-01 00:00:00"))
    val config = mutableMapOf<String, Any>("allow_get_android_id" to true, "allow_redirect_android_to_ios" to false)
    val users = mutableSetOf<String>()
    private val emailUsers = mutableMapOf<String, String>()
    private val weChatUsers = mutableMapOf<String, String>()
    private val usedWeChatCodes = mutableSetOf<String>()
    private val codes = mutableMapOf<String, Pair<String, Instant>>()
    val devices = mutableMapOf<String, MutableMap<String, Device>>()
    val orders = mutableMapOf<String, Order>()
    val storage = mutableMapOf<String, MutableMap<String, Any>>()
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val signKey = ByteArray(32).also { random.nextBytes(it) }
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/common_service/api/v1/") { ex -> synchronized(this) { handle(ex) } }
    }

    fun start() = apply { server.start() }

    fun lastCodeFor(email: String): String? = synchronized(log) { log.lastOrNull { it.startsWith("send-code $email ") } }?.substringAfterLast(' ')

    private fun record(line: String) {
        log += line
        println("[stub-server] $line")
    }

    private fun handle(ex: HttpExchange) {
        val (status, reply) = try {
            val q = parseQuery(ex.requestURI.rawQuery)
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val b = if (body.isBlank()) emptyMap<String, Any?>() else (gson.fromJson(body, Map::class.java) as Map<*, *>).mapKeys { it.key.toString() }
            200 to route(ex.requestMethod, ex.requestURI.path.removePrefix("/common_service/api/v1/"), q, b)
        } catch (e: ApiError) {
            e.status to mapOf("message" to e.message, "errcode" to e.errcode)
        } catch (e: Exception) {
            400 to mapOf("message" to "请求无效: ${e.message}", "errcode" to 40000)
        }
        val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun Map<String, *>.need(key: String): String =
        (this[key] as? String)?.takeIf { it.isNotBlank() } ?: throw ApiError(400, 40001, "缺少参数 $key")

    private fun knownUser(userId: String) = userId.also { if (it !in users) throw ApiError(404, 40401, "用户不存在") }

    private fun now(): Instant = clock.instant()
    private fun nowText() = fmt.format(now().atZone(ZoneOffset.UTC))
    private fun newId(prefix: String) = prefix + (1..12).joinToString("") { "%x".format(random.nextInt(16)) }

    private fun route(method: String, path: String, q: Map<String, String>, b: Map<String, Any?>): Any = when ("$method $path") {
        "GET products/list" -> mapOf("products" to products.map { mapOf("product_id" to it.id, "product_type" to it.type, "amount" to it.amount) })
        "POST orders/create" -> createOrder(knownUser(b.need("user_id")), b.need("product_id"), b.need("pay_channel"))
        "GET orders/status" -> orderJson(orders[q.need("order_no")] ?: throw ApiError(404, 40403, "订单不存在"))
        "GET membership/status" -> membership(knownUser(q.need("user_id")))
        "GET app/latest-version" -> latestVersion(q["lang"] ?: "en", q["current_version"])
        "POST auth/send-code" -> {
            val email = q.need("email").trim().lowercase()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw ApiError(400, 40002, "邮箱格式不正确")
            val code = (100000 + random.nextInt(900000)).toString()
            codes[email] = code to now().plusSeconds(600)
            record("send-code $email $code")
            mapOf("message" to "验证码已发送")
        }
        "POST auth/verify-email" -> {
            val email = q.need("email").trim().lowercase()
            val code = codes[email]?.takeIf { now().isBefore(it.second) }?.first ?: throw ApiError(400, 40101, "验证码已过期，请重新获取")
            if (q.need("code") != code) throw ApiError(400, 40102, "验证码错误")
            codes.remove(email)
            mapOf("user_id" to emailUsers.getOrPut(email) { newId("u").also { users += it } })
        }
        "POST auth/wechat-login" -> {
            val code = q.need("code")
            if (!usedWeChatCodes.add(code)) throw ApiError(400, 40103, "微信授权码已使用")
            // WeChat's code-to-openid exchange is a sign-in service that is not rebuilt: the code stands for the account.
            mapOf("user_id" to weChatUsers.getOrPut("wx:$code") { newId("u").also { users += it } })
        }
        "POST devices/register" -> {
            val user = knownUser(b.need("user_id"))
            val d = Device(b.need("device_id"), b["device_name"] as? String ?: "", b["os"] as? String ?: "", nowText())
            devices.getOrPut(user) { linkedMapOf() }[d.deviceId] = d
            mapOf("message" to "ok")
        }
        "GET devices/list" -> mapOf("devices" to devices[knownUser(q.need("user_id"))].orEmpty().values.map {
            mapOf("device_id" to it.deviceId, "device_name" to it.name, "os" to it.os, "created_at" to it.createdAt)
        })
        "POST devices/logout" -> {
            devices[b.need("user_id")]?.remove(b.need("device_id")) ?: throw ApiError(404, 40404, "设备未登录")
            mapOf("message" to "ok")
        }
        "GET utils/worldtime" -> {
            val zone = try { ZoneId.of(q.need("timezone")) } catch (e: java.time.DateTimeException) { throw ApiError(400, 40003, "无效的时区") }
            mapOf("timezone" to zone.id, "local_time" to fmt.format(now().atZone(zone)), "utc_time" to nowText())
        }
        "GET config/get" -> {
            val key = q.need("key")
            mapOf("key" to key, "value" to (config[key] ?: throw ApiError(404, 40405, "配置不存在")))
        }
        "GET storage/get" -> mapOf("values" to storage[q.need("device_id")].orEmpty())
        "POST storage/set" -> {
            val value = b["value"]
            if (value !is Boolean && value !is Number) throw ApiError(400, 40004, "value 只能是布尔值或数字")
            storage.getOrPut(b.need("device_id")) { mutableMapOf() }[b.need("key")] = value
            mapOf("message" to "ok")
        }
        else -> throw ApiError(404, 40400, "接口不存在: $method /common_service/api/v1/$path")
    }

    private fun createOrder(userId: String, productId: String, payChannel: String): Any {
        val product = products.firstOrNull { it.id == productId } ?: throw ApiError(404, 40402, "商品不存在")
        if (payChannel != "wechat") throw ApiError(400, 40005, "不支持的支付方式")
        val order = Order(newId("o"), userId, product, payChannel, now())
        orders[order.orderNo] = order
        // WeChat Pay's prepay step is billing that is not rebuilt: stand-in prepay fields, signed with this server's key.
        val wx = sortedMapOf(
            "appid" to "YOUR_WECHAT_APP_ID", "partnerid" to "YOUR_MCH_ID", "prepayid" to newId("wx"),
            "package" to "Sign=WXPay", "noncestr" to newId(""), "timestamp" to now().epochSecond.toString(),
        )
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signKey, "HmacSHA256")) }
        val sign = mac.doFinal(wx.entries.joinToString("&") { "${it.key}=${it.value}" }.toByteArray()).joinToString("") { "%02X".format(it) }
        return orderJson(order) + wx.mapKeys { "wx_${it.key}" } + ("wx_sign" to sign)
    }

    private fun orderJson(o: Order) = mapOf(
        "order_no" to o.orderNo, "user_id" to o.userId, "product_id" to o.product.id, "amount" to o.product.amount,
        "pay_channel" to o.payChannel, "pay_status" to if (o.paidAt != null) 1 else 0,
        "created_at" to fmt.format(o.createdAt.atZone(ZoneOffset.UTC)),
    )

    /** VIP only through paid orders: each paid period extends from the later of its payment and the previous expiry. */
    private fun membership(userId: String): Any {
        var expiry: ZonedDateTime? = null
        var lifetime = false
        orders.values.filter { it.userId == userId && it.paidAt != null }.sortedBy { it.paidAt }.forEach { o ->
            val paid = o.paidAt!!.atZone(ZoneOffset.UTC)
            val from = if (expiry != null && expiry!!.isAfter(paid)) expiry!! else paid
            when (o.product.type) {
                1 -> expiry = from.plusWeeks(1)
                4 -> expiry = from.plusMonths(1)
                2 -> expiry = from.plusYears(1)
                3 -> lifetime = true
            }
        }
        val vip = lifetime || expiry?.toInstant()?.isAfter(now()) == true
        return mapOf("user_id" to userId, "is_vip" to vip, "expire_at" to if (vip && !lifetime) fmt.format(expiry!!) else null)
    }

    private fun compare(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) (x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }).let { if (it != 0) return it }
        return 0
    }

    /** The newest release, with the history of releases newer than current_version (all when it is absent), newest first. */
    private fun latestVersion(lang: String, current: String?): Any {
        val sorted = releases.sortedWith { a, b -> compare(b.version, a.version) }
        val latest = sorted.firstOrNull() ?: throw ApiError(404, 40406, "暂无版本信息")
        fun json(r: Release) = mapOf(
            "version" to r.version, "comment" to if (lang.startsWith("zh")) r.commentZh else r.commentEn,
            "comment_zh" to r.commentZh, "comment_en" to r.commentEn, "created_at" to r.createdAt,
        )
        val history = sorted.filter { current == null || compare(it.version, current) > 0 }.map(::json)
        return json(latest) - "version" - "created_at" + mapOf(
            "app_id" to appId, "latest_version" to latest.version, "updated_at" to latest.createdAt, "version_history" to history,
        )
    }

    companion object {
        private var instance: StubServer? = null

        /** One in-process server per JVM (class loader); points APIService at it. */
        @Synchronized
        fun shared(): StubServer = (instance ?: StubServer().start().also { instance = it }).also {
            System.setProperty("remote_camera.api_base", it.baseUrl)
        }
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stub server running at ${server.baseUrl}  (app setting: -Dremote_camera.api_base=${server.baseUrl})")
}
