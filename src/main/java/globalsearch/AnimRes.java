/*
 * Holds one animation resource identifier as a static field.
 */
package globalsearch;

public abstract class AnimRes {
    public static int search_push_up_enter = 2130772087;
}
