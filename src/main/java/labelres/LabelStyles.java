package labelres;

import com.oplus.filemanager.R;

/**
 * The R.style ids of the main label page (MainFileLabelFragment), under the names its code reads.
 */
public abstract class LabelStyles {
    public static final int Expanded_13_2 = R.style.Expanded_13_2;
}
