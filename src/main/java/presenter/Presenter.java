package presenter;

/**
 * What ActivityLifecycleCallbacks.createPresenter hands back for an activity; the callers call no member of it.
 */
public interface Presenter {
}
