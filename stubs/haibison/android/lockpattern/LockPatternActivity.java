// Stand-in for haibison.android.lockpattern.LockPatternActivity (a lock-pattern screen library,
// not on any registry). A 3x3 grid of buttons: the user taps at least 4 of them in order, each
// once, then confirms. Create mode ends with RESULT_OK and the pattern (a char[] of cell numbers
// '1'..'9') in EXTRA_PATTERN. Compare mode ends with RESULT_OK when the drawn pattern equals the
// one given, otherwise with RESULT_FAILED. Back cancels.
package haibison.android.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Takes taps rather than a swiped path, and create mode ends after one drawing, without the
 * library's second drawing to confirm the pattern.
 */
public class LockPatternActivity extends Activity {

    public static final String EXTRA_PATTERN = "haibison.android.lockpattern.EXTRA_PATTERN";
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

    private static final String EXTRA_COMPARE = "haibison.android.lockpattern.EXTRA_COMPARE";
    private static final int MIN_CELLS = 4;

    private final StringBuilder pattern = new StringBuilder();
    private final Button[] cells = new Button[9];
    private TextView info;
    private boolean compare;

    public static Intent newIntentToCreatePattern(Context context) {
        return new Intent(context, LockPatternActivity.class);
    }

    public static Intent newIntentToComparePattern(Context context, char[] pattern) {
        return new Intent(context, LockPatternActivity.class)
                .putExtra(EXTRA_COMPARE, true)
                .putExtra(EXTRA_PATTERN, pattern);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        compare = getIntent().getBooleanExtra(EXTRA_COMPARE, false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        info = new TextView(this);
        info.setGravity(Gravity.CENTER);
        layout.addView(info);
        for (int row = 0; row < 3; row++) {
            LinearLayout line = new LinearLayout(this);
            for (int col = 0; col < 3; col++) {
                final int number = row * 3 + col + 1;
                Button cell = new Button(this);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pattern.append((char) ('0' + number));
                        v.setEnabled(false);
                        ((Button) v).setText(String.valueOf(pattern.length()));
                    }
                });
                cells[number - 1] = cell;
                line.addView(cell);
            }
            layout.addView(line);
        }
        LinearLayout buttons = new LinearLayout(this);
        Button redraw = new Button(this);
        redraw.setText("重绘");
        redraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        buttons.addView(redraw);
        Button done = new Button(this);
        done.setText("确定");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        buttons.addView(done);
        layout.addView(buttons);
        setContentView(layout);
        reset();
    }

    private void reset() {
        pattern.setLength(0);
        for (Button cell : cells) {
            cell.setEnabled(true);
            cell.setText("");
        }
        info.setText(compare ? "请绘制手势密码" : "请绘制新的手势密码");
    }

    private void done() {
        char[] drawn = pattern.toString().toCharArray();
        if (compare) {
            boolean same = Arrays.equals(drawn, getIntent().getCharArrayExtra(EXTRA_PATTERN));
            // One wrong pattern ends the screen with RESULT_FAILED at once; the library lets the
            // user retry several times before giving up.
            setResult(same ? RESULT_OK : RESULT_FAILED);
            finish();
        } else if (drawn.length < MIN_CELLS) {
            info.setText("至少连接" + MIN_CELLS + "个点");
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, drawn));
            finish();
        }
    }
}
