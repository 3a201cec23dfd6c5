/*
 * Binds dialog_guide's views by id. Inflate builds the layout and hands its root to bind, which
 * looks up the image and the text. The first id it cannot find stops it with an exception naming
 * that id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.oplus.filemanager.R;

import bindings.ViewLookup;

/**
 * Typed references to the views of dialog_guide. The root is the LinearLayout container and every
 * field is non-null.
 */
public final class DialogGuideBinding {
    @NonNull
    public final LinearLayout container;

    @NonNull
    public final ImageView image;

    @NonNull
    public final TextView text;

    @NonNull
    private final LinearLayout rootView;

    private DialogGuideBinding(@NonNull LinearLayout rootView, @NonNull ImageView image,
                               @NonNull TextView text) {
        this.rootView = rootView;
        // Container and root are the same LinearLayout.
        this.container = rootView;
        this.image = image;
        this.text = text;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogGuideBinding inflate(@NonNull LayoutInflater inflater,
                                             @Nullable ViewGroup parent,
                                             boolean attachToParent) {
        // The layout is inflated unattached and added by hand afterwards. Attaching requires a
        // non-null parent.
        View root = inflater.inflate(R.layout.dialog_guide, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogGuideBinding bind(@NonNull View rootView) {
        int id;
        // A missing view breaks out of this labelled block with id still holding the id that was
        // not found.
        missingId:
        {
            id = R.id.image;
            ImageView image = ViewLookup.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            id = R.id.text;
            TextView text = ViewLookup.findChildViewById(rootView, id);
            if (text == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or the cast throws.
            return new DialogGuideBinding((LinearLayout) rootView, image, text);
        }
        // The missing id's resource name goes into the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
