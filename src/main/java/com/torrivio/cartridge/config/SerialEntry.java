package com.torrivio.cartridge.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as a saved setting, with the comment that describes it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerialEntry {
    /**
     * Runtime retention keeps the annotation readable by reflection; an empty comment is the
     * default.
     */
    String comment() default "";
}
