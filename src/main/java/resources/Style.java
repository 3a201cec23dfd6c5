/*
 * Integer identifiers for two styles, held as mutable public static int fields.
 */
package resources;

public abstract class Style {
    public static int AppNoTitleThemeTranslucent = 2131886136;
    public static int AppNoTitleThemeTranslucentInShareActivity = 2131886138;
}
