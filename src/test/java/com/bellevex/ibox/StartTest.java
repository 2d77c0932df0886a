/*
 * Launches the start screen the way a launcher does and checks its two seeded boxes and the EULA
 * on first start. cell() builds a cell view straight from the grid's adapter, so no layout pass is
 * needed, and can also report the icon's resource id. answerEula() expects the launch to have
 * started the EULA activity, starts it, and presses a dialog button. The tests show that an
 * accepted EULA is not shown again, while a declined one is asked again on the next launch.
 */
package com.bellevex.ibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellevex.license.EulaActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the start screen, as a launcher opens it, and the EULA on first start. */
public class StartTest extends AppTest {

    /** Text and icon resource of grid cell {@code position}. */
    static String cell(BoxesView boxes, int position, int[] icon) {
        GridView grid = (GridView) boxes.findViewById(R.id.boxes_grid);
        android.view.View v = grid.getAdapter().getView(position, null, grid);
        ImageView image = (ImageView) v.findViewById(R.id.boxes_item_image);
        if (icon != null) {
            // Filled only when the caller passes an array, by reading the resource id the image's
            // drawable was created from.
            icon[0] = shadowOf(image.getDrawable()).getCreatedFromResId();
        }
        return ((TextView) v.findViewById(R.id.boxes_item_text)).getText().toString();
    }

    private void answerEula(BoxesView boxes, int button) {
        Intent eula = shadowOf(boxes).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());
        Activity activity = start(eula);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startShowsSeededBoxesAndAcceptedEulaIsNotShownAgain() {
        BoxesView boxes = launch();
        GridView grid = (GridView) boxes.findViewById(R.id.boxes_grid);
        // A fresh start holds exactly two boxes.
        assertEquals(2, grid.getCount());
        int[] icon = new int[1];
        java.util.Map<String, Integer> cells = new java.util.HashMap<String, Integer>();
        // Cells are keyed by label, so the grid's order is not assumed. Each label carries its
        // entry count in parentheses.
        for (int i = 0; i < 2; i++) {
            cells.put(cell(boxes, i, icon), icon[0]);
        }
        assertEquals(Integer.valueOf(R.drawable.a0_ped_folder), cells.get("Unclassified(0)"));
        assertEquals(Integer.valueOf(R.drawable.ic_trash), cells.get("Trash(0)"));

        answerEula(boxes, DialogInterface.BUTTON_POSITIVE);
        assertTrue(EulaActivity.isEulaAccepted(app));
        // After acceptance, a new launch starts no other activity.
        assertNull(shadowOf(launch()).getNextStartedActivity());
    }

    @Test
    public void declinedEulaIsAskedAgain() {
        answerEula(launch(), DialogInterface.BUTTON_NEGATIVE);
        // A declined EULA stays unaccepted, so the next launch must start the EULA activity again.
        assertTrue(!EulaActivity.isEulaAccepted(app));
        answerEula(launch(), DialogInterface.BUTTON_NEGATIVE);
    }
}
