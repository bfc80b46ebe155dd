/*
 * Checks the screen that stores the recovery address: input of only spaces is refused with a toast
 * and starts nothing, while a real address is saved through SecurityPrefs. The screen then starts
 * the hidden image list and finishes.
 */
package kk.lock;

import static kk.lock.LoginActivityTest.next;
import static org.junit.Assert.*;
import android.widget.EditText;
import com.inno.imagelocker.R;
import kk.imagelocker.ImageListHiddenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import security.SecurityPrefs;

@RunWith(RobolectricTestRunner.class)
public class RecoveryEmailActivityTest {

    @Test
    public void storesTheAddressAndRefusesAnEmptyOne() {
        RecoveryEmailActivity activity = Robolectric.buildActivity(RecoveryEmailActivity.class).setup().get();
        EditText email = activity.findViewById(R.id.recovery_email);
        // Only whitespace counts as empty, so the input is trimmed before the check.
        email.setText("  ");
        activity.findViewById(R.id.save_button).performClick();
        assertEquals(activity.getString(R.string.recovery_email_empty), ShadowToast.getTextOfLatestToast());
        assertNull(next(activity));
        email.setText("me@example.com");
        activity.findViewById(R.id.save_button).performClick();
        assertEquals("me@example.com", SecurityPrefs.getRecoveryEmail(RuntimeEnvironment.getApplication()));
        assertEquals(ImageListHiddenActivity.class, next(activity));
        assertTrue(activity.isFinishing());
    }
}
