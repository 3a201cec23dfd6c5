package callback;

/**
 * Stand-in for the app store SDK's (OAPS) response callback, which can't be had: told the
 * response code and data of a jump into the app store.
 */
public abstract class OapsCallback {

    public abstract void onResponse(OapsResponse response);

    /** The answer of one app store request: its code and any data that came with it. */
    public static class OapsResponse {
        private int mCode;
        private Object mData;

        public int getCode() {
            return mCode;
        }

        public void setCode(int code) {
            mCode = code;
        }

        public Object getData() {
            return mData;
        }

        public void setData(Object data) {
            mData = data;
        }
    }
}
