/*
 * Lets any thread queue a log map; a daemon thread started when the class loads takes each map and
 * logs it as one JSON line through this class's SLF4J logger, off the caller's thread.
 */
package io.github.sydedex.zero.log.core.context;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 日志队列, 由守护线程写成 JSON 行 */
public final class ZeroLogContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZeroLogContext.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final BlockingQueue<Map<String, Object>> QUEUE = new LinkedBlockingQueue<>();

    static {
        Thread writer = new Thread(() -> {
            while (true) {
                try {
                    LOGGER.info(MAPPER.writeValueAsString(QUEUE.take()));
                } catch (Exception e) {
                    // A failed write is only warned about, so the loop keeps serving the queue.
                    LOGGER.warn("zero log write failed", e);
                }
            }
        }, "zero-log-writer");
        // Daemon, so the endless loop never keeps the JVM alive.
        writer.setDaemon(true);
        writer.start();
    }

    public static void offerJsonLog(Map<String, Object> log) {
        // The queue has no set capacity, so offer returns at once.
        QUEUE.offer(log);
    }
}
