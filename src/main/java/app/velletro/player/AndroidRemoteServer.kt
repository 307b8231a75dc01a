/*
 * Runs a small HTTP server on port 8976 while the app is in the foreground. It serves bundled
 * assets directly and forwards /api/v1/ requests to the app as JSON events. Commands enter through
 * handle and carry a 32-digit hex generation, and the app answers with "remote:response" commands
 * that are matched by request id to a waiting Pending. resume and suspend open and close the
 * Session as foreground state changes, and wanted remembers which generation to reopen. Each
 * Session owns its listener, client sockets, worker pool and watchdog scheduler, and its close
 * tears all of them down exactly once.
 */
package app.velletro.player

import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.text.Charsets
import org.json.JSONObject

internal class AndroidRemoteServer(
    private val assets: AssetManager,
    private val emit: (JSONObject) -> Unit
) {
    /**
     * publish posts through this handler, so Session events reach emit on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Shared by all sessions; incrementAndGet makes the first id 1.
     */
    private val nextRequest = AtomicLong()
    /**
     * Volatile because listener and worker threads replace or read it alongside handle and
     * main-looper tasks.
     */
    @Volatile private var session: Session? = null
    /**
     * The generation from the last accepted start; suspend keeps it so that resume can reopen the
     * session.
     */
    private var wanted: String? = null
    private var foreground = false

    fun handle(command: JSONObject) {
        // Commands without exactly 32 lowercase hex digits are ignored.
        val generation = command.optString("generation").takeIf { it.matches(Regex("[0-9a-f]{32}")) } ?: return
        when (command.optString("action")) {
            "remote:start" -> {
                // Any other port is ignored, and repeating a start with the current generation
                // does not restart a running session.
                if (command.optInt("port") != 8976 || wanted == generation) return
                stop()
                wanted = generation
                // In the background, opening is deferred to resume and only "paused" is reported.
                if (foreground) open(generation) else event(generation, "paused")
            }
            "remote:stop" -> {
                // "stopped" is emitted even for a generation that is not current, and in that case
                // the running session is left alone.
                if (wanted == generation) stop()
                event(generation, "stopped")
            }
            "remote:response" -> {
                val current = session
                if (current == null || current.generation != generation) return
                // Responses for unknown or already finished ids are dropped.
                val waiting = current.pending[command.optLong("id")] ?: return
                val body = command.optString("body").toByteArray(Charsets.UTF_8)
                // The limit applies to the UTF-8 encoding: anything over 2,097,152 bytes becomes
                // an empty 503.
                if (body.size > 2 * 1024 * 1024) {
                    waiting.complete(Response(503, "text/plain", ByteArray(0)))
                    return
                }
                waiting.complete(Response(command.optInt("status"), command.optString("contentType"), body))
            }
        }
    }

    fun resume() {
        foreground = true
        val generation = wanted ?: return
        if (session == null) open(generation)
    }

    /**
     * Closes the session but keeps wanted, so the next resume reopens the same generation.
     */
    fun suspend() {
        foreground = false
        val current = session
        session = null
        current?.close()
        wanted?.let { event(it, "paused") }
    }

    /**
     * Clears wanted so that resume will not reopen; no event is emitted here.
     */
    fun stop() {
        wanted = null
        val current = session
        session = null
        current?.close()
    }

    private fun open(generation: String) {
        val current = Session(generation)
        // Assigned before the thread starts so that publish's identity check accepts this
        // session's first events.
        session = current
        Thread(current::listen, "VelleTro-management").apply {
            isDaemon = true
            start()
        }
    }

    private fun event(
        generation: String,
        value: String,
        data: JSONObject = JSONObject()
    ) {
        // put mutates and returns data, so a caller-supplied object gains these keys.
        emit(data.put("type", "remote")
            .put("generation", generation).put("event", value))
    }

    private inner class Session(val generation: String) {
        /**
         * close uses compareAndSet on this flag so teardown runs only once.
         */
        private val closed = AtomicBoolean(false)
        /**
         * Keeps close from slipping between the closed check and the listener assignment, which
         * would leave a bound socket unclosed.
         */
        private val socketLock = Any()
        @Volatile private var listener: ServerSocket? = null
        private val clients: MutableSet<Socket> = Collections.newSetFromMap(
            ConcurrentHashMap<Socket, Boolean>()
        )
        /**
         * Four threads plus a queue of four allow eight connections in flight; AbortPolicy rejects
         * the ninth, and listen then closes it.
         */
        private val executor = ThreadPoolExecutor(
            4, 4, 30L, TimeUnit.SECONDS, ArrayBlockingQueue(4),
            { runnable -> Thread(runnable, "VelleTro-management-client").apply { isDaemon = true } },
            ThreadPoolExecutor.AbortPolicy()
        ).apply { allowCoreThreadTimeOut(true) }
        /**
         * A single thread runs the 45-second watchdogs; removeOnCancelPolicy drops cancelled ones
         * from its queue.
         */
        private val deadlines = ScheduledThreadPoolExecutor(1) { runnable ->
            Thread(runnable, "VelleTro-management-deadline").apply { isDaemon = true }
        }.apply { removeOnCancelPolicy = true }
        val pending = ConcurrentHashMap<Long, Pending>()

        fun listen() {
            try {
                // This address is only announced: interfaces that are up and not loopback are
                // tried wlan/eth first, taking the first IPv4 that privateAddress accepts. The
                // bind below covers all interfaces.
                val address = Collections.list(NetworkInterface.getNetworkInterfaces())
                    .filter { it.isUp && !it.isLoopback }
                    .sortedBy { if (it.name.startsWith("wlan") || it.name.startsWith("eth")) 0 else 1 }
                    .flatMap { Collections.list(it.inetAddresses) }
                    .filterIsInstance<Inet4Address>()
                    .mapNotNull { it.hostAddress }
                    .firstOrNull(ManagementHttp::privateAddress) ?: throw IllegalStateException("no private TV address")
                val server = synchronized(socketLock) {
                    if (closed.get()) return
                    ServerSocket().also {
                        listener = it
                        it.reuseAddress = true
                        // Backlog of 8 pending connections.
                        it.bind(InetSocketAddress(InetAddress.getByName("0.0.0.0"), 8976), 8)
                    }
                }
                publish("listening", JSONObject().put("address", address)
                    .put("port", 8976))
                while (!closed.get()) {
                    // Blocks until a connection arrives; close shuts the listener, so accept
                    // throws and the loop exits through the catch.
                    val socket = server.accept()
                    val peer = socket.inetAddress
                    // Only loopback or private IPv4 peers are served; all others are closed at
                    // once.
                    if (peer !is Inet4Address ||
                        !(peer.isLoopbackAddress || ManagementHttp.privateAddress(peer.hostAddress.orEmpty()))) {
                        socket.close()
                        continue
                    }
                    clients.add(socket)
                    // Checked after adding, because a close that ran just before the add would
                    // have missed this socket in its sweep.
                    if (closed.get()) {
                        clients.remove(socket)
                        socket.close()
                        continue
                    }
                    try {
                        // Closes the connection if it is still open after 45 seconds.
                        val watchdog = deadlines.schedule({
                            try { socket.close() } catch (_: Exception) {}
                        }, 45, TimeUnit.SECONDS)
                        try {
                            executor.execute {
                                try {
                                    serve(socket)
                                } finally {
                                    watchdog.cancel(false)
                                }
                            }
                        } catch (error: RejectedExecutionException) {
                            // Cancels the watchdog before rethrowing, so the outer handler can
                            // drop and close the socket.
                            watchdog.cancel(false)
                            throw error
                        }
                    } catch (_: RejectedExecutionException) {
                        clients.remove(socket)
                        socket.close()
                    }
                }
            } catch (_: Exception) {
                // A failure caused by close itself is not reported.
                if (!closed.get()) publish("error", JSONObject()
                    .put("reason", "The local management server could not start. Check the network and port 8976."))
            } finally {
                close()
            }
        }

        private fun serve(socket: Socket) {
            try {
                serveRequest(socket)
            } catch (error: Exception) {
                // Example: a read that exceeds the 3-second soTimeout becomes 408, and an
                // unexpected error becomes 503.
                val status = when (error) {
                    is ManagementHttpError -> error.status
                    is SocketTimeoutException -> 408
                    else -> 503
                }
                try {
                    ManagementHttp.write(socket.getOutputStream(), status, "text/plain",
                        "The request is unavailable.".toByteArray(Charsets.UTF_8))
                } catch (_: Exception) {}
            } finally {
                clients.remove(socket)
                try { socket.close() } catch (_: Exception) {}
            }
        }

        private fun serveRequest(socket: Socket) {
            // Bounds each blocking read, separately from the 45-second watchdog that caps the
            // whole connection.
            socket.soTimeout = 3000
            val request = ManagementHttp.read(socket.getInputStream().buffered())
            val asset = ManagementHttp.assetPath(request.path)
            // Asset paths are served only for GET; other methods fall through to the /api/v1/
            // check.
            if (asset != null && request.method == "GET") {
                val body = try { assets.open(asset).use { it.readBytes() } }
                    catch (_: Exception) { throw ManagementHttpError(404) }
                ManagementHttp.write(socket.getOutputStream(), 200,
                    MIMES[asset.substringAfterLast('.')]
                        ?: "application/octet-stream", body)
                return
            }
            if (!request.path.startsWith("/api/v1/")) throw ManagementHttpError(404)
            val id = nextRequest.incrementAndGet()
            val future = Pending()
            // Registered before publishing so that a fast response finds its waiter.
            pending[id] = future
            try {
                publish("request", JSONObject().put("id", id).put("method", request.method)
                    .put("path", request.path).put("headers", JSONObject(request.headers))
                    .put("body", request.body))
                // Null means 30 seconds passed with no response; the client gets 504 and the whole
                // session is closed.
                val response = future.await() ?: run {
                    try {
                        ManagementHttp.write(socket.getOutputStream(), 504, "text/plain",
                            "The app did not respond to the management request.".toByteArray(Charsets.UTF_8))
                    } finally {
                        publish("error", JSONObject().put("reason", "The app did not respond. Reopen Remote access."))
                        close()
                    }
                    return
                }
                ManagementHttp.write(socket.getOutputStream(), response.status,
                    response.contentType, response.body)
            } finally {
                // Removed on every path, so late responses for this id are ignored.
                pending.remove(id)
            }
        }

        fun close() {
            if (!closed.compareAndSet(false, true)) return
            synchronized(socketLock) { try { listener?.close() } catch (_: Exception) {} }
            // Waiting requests are released at once with an empty 503 rather than running out
            // their timeout.
            pending.values.forEach { it.complete(Response(503, "text/plain", ByteArray(0))) }
            clients.forEach { try { it.close() } catch (_: Exception) {} }
            executor.shutdownNow()
            deadlines.shutdownNow()
        }

        private fun publish(value: String, data: JSONObject = JSONObject()) {
            // Events from a replaced session are dropped, and once closed only "error" still gets
            // through.
            main.post { if (session === this && (value == "error" || !closed.get())) event(generation, value, data) }
        }
    }

    private class Pending {
        private val ready = CountDownLatch(1)
        @Volatile private var response: Response? = null
        @Synchronized fun complete(value: Response) {
            // The first completion wins, whether it is a response or close's 503.
            if (response != null) return
            response = value
            ready.countDown()
        }
        fun await(): Response? =
            if (ready.await(30, TimeUnit.SECONDS)) response else null
    }

    private data class Response(
        val status: Int,
        val contentType: String,
        val body: ByteArray
    )

    private companion object {

        private val MIMES = mapOf("html" to "text/html; charset=utf-8", "css" to "text/css; charset=utf-8",
            "js" to "text/javascript; charset=utf-8", "svg" to "image/svg+xml", "png" to "image/png",
            "woff2" to "font/woff2")
    }
}
