/*
 * Inflates the lockout screen's layout and resolves its views once, in the same way as
 * LockScreenBinding.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inno.imagelocker.R;

/**
 * The views of layout password_attempt that kk.lock.PasswordAttemptActivity uses.
 */
public final class PasswordAttemptBinding {
    private final LinearLayout rootView;
    public final TextView timerText;
    public final TextView messageText;
    public final Button recoverButton;
    public final RelativeLayout adContainer;

    private PasswordAttemptBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // An id absent from the layout leaves its field null.
        timerText = rootView.findViewById(R.id.timer_text);
        messageText = rootView.findViewById(R.id.message_text);
        recoverButton = rootView.findViewById(R.id.recover_button);
        adContainer = rootView.findViewById(R.id.ad_container);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static PasswordAttemptBinding inflate(LayoutInflater inflater) {
        // The layout's root must be a LinearLayout, or the cast throws; with no parent given, the
        // caller attaches getRoot itself.
        return new PasswordAttemptBinding((LinearLayout) inflater.inflate(R.layout.password_attempt, null, false));
    }
}
