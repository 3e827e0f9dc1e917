/*
 * Runtime-retained marker annotation with no members, readable through reflection.
 */
package io.github.sydedex.zero.log.core.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface IgnoreTrace {
}
