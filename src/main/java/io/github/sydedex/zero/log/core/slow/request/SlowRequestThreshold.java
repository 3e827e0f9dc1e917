/*
 * Immutable pair of a URL pattern and its threshold.
 */
package io.github.sydedex.zero.log.core.slow.request;

/** Ant 风格 URL 模式及其慢请求临界值 (毫秒) */
public class SlowRequestThreshold {

    private final String urlPattern;
    private final int timeThreshold;

    /**
     * Nothing is validated; the values are stored as given.
     */
    public SlowRequestThreshold(String urlPattern, int timeThreshold) {
        this.urlPattern = urlPattern;
        this.timeThreshold = timeThreshold;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public int getTimeThreshold() {
        return timeThreshold;
    }
}
