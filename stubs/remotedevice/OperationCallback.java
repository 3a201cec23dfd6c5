package remotedevice;

/** Part of the stand-in for the remote-device SDK: the result of an operation of the given type. */
public interface OperationCallback {
    void onResult(int type, int code);
}
