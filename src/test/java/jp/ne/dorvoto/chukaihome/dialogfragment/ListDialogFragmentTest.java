/*
 * Checks that ListDialogFragment reports a row tap to a host activity that implements its
 * listener, passing the row index and the id given at creation.
 */
package jp.ne.dorvoto.chukaihome.dialogfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A screen that implements ListListener hears which row was tapped. */
@RunWith(RobolectricTestRunner.class)
public class ListDialogFragmentTest {

    /**
     * Minimal host whose fields record the last callback; -1 means no call has arrived yet.
     */
    public static class HostActivity extends Activity implements ListDialogFragment.ListListener {
        int which = -1;
        int id = -1;

        void showColors() {
            // Builds the dialog with id 7 and three rows; the id is what the listener must receive
            // back.
            new ListDialogFragment().newInstance(7, "色", new String[]{"赤", "緑", "青"})
                    .show(getFragmentManager(), null);
        }

        @Override
        public void onDialogListClick(DialogInterface dialog, int which, int id) {
            this.which = which;
            this.id = id;
        }
    }

    @Test
    public void tappedRowReachesTheListener() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.showColors();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getCount());

        // Tapping row 1 should report which 1 and id 7, then dismiss the dialog.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, host.which);
        assertEquals(7, host.id);
        assertFalse(dialog.isShowing());
    }
}
