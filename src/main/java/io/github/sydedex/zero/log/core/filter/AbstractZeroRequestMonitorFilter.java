/*
 * Base for request monitor filters that keeps a default slow-request threshold and the per-URL
 * threshold list, which is fetched from the factory once at construction. It also offers a check
 * for OPTIONS requests that ignores case.
 */
package io.github.sydedex.zero.log.core.filter;

import io.github.sydedex.zero.log.core.slow.request.SlowRequestThreshold;
import io.github.sydedex.zero.log.core.slow.request.SlowRequestThresholdFactory;

import java.util.List;

public abstract class AbstractZeroRequestMonitorFilter {

    protected final int defaultSlowTimeThreshold;
    protected final List<SlowRequestThreshold> slowTimeThresholdList;

    protected AbstractZeroRequestMonitorFilter(int defaultSlowTimeThreshold, SlowRequestThresholdFactory slowRequestThresholdFactory) {
        this.defaultSlowTimeThreshold = defaultSlowTimeThreshold;
        this.slowTimeThresholdList = slowRequestThresholdFactory.getSlowRequestThresholdList();
    }

    protected boolean isOptions(String method) {
        return "OPTIONS".equalsIgnoreCase(method);
    }
}
