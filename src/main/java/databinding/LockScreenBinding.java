/*
 * Inflates the lock screen layout and resolves each of its views once, in the constructor, so
 * screens read fields instead of searching the tree. Unlike CropBinding it does not implement
 * ViewBinding and has no bind method, so inflate is the only way to get one.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.inno.imagelocker.R;

/**
 * The views of layout lock_screen that kk.lock.BaseLockActivity and its screens use.
 */
public final class LockScreenBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final RelativeLayout loadingDivision;
    public final RelativeLayout loginUiDivision;
    public final TextView statusText;
    public final LinearLayout passcodeDisplay;
    public final LinearLayout keypad;
    public final Button recoveryButton;
    public final Button setupButton;

    private LockScreenBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // findViewById is generic here: the field's type decides the cast, so a view of another
        // type under the id throws ClassCastException when the binding is built.
        toolbar = rootView.findViewById(R.id.toolbar);
        loadingDivision = rootView.findViewById(R.id.loading_division);
        loginUiDivision = rootView.findViewById(R.id.login_ui_division);
        statusText = rootView.findViewById(R.id.status_text);
        passcodeDisplay = rootView.findViewById(R.id.passcode_display);
        keypad = rootView.findViewById(R.id.keypad);
        recoveryButton = rootView.findViewById(R.id.recovery_button);
        setupButton = rootView.findViewById(R.id.setup_button);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static LockScreenBinding inflate(LayoutInflater inflater) {
        return new LockScreenBinding((LinearLayout) inflater.inflate(R.layout.lock_screen, null, false));
    }
}
