package remotedevice;

/**
 * Part of the stand-in for the remote-device SDK (the service that lists another device's files
 * can't be had): the root folder of a connected device, with its result code and display alias.
 */
public class RootPath {
    private final int mCode;
    private final String mPath;
    private final String mAlias;

    public RootPath(int code, String path, String alias) {
        mCode = code;
        mPath = path;
        mAlias = alias;
    }

    public int getCode() {
        return mCode;
    }

    public String getPath() {
        return mPath;
    }

    public String getAlias() {
        return mAlias;
    }

    @Override
    public String toString() {
        return "RootPath(code=" + mCode + ", path=" + mPath + ", alias=" + mAlias + ")";
    }
}
