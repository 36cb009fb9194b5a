package com.valririx.chatshell.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the native namespace that holds the JNI side of a class.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface JniNamespace {
    /**
     * With CLASS retention, build tools can read it from the class file, but it is not visible to
     * reflection at run time.
     */
    String value();
}
