/*
 * Produces random UUID strings with the hyphens stripped out.
 */
package io.github.sydedex.zero.log.core.util;

import java.util.UUID;

public final class UUidUtil {

    /** 不带横线的 UUID, 32 位十六进制 */
    public static String getSimple() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
