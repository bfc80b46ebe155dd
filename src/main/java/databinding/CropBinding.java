/*
 * Looks up the crop screen's toolbar, title, crop view and progress bar once, from the inflated
 * root, and hands them out as fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.canhub.cropper.CropImageView;
import com.inno.imagelocker.R;

/**
 * View binding of image_crop_activity, written by hand in the form the binding generator gives
 * (the views ImageCropActivity uses).
 */
public final class CropBinding implements ViewBinding {

    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final TextView titleText;
    public final CropImageView cropImageView;
    public final ProgressBar progressBar;

    private CropBinding(LinearLayout rootView, Toolbar toolbar, TextView titleText,
                        CropImageView cropImageView, ProgressBar progressBar) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.titleText = titleText;
        this.cropImageView = cropImageView;
        this.progressBar = progressBar;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static CropBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the caller must attach getRoot itself, for example as the
        // content view.
        return bind(inflater.inflate(R.layout.image_crop_activity, null, false));
    }

    public static CropBinding bind(View rootView) {
        // The layout root must be a LinearLayout and each id must name a view of the matching
        // type, or the casts throw ClassCastException; an id missing from the layout leaves its
        // field null.
        return new CropBinding((LinearLayout) rootView,
                (Toolbar) rootView.findViewById(R.id.toolbar),
                (TextView) rootView.findViewById(R.id.titleText),
                (CropImageView) rootView.findViewById(R.id.cropImageView),
                (ProgressBar) rootView.findViewById(R.id.progressBar));
    }
}
