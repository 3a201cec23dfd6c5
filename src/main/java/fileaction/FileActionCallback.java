/*
 * A single-method callback that hands its receiver a kotlin Pair with untyped elements.
 */
package fileaction;

import kotlin.Pair;

public interface FileActionCallback {
    void onResult(Pair result);
}
