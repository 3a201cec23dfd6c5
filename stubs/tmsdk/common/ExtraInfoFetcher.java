/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.common;

public abstract class ExtraInfoFetcher {

    public abstract String getImeiHash();
}
