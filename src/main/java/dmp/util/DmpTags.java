/*
 * Builds log tags by prefixing "DmpSdk-"; null becomes "Null".
 */
package dmp.util;

public abstract class DmpTags {

    public static String buildTag(String tag){
        if (null == tag) {
            tag = "Null";
        }
        return "DmpSdk-" + tag;
    }
}
