/*
 * Turns an Ant-style pattern into a regular expression one character at a time, then matches the
 * whole path against it.
 */
package io.github.sydedex.zero.log.core.match;

import java.util.regex.Pattern;

/** Ant 风格: ? 一个字符, * 一段内任意字符, ** 任意多段 */
public final class ZeroLogAntPathMatcher {

    public static boolean matchPath(String path, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (pattern.startsWith("/**", i)) {
                regex.append("(/.*)?");
                i += 2;
            } else if (pattern.startsWith("**", i)) {
                regex.append(".*");
                i++;
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                // Every other character is quoted, so the dot in /api.* is literal.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return path.matches(regex.toString());
    }
}
