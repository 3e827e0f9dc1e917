/*
 * Servlet filter that gives each request not classed as OPTIONS a trace id and, once the rest of
 * the chain finishes, queues one structured log entry about it. The trace id comes from the
 * z-trace-id request header or is generated. It is put in the SLF4J MDC and echoed in the response
 * header. After the chain returns or throws, the finally block gathers request details, picks a
 * slow-request threshold from the inherited pattern list, measures elapsed time, hands the map to
 * ZeroLogContext and clears the MDC key.
 */
package io.github.sydedex.zero.log.javaee.filter;

import io.github.sydedex.zero.log.core.annotation.IgnoreTrace;
import io.github.sydedex.zero.log.core.context.ZeroLogContext;
import io.github.sydedex.zero.log.core.filter.AbstractZeroRequestMonitorFilter;
import io.github.sydedex.zero.log.core.match.ZeroLogAntPathMatcher;
import io.github.sydedex.zero.log.core.slow.request.SlowRequestThreshold;
import io.github.sydedex.zero.log.core.slow.request.SlowRequestThresholdFactory;
import io.github.sydedex.zero.log.core.util.UUidUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;

/**
 * <h2>使用 MDC 实现;</h2>
 *
 */
@IgnoreTrace
public class ZeroRequestMonitorFilter extends AbstractZeroRequestMonitorFilter implements Filter {

    public ZeroRequestMonitorFilter(int defaultSlowTimeThreshold, SlowRequestThresholdFactory slowRequestThresholdFactory) {
        super(defaultSlowTimeThreshold, slowRequestThresholdFactory);
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        // 开始计时
        long startTime = System.nanoTime();
        // 类型转换
        HttpServletRequest httpRequest = (HttpServletRequest) req;
        HttpServletResponse httpResponse = (HttpServletResponse) res;
        // 请求方法
        String method = httpRequest.getMethod();
        // The OPTIONS decision is made once and reused in the finally block, so requests classed
        // this way get no trace id, no MDC entry and no log record.
        boolean isOptions = isOptions(method);
        // 从请求头获取traceId，不存在时生成
        String traceId = null;
        if (!isOptions){
            traceId = httpRequest.getHeader("z-trace-id");
            // A missing header and an empty header both count as absent, and a generated id is
            // used instead.
            if (traceId == null || traceId.isEmpty()) {
                traceId = UUidUtil.getSimple();
            }
            MDC.put("z-trace-id", traceId);
            httpResponse.setHeader("z-trace-id", traceId);
        }
        // 继续执行后续过滤器和servlet
        try {
            // The finally block runs even when the chain throws, so failed requests are still
            // logged and the MDC key is still removed from the thread.
            chain.doFilter(req, res);
        } finally {
            // 计算请求响应时间
            if (!isOptions){
                // 请求uri
                String uri = httpRequest.getRequestURI();
                // ip
                String clientIp = getClientIp(httpRequest);
                // http状态码
                int status = httpResponse.getStatus();
                // 获取请求来源
                String userAgent = httpRequest.getHeader("User-Agent");
                Map<String, Object> logMap = new HashMap<>();
                logMap.put("uri", uri);
                logMap.put("method", httpRequest.getMethod());
                logMap.put("clientIp", clientIp);
                logMap.put("status", status);
                logMap.put("userAgent", userAgent);
                logMap.put("requestMonitor",true);
                logMap.put("timestamp", System.currentTimeMillis());
                logMap.put("z-trace-id", traceId);
                int timeThreshold = defaultSlowTimeThreshold;
                // 判断当前 uri 是否匹配 urlPattern
                for (SlowRequestThreshold slowTimeThreshold : slowTimeThresholdList) {
                    // The first matching pattern wins, so list order decides between overlapping
                    // patterns; with no match the default threshold stays.
                    if (ZeroLogAntPathMatcher.matchPath(uri, slowTimeThreshold.getUrlPattern())) {
                        timeThreshold = slowTimeThreshold.getTimeThreshold();
                        break;
                    }
                }
                logMap.put("timeThreshold", timeThreshold);
                // 默认不慢
                logMap.put("slow", false);
                // Elapsed time covers the chain plus the logging preparation above; for example
                // 1,500,000,000 ns becomes 1500 ms.
                long requestDuration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
                logMap.put("duration", requestDuration);
                // 当前配置下的慢接口临界值, 配置为小于等于0时，表示不监控慢接口
                if (timeThreshold > 0) {
                    // With a threshold of 1000, durations of 1000 and 1500 ms are both marked
                    // slow, since equality counts.
                    if (requestDuration >= timeThreshold) {
                        logMap.put("slow", true);
                    }
                }
                // 此处将内容放到日志队列
                ZeroLogContext.offerJsonLog(logMap);
                // 清理MDC
                MDC.remove("z-trace-id");
            }
        }
    }

    /**
     * 获取请求的客户端 IP 地址
     *
     * @param request 请求
     * @return 客户端IP
     */
    private String getClientIp(HttpServletRequest request) {
        // 使用 X-Forwarded-For（常用于代理服务器）
        String ip = request.getHeader("X-Forwarded-For");
        // 如果 X-Forwarded-For 头不存在或为空，再使用其他头
        if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
            // Each fallback is tried only while the value so far is null, empty or the literal
            // unknown, compared case-insensitively.
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("X-Real-IP");
        }
        if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        // 处理可能存在的多 IP 情况，取第一个 IP
        return ip.split(",")[0];
    }
}
