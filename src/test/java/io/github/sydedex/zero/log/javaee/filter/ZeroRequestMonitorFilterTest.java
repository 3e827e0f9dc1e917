/*
 * Starts an embedded Jetty server on a random local port. Three filters are mapped to every path:
 * an outer one that records the trace MDC value after the chain returns, the monitor filter, and
 * an app filter that echoes the MDC trace id, busy-waits on /slow paths and throws on /boom. A
 * list appender on the ZeroLogContext logger collects the JSON lines, and the tests poll it by uri
 * because the lines are written asynchronously.
 */
package io.github.sydedex.zero.log.javaee.filter;

import io.github.sydedex.zero.log.core.context.ZeroLogContext;
import io.github.sydedex.zero.log.core.slow.request.SlowRequestThreshold;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import static io.github.sydedex.zero.log.core.match.ZeroLogAntPathMatcher.matchPath;
import static org.junit.jupiter.api.Assertions.*;

class ZeroRequestMonitorFilterTest {

    /**
     * This is shared by all tests and filled from the writer thread; AppenderBase appends while
     * holding the appender's lock, so entry() locks the same object.
     */
    private static final ListAppender<ILoggingEvent> JSON_LOGS = new ListAppender<>();
    private static Server server;
    /**
     * It is volatile because a Jetty thread writes it and the test thread reads it.
     */
    private static volatile String mdcAfterRequest;

    @BeforeAll
    static void start() throws Exception {
        // Jetty 的 DEBUG 日志不输出
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        JSON_LOGS.start();
        ((Logger) LoggerFactory.getLogger(ZeroLogContext.class)).addAppender(JSON_LOGS);
        ServletContextHandler handler = new ServletContextHandler();
        // 外层: 监控过滤器返回后的 MDC
        handler.getServletContext().addFilter("outer", (req, res, chain) -> {
            try {
                chain.doFilter(req, res);
            } finally {
                // Reading in finally captures the value even when the chain throws, as for /boom.
                mdcAfterRequest = MDC.get("z-trace-id");
            }
        }).addMappingForUrlPatterns(null, false, "/*");
        // 如 web 应用, 经 ServletContext 注册
        handler.getServletContext().addFilter("zeroRequestMonitor", new ZeroRequestMonitorFilter(10000, () -> Arrays.asList(
                new SlowRequestThreshold("/slow/*", 50), new SlowRequestThreshold("/slow/**", 0))))
                .addMappingForUrlPatterns(null, false, "/*");
        // 应用本身
        handler.getServletContext().addFilter("app", (req, res, chain) -> {
            ((HttpServletResponse) res).setHeader("mdc", MDC.get("z-trace-id"));
            String uri = ((HttpServletRequest) req).getRequestURI();
            for (long end = System.nanoTime() + (uri.startsWith("/slow") ? 60_000_000 : 0); System.nanoTime() < end; ) {
                Thread.yield();
            }
            if (uri.equals("/boom")) {
                throw new ServletException("boom");
            }
        }).addMappingForUrlPatterns(null, true, "/*");
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(handler);
        server.start();
    }

    /**
     * Headers come as name/value pairs.
     */
    private static HttpURLConnection call(String method, String path, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) server.getURI().resolve(path).toURL().openConnection();
        connection.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // This sends the request and reads the status; an error status such as 500 does not throw
        // here.
        connection.getResponseCode();
        return connection;
    }

    /** 该 uri 的 JSON 行, 没有时为 null */
    private static Map<?, ?> entry(String uri, int waitMillis) throws Exception {
        // It polls every 20 ms until waitMillis is passed, so 0 gives exactly one scan and 5000
        // gives up to 251.
        for (int waited = 0; waited <= waitMillis; waited += 20, Thread.sleep(20)) {
            synchronized (JSON_LOGS) {
                for (ILoggingEvent event : JSON_LOGS.list) {
                    Map<?, ?> entry = new ObjectMapper().readValue(event.getMessage(), Map.class);
                    if (uri.equals(entry.get("uri"))) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    @Test
    void traceIdIsReusedOrGeneratedAndRemoved() throws Exception {
        HttpURLConnection given = call("GET", "/given", "z-trace-id", "abc123");
        assertEquals("abc123", given.getHeaderField("z-trace-id"));
        assertEquals("abc123", given.getHeaderField("mdc"));
        // The 32 lowercase hex characters are the form UUidUtil.getSimple produces.
        assertTrue(call("GET", "/generated").getHeaderField("mdc").matches("[0-9a-f]{32}"));
        assertEquals(500, call("GET", "/boom", "z-trace-id", "boom").getResponseCode());
        // Null here shows the MDC key was cleared even though /boom threw.
        assertNull(mdcAfterRequest);
        // 抛异常的请求也记录
        assertEquals("boom", entry("/boom", 5000).get("z-trace-id"));
    }

    @Test
    void entryIsLoggedAsJsonWithClientIpFromHeaders() throws Exception {
        String traceId = call("GET", "/json", "User-Agent", "agent",
                "X-Forwarded-For", "unknown", "X-Real-IP", "203.0.113.7,198.51.100.1").getHeaderField("z-trace-id");
        Map<?, ?> entry = entry("/json", 5000);
        // These two values vary between runs, so only their JSON number types are checked before
        // they are removed.
        assertTrue(entry.remove("timestamp") instanceof Long && entry.remove("duration") instanceof Integer);
        // The TreeMap sorts the keys. The expected clientIp skips "unknown" and takes the first
        // X-Real-IP address, and /json matches no pattern, so the default 10000 applies.
        assertEquals("{clientIp=203.0.113.7, method=GET, requestMonitor=true, slow=false, status=200, timeThreshold=10000, uri=/json, "
                + "userAgent=agent, z-trace-id=" + traceId + "}", new TreeMap<>(entry).toString());
    }

    @Test
    void firstMatchingPatternDecidesSlowAndZeroDisables() throws Exception {
        call("GET", "/slow/a");
        call("GET", "/slow/a/b");
        assertEquals(true, entry("/slow/a", 5000).get("slow"));
        assertEquals(0, entry("/slow/a/b", 5000).get("timeThreshold"));
        // A zero threshold gives slow=false despite the spin; a wait of 0 suffices because the
        // line was found above.
        assertEquals(false, entry("/slow/a/b", 0).get("slow"));
    }

    @Test
    void optionsPassesUntraced() throws Exception {
        assertNull(call("OPTIONS", "/options").getHeaderField("z-trace-id"));
        assertNull(entry("/options", 500));
    }

    @Test
    void antPatterns() {
        assertTrue(matchPath("/api", "/api/**") && matchPath("/v1", "/v?"));
        assertFalse(matchPath("/v12", "/v?") || matchPath("/apiX", "/api.*"));
    }
}
