/*
 * Stand-in for the PassCodeView library view, which no registry serves: a digit field that reports
 * its text to a TextChangeListener at every change. Only the members the app calls are here.
 */
package in.arjsna.passcodeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

public class PassCodeView extends EditText {
    private static final int DIGITS = 5;
    private TextChangeListener listener;
    private final int textColor;

    public PassCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(DIGITS)});
        setGravity(Gravity.CENTER);
        setLetterSpacing(0.5f);
        textColor = getCurrentTextColor();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setTextColor(textColor);
                if (listener != null) {
                    listener.onTextChanged(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setOnTextChangeListener(TextChangeListener listener) {
        this.listener = listener;
    }

    public void setTypeFace(Typeface typeface) {
        setTypeface(typeface);
    }

    /**
     * Marks the entered code as wrong (red digits) until the next change.
     */
    public void setError(boolean error) {
        setTextColor(error ? Color.RED : textColor);
    }

    public void reset() {
        setText("");
    }

    public interface TextChangeListener {
        void onTextChanged(String text);
    }
}
