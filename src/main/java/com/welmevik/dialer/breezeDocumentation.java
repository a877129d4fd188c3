/*
 * Source-only annotation for attaching description and parameter notes. The compiler discards it,
 * so nothing can read it at runtime.
 */
package com.welmevik.dialer;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.SOURCE)
@interface breezeDocumentation
{
String description();
String Param();
String Author() default "Sam Writer";
}
