/*
 * Single-method supplier of the ordered threshold list, usable as a lambda.
 */
package io.github.sydedex.zero.log.core.slow.request;

import java.util.List;

/** 按 URL 的慢请求临界值, 按顺序匹配 */
@FunctionalInterface
public interface SlowRequestThresholdFactory {

    List<SlowRequestThreshold> getSlowRequestThresholdList();
}
