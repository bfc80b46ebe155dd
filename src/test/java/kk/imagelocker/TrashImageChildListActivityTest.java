/*
 * A Robolectric test for the trash screen. VaultData seeds one locked item and two trashed items
 * with their hidden files, and the grid lists only the trashed ones. Restore moves the selected
 * item back into lockedfiles under its album and keeps its hidden file. Delete removes the
 * selected trash row and its hidden file, and lockedfiles is left unchanged.
 */
package kk.imagelocker;

import static org.junit.Assert.*;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.widget.*;

import com.inno.imagelocker.R;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import testutil.Settle;
import testutil.VaultData;

@RunWith(RobolectricTestRunner.class)
public class TrashImageChildListActivityTest {

    @Test
    public void trashRestoresToTheAlbumAndDeletesForGood() {
        Application app = RuntimeEnvironment.getApplication();
        VaultData.setUp(app);
        VaultData.item(app, "lockedfiles", "12", "Beach", "b2.jpg", Color.RED);
        VaultData.item(app, "trashtable", "11", "Beach", "b1.jpg", Color.RED);
        VaultData.item(app, "trashtable", "21", "Zoo", "z1.jpg", Color.BLUE);
        TrashImageChildListActivity a = Robolectric.buildActivity(TrashImageChildListActivity.class).setup().get();
        Settle.run();
        GridView grid = a.findViewById(R.id.imageGrid);
        // Only the two trashtable rows are listed; the locked b2.jpg is not.
        assertEquals(2, grid.getChildCount());

        // Selecting child 0 and restoring moves item 11 (b1.jpg), so the first grid child is that
        // item.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        a.findViewById(R.id.restore_but).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
        assertEquals(Arrays.asList("12/Beach/b2.jpg", "11/Beach/b1.jpg"), VaultData.rows(app, "lockedfiles"));
        assertEquals(Arrays.asList("21/Zoo/z1.jpg"), VaultData.rows(app, "trashtable"));
        // A restore keeps the hidden file, because the item is hidden again.
        assertTrue(VaultData.hidden("11").exists());

        // After the restore the grid holds only z1.jpg, so child 0 is now item 21.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        a.findViewById(R.id.delete_but).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
        assertEquals(Collections.emptyList(), VaultData.rows(app, "trashtable"));
        // Deleting for good removes the hidden file, and the two lockedfiles rows are untouched.
        assertFalse(VaultData.hidden("21").exists());
        assertEquals(2, VaultData.rows(app, "lockedfiles").size());
    }
}
