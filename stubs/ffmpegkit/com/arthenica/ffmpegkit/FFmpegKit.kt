/*
 * Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which is discontinued and no longer served by any
 * registry. It holds only the members this app calls and hands the work to Debian's real `ffmpeg` and
 * `ffprobe` binaries (from the PATH, /usr/bin on Debian), each run in a child process. Options that
 * only Android builds have (-hwaccel mediacodec, h264_mediacodec) fail there like any failed run.
 */
package com.arthenica.ffmpegkit

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/** Exit code of the binary; 0 is success. */
class ReturnCode(val value: Int) {
    override fun toString() = value.toString()

    companion object {
        fun isSuccess(returnCode: ReturnCode?) = returnCode?.value == 0
    }
}

/** [time]: milliseconds of output processed so far. */
class Statistics(val time: Double)

/**
 * One run of a binary. [output] is what it printed on stdout (ffprobe's result), [allLogsAsString]
 * its stderr log.
 */
abstract class Session(binary: String, command: String, globalOptions: List<String>) {
    val sessionId = nextId.incrementAndGet()
    val arguments = listOf(binary) + globalOptions + splitCommand(command)
    @Volatile var returnCode: ReturnCode? = null
        private set
    @Volatile var failStackTrace: String? = null
        private set
    open val output: String? get() = stdout.toString()
    val allLogsAsString: String get() = logs.toString()
    private val stdout = StringBuffer()
    private val logs = StringBuffer()
    @Volatile private var process: Process? = null
    @Volatile private var cancelled = false

    init {
        running[sessionId] = this
    }

    internal fun run(logCallback: ((String) -> Unit)?, statisticsCallback: ((Statistics) -> Unit)?) {
        try {
            val p = ProcessBuilder(arguments).start().also { process = it }
            if (cancelled) p.destroy()
            val errReader = thread(isDaemon = true) {
                p.errorStream.bufferedReader().forEachLine { logs.appendLine(it); logCallback?.invoke(it) }
            }
            p.inputStream.bufferedReader().forEachLine { line ->
                // ffmpeg's -progress lines: out_time_us=<microseconds of output written>
                val us = if (line.startsWith("out_time_us=")) line.substringAfter('=').toLongOrNull() else null
                if (us != null) statisticsCallback?.invoke(Statistics(us / 1000.0)) else stdout.appendLine(line)
            }
            errReader.join()
            returnCode = ReturnCode(p.waitFor())
        } catch (e: Exception) {
            failStackTrace = e.stackTraceToString()
        } finally {
            running.remove(sessionId)
        }
    }

    internal fun cancel() {
        cancelled = true
        process?.destroy()
    }

    internal companion object {
        private val nextId = AtomicLong()
        val running = ConcurrentHashMap<Long, Session>()

        /** Splits on whitespace; "…" and '…' keep spaces inside one argument. */
        fun splitCommand(command: String): List<String> {
            val args = mutableListOf<String>()
            val current = StringBuilder()
            var quote: Char? = null
            var inArgument = false
            for (c in command) {
                when {
                    quote != null -> if (c == quote) quote = null else current.append(c)
                    c == '"' || c == '\'' -> { quote = c; inArgument = true }
                    c.isWhitespace() -> if (inArgument) { args += current.toString(); current.clear(); inArgument = false }
                    else -> { current.append(c); inArgument = true }
                }
            }
            if (inArgument) args += current.toString()
            return args
        }
    }
}

class FFmpegSession internal constructor(command: String) :
    Session("ffmpeg", command, listOf("-hide_banner", "-nostdin", "-nostats", "-progress", "pipe:1")) {
    // As in FFmpegKit, an ffmpeg session's output is its log.
    override val output: String get() = allLogsAsString
}

class FFprobeSession internal constructor(command: String) : Session("ffprobe", command, emptyList())

object FFmpegKit {
    fun execute(command: String) = FFmpegSession(command).apply { run(null, null) }

    fun executeAsync(
        command: String,
        completeCallback: (FFmpegSession) -> Unit,
        logCallback: ((String) -> Unit)?,
        statisticsCallback: ((Statistics) -> Unit)?
    ): FFmpegSession {
        val session = FFmpegSession(command)
        thread(isDaemon = true, name = "ffmpeg-${session.sessionId}") {
            session.run(logCallback, statisticsCallback)
            completeCallback(session)
        }
        return session
    }

    fun cancel(sessionId: Long) {
        Session.running[sessionId]?.cancel()
    }
}

object FFprobeKit {
    fun execute(command: String) = FFprobeSession(command).apply { run(null, null) }
}
