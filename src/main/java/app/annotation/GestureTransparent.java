package app.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity whose content may be laid out behind the gesture bar; read at run time by
 * {@link com.ixlalor.lib.app.GestureBarApplication} when the activity resumes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GestureTransparent {
    /** Whether the navigation bar is made transparent while gesture navigation is on. */
    boolean transparentGestureButton() default false;
}
