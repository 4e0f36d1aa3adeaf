/*
 * Computes electricity bills in a spreadsheet: a background thread loads rate.xlsx from the app
 * assets into the shared workbook field, and the button runs calc on another thread. calc writes
 * the four entered integers into the input cells of the first sheet and has POI re-evaluate its
 * formulas. updateTable then copies a block of result cells into the on-screen table. Worker
 * threads never touch views themselves; they post a code to mHandler, which updates the table and
 * closes the progress dialog on the main thread. The POI StAX properties are set in onCreate,
 * before onResume builds the workbook.
 */
package com.oblaro.electricitybillcalculator;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class MainActivity extends AppCompatActivity {
    /**
     * Codes that worker threads post to mHandler. CALC_DONE redraws the table, LOADING_DONE only
     * closes the dialog, and CALC_FAILED clears the table.
     */
    private static final int CALC_DONE = 0;
    private static final int LOADING_DONE = 1;
    private static final int CALC_FAILED = 2;
    private EditText editTextWatt;
    private EditText editTextWorkdays;
    private EditText editTextSaturdays;
    private EditText editTextHolidays;
    private Button calcButton;
    private TableLayout tableResults;
    /**
     * Built once per process by the loader thread in onResume and read by calc on a worker thread
     * and by updateTable on the main thread. It stays null if loading fails.
     */
    private Workbook workbook;
    private AdView mAdView;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so handleMessage may touch views.
     */
    private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each branch dismisses the dialog that was shown just before the matching worker
                // thread started.
                switch (msg.what) {
                    case CALC_DONE:
                        updateTable();
                        ProgressDialogUtil.dismiss();
                        break;
                    case LOADING_DONE:
                        ProgressDialogUtil.dismiss();
                        break;
                    case CALC_FAILED:
                        // An input did not parse, so no result is shown for it.
                        tableResults.removeAllViews();
                        ProgressDialogUtil.dismiss();
                        break;
                }
            }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The completion callback does nothing, and the ad request below is built without waiting
        // for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Let POI use the Aalto StAX implementation
        // Set in onCreate, which runs before the XSSFWorkbook is built in onResume.
        System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl");

        editTextWatt = findViewById(R.id.editTextWatt);
        editTextWorkdays = findViewById(R.id.editTextWorkdays);
        editTextSaturdays = findViewById(R.id.editTextSaturdays);
        editTextHolidays = findViewById(R.id.editTextHolidays);
        calcButton = findViewById(R.id.calcButton);
        tableResults = findViewById(R.id.tableResults);

        // calc runs on a fresh thread, and its outcome comes back only as a CALC_DONE or
        // CALC_FAILED message, so views are never touched from this thread.
        calcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays up until CALC_DONE or CALC_FAILED reaches mHandler.
                ProgressDialogUtil.showProgressDialog(MainActivity.this);
                new Thread() {
                    public void run() {
                        try {
                            calc();
                            mHandler.sendMessage(mHandler.obtainMessage(CALC_DONE));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            mHandler.sendMessage(mHandler.obtainMessage(CALC_FAILED));
                        }
                    }
                }.start();
            }
        });

        // The four watchers below are identical and recheck the button after every edit. Until the
        // first edit, the button keeps the enabled state set by the layout.
        editTextWatt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                refreshUI();
            }
        });
        editTextWorkdays.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                refreshUI();
            }
        });
        editTextSaturdays.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                refreshUI();
            }
        });
        editTextHolidays.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                refreshUI();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The null check limits loading to once per process. If an earlier attempt left workbook
        // null, the next onResume tries again.
        if (workbook == null) {
            ProgressDialogUtil.showProgressDialog(this);
            new Thread() {
                public void run() {
                    try {
                        InputStream excelFile = new BufferedInputStream(getAssets().open("rate.xlsx"));
                        workbook = new XSSFWorkbook(excelFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // This is sent even after an IOException, so the dialog always closes; in that
                    // case workbook is still null.
                    mHandler.sendMessage(mHandler.obtainMessage(LOADING_DONE));
                }
            }.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Ends the whole process instead of just finishing the activity, so the loaded workbook is
        // discarded and rebuilt on the next launch.
        this.moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    private void calc() {
        Sheet sheet = workbook.getSheetAt(0);

        // POI indexes are zero-based. Row 1 is the second spreadsheet row, and columns 1, 3, 5 and
        // 7 are B, D, F and H.
        Cell cellWatt = sheet.getRow(1).getCell(1);
        Cell cellWorkdays = sheet.getRow(1).getCell(3);
        Cell cellSaturdays = sheet.getRow(1).getCell(5);
        Cell cellHolidays = sheet.getRow(1).getCell(7);

        // evaluateAll works on the whole workbook, so every formula cell that depends on the four
        // inputs gets a fresh cached value.
        FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();

        // Each field must parse as an int, or Integer.valueOf throws and the click listener sends
        // CALC_FAILED. refreshUI only checks that the fields are not blank.
        cellWatt.setCellValue(Integer.valueOf(editTextWatt.getText().toString()));
        // Integer.valueOf does not trim. A field holding " 150" passes the refreshUI check, throws
        // NumberFormatException here, and leads to CALC_FAILED. Plain "150" is stored as the
        // numeric value 150.0.
        cellWorkdays.setCellValue(Integer.valueOf(editTextWorkdays.getText().toString()));
        cellSaturdays.setCellValue(Integer.valueOf(editTextSaturdays.getText().toString()));
        cellHolidays.setCellValue(Integer.valueOf(editTextHolidays.getText().toString()));

        // This must follow all four writes. Otherwise updateTable would read cached results that
        // still reflect the previous inputs.
        evaluator.evaluateAll();
    }

    private void updateTable() {
        Sheet sheet = workbook.getSheetAt(0);
        // Clearing first keeps repeated calculations from stacking rows beneath the old results.
        tableResults.removeAllViews();
        TableRow tableRow = new TableRow(this);
        TextView textView = new TextView(this);
        textView.setText("每月電費");
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setBackground(getResources().getDrawable(R.drawable.cell_shape));
        tableRow.addView(textView);
        textView = new TextView(this);
        textView.setText("夏季");
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setBackground(getResources().getDrawable(R.drawable.cell_shape));
        tableRow.addView(textView);
        textView = new TextView(this);
        textView.setText("非夏季");
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setBackground(getResources().getDrawable(R.drawable.cell_shape));
        tableRow.addView(textView);
        textView = new TextView(this);
        textView.setText("全年");
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setBackground(getResources().getDrawable(R.drawable.cell_shape));
        tableRow.addView(textView);
        tableResults.addView(tableRow);
        // Sheet cells are transposed onto the table. Each xPos is a sheet column from B to F and
        // becomes one table row, while each yPos is a sheet row from 4 to 7 and becomes one table
        // column. For example, xPos 2 yields C4 as text, then C5, C6 and C7 as numbers.
        for (int xPos = 1; xPos <= 5; xPos++) {
            tableRow = new TableRow(this);
            for (int yPos = 3; yPos <= 6; yPos++) {
                textView = new TextView(this);
                // Only sheet row index 3 is read as text. getStringCellValue on a numeric cell
                // there, or getNumericCellValue on a text cell below, would throw.
                if (yPos == 3)
                    textView.setText("" + sheet.getRow(yPos).getCell(xPos).getStringCellValue());
                else
                    textView.setText("" + (int)sheet.getRow(yPos).getCell(xPos).getNumericCellValue());
                textView.setGravity(Gravity.CENTER);
                textView.setBackground(getResources().getDrawable(R.drawable.cell_shape));
                tableRow.addView(textView);
            }
            tableResults.addView(tableRow);
        }
    }

    /**
     * Only blankness is checked. Text such as "abc" still enables the button and is rejected later
     * in calc.
     */
    private void refreshUI() {
        if (isEmpty(editTextWatt) || isEmpty(editTextWorkdays) || isEmpty(editTextSaturdays) || isEmpty(editTextHolidays))
            calcButton.setEnabled(false);
        else
            calcButton.setEnabled(true);
    }

    /**
     * Because of the trim, a field holding only spaces counts as empty.
     */
    private boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().length() == 0;
    }
}
