// Stand-in for FML's @Mod: marks a mod's entry class, constructed by the loader.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id. */
    String value();

    /** The kinds of game the class is constructed in. */
    Dist[] dist() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
