/*
 * Single-method callback that hands a raw, untyped List to onSuccess.
 */
package app.activity;

import java.util.List;

public interface ListCallback {
    void onSuccess(List list);
}
