package uz.yt.eimzo.kernel.spi.plugin.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin method (returning JsonResponse) as a function callable by name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Func {

    /** function name; empty means the Java method name */
    String name() default "";

    String version() default "";

    String desc() default "";
}
