package com.oblaro.electricitybillcalculator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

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
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForDialogToClose();
    }

    private void waitForDialogToClose() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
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

    @Test
    public void calcButtonIsEnabledOnlyWhenAllFieldsHoldText() {
        Button calcButton = activity.findViewById(R.id.calcButton);
        assertFalse(calcButton.isEnabled());
        type("500", "22", "4", "");
        assertFalse(calcButton.isEnabled());
        type("500", "22", " ", "4");
        assertFalse(calcButton.isEnabled());
        type("500", "22", "4", "4");
        assertTrue(calcButton.isEnabled());
    }
}
