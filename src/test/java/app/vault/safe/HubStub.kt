/*
 * Runs the hub as a child JVM for the sync tests, while a daemon thread reads its output for the
 * ready line and for login codes. Tests use url, take codes in printed order through code(), and
 * must close it to stop the process.
 */
package app.vault.safe

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread

/** Starts stubs/hub/Hub.java on a free loopback port and catches the login codes that it prints. */
class HubStub(vararg invites: String) : AutoCloseable {
    /**
     * The probe socket closes right after giving its port, leaving the port free for the child to
     * bind.
     */
    private val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val codes = LinkedBlockingQueue<String>()
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
        "stubs/hub/Hub.java", "$port", *invites).redirectErrorStream(true).start()

    init {
        val ready = CountDownLatch(1)
        thread(isDaemon = true) {
            process.inputStream.bufferedReader().forEachLine { line ->
                if ("listening" in line) ready.countDown()
                Regex("code for .*: (\\d{6})").find(line)?.let { codes.put(it.groupValues[1]) }
            }
        }
        // Throws IllegalStateException when no "listening" line appears within 60 s.
        check(ready.await(60, SECONDS)) { "hub did not start" }
    }

    fun code(): String = codes.poll(30, SECONDS) ?: error("no code printed")

    override fun close() { process.destroy() }
}
