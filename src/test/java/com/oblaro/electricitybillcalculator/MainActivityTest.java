/*
 * Robolectric tests for MainActivity. Each test starts the activity and waits for its startup
 * dialog to close, then types into the four input fields and clicks the calculate button. After
 * every click, waitForDialogToClose is the sync point, and the table is checked only once the
 * please-wait dialog has closed. The row helper flattens a result row into one string for
 * comparison.
 */
package com.oblaro.electricitybillcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void startAndLoad() throws InterruptedException {
        // setup drives the activity through create, start and resume, and a dialog must be shown
        // by then, since the wait below reads the latest one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForDialogToClose();
    }

    private void waitForDialogToClose() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Sleeping gives other threads time, and idling the main looper runs the tasks posted to
        // it, such as the dismiss; after 30 s the loop gives up and the assertion fails.
        long deadline = System.currentTimeMillis() + 30000;
        while (dialog.isShowing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
    }

    private void type(String watt, String workdays, String saturdays, String holidays) {
        ((EditText) activity.findViewById(R.id.editTextWatt)).setText(watt);
        ((EditText) activity.findViewById(R.id.editTextWorkdays)).setText(workdays);
        ((EditText) activity.findViewById(R.id.editTextSaturdays)).setText(saturdays);
        ((EditText) activity.findViewById(R.id.editTextHolidays)).setText(holidays);
    }

    private String row(TableLayout table, int index) {
        TableRow row = (TableRow) table.getChildAt(index);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Cells are joined by single spaces with none before the first, so a four-cell row
            // reads like "非時間電價 827 746 773".
            text.append(i == 0 ? "" : " ").append(((TextView) row.getChildAt(i)).getText());
        }
        return text.toString();
    }

    @Test
    public void calcButtonIsEnabledOnlyWhenAllFieldsHoldText() {
        Button calcButton = activity.findViewById(R.id.calcButton);
        assertFalse(calcButton.isEnabled());
        type("500", "22", "4", "");
        assertFalse(calcButton.isEnabled());
        // A field holding only a space is expected to count as empty.
        type("500", "22", " ", "4");
        assertFalse(calcButton.isEnabled());
        type("500", "22", "4", "4");
        assertTrue(calcButton.isEnabled());
    }

    @Test
    public void calculatingFillsTheTableFromTheWorkbook() throws InterruptedException {
        TableLayout table = activity.findViewById(R.id.tableResults);
        type("500", "22", "4", "4");
        activity.findViewById(R.id.calcButton).performClick();
        // The click must open the please-wait dialog at once, before the looper is idled.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitForDialogToClose();
        // One header row plus five result rows.
        assertEquals(6, table.getChildCount());
        assertEquals("每月電費 夏季 非夏季 全年", row(table, 0));
        assertEquals("非時間電價 827 746 773", row(table, 1));
        assertEquals("簡易型二段式 1328 1276 1293", row(table, 2));
        assertEquals("簡易型三段式 1382 1177 1245", row(table, 3));
        assertEquals("標準型二段式 1688 1601 1630", row(table, 4));
        assertEquals("標準型三段式 1743 1498 1580", row(table, 5));

        // A second calculation must replace the rows rather than append to them, so the count
        // stays at six.
        type("1000", "20", "5", "5");
        activity.findViewById(R.id.calcButton).performClick();
        waitForDialogToClose();
        assertEquals(6, table.getChildCount());
        assertEquals("非時間電價 2477 2099 2225", row(table, 1));

        // An oversized watt value is expected to leave the table with no rows at all.
        type("10000000000", "20", "5", "5");
        activity.findViewById(R.id.calcButton).performClick();
        waitForDialogToClose();
        assertEquals(0, table.getChildCount());
    }
}
