/*
 * An on-screen numeric keypad that edits one value and hands it back to the activity that started
 * it. The caller passes the starting text under RESULT_VALUE, a view id and an input-type bitmask.
 * onCreate wires every key to onClick and enables the sign and decimal keys only when the mask
 * carries the matching number flag. onClick edits the EditText in place, and any selected text is
 * removed before a digit or separator is added. Done returns the text, or "0" when it is empty,
 * plus the view id as RESULT_OK, while Back returns only the view id as RESULT_CANCELED, so the
 * caller can match either result to its field.
 */
package au.com.belrevik.app.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ui.views.ARBEditText;

public class CustomKeyboardActivity extends ActivityOverLock implements View.OnClickListener {

    public static final String TAG = "CustomKeyboardActivity";

    /**
     * Extra key for the caller's view id, which defaults to -1 when absent and is echoed back
     * unchanged in both the OK and the cancelled result.
     */
    public static final String ARG_VIEW_ID = "view_id";
    /**
     * Extra key for the InputType bitmask, which is applied to the editor and decides whether the
     * sign and decimal keys are enabled.
     */
    public static final String ARG_INPUT_TYPE = "input_type";

    /**
     * Used as the key both for the incoming starting text and for the outgoing edited value.
     */
    public static final String RESULT_VALUE = "value";
    public static final int REQUEST_CODE = 500;

    private int mViewId;
    private int mInputType;
    private int mMaxLength;
    private EditText mEditText;
    private String mValue;

    private ImageButton mDoneButton;
    private ImageButton mDeleteButton;
    private Button mSignButton;
    private Button mDecimalButton;

    /**
     * Index i holds the id of the key for digit i. onCreate labels the keys and onClick types
     * digits by this same index, so the order must stay 0 to 9.
     */
    private int[] mNumberIds = new int[]{
            R.id.btn_num_0,
            R.id.btn_num_1,
            R.id.btn_num_2,
            R.id.btn_num_3,
            R.id.btn_num_4,
            R.id.btn_num_5,
            R.id.btn_num_6,
            R.id.btn_num_7,
            R.id.btn_num_8,
            R.id.btn_num_9
    };

    /**
     * Parallel to mNumberIds and filled in onCreate, where each key is labelled with its own
     * index.
     */
    private Button mNumberButtons[] = new Button[mNumberIds.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mValue = getIntent().getStringExtra(RESULT_VALUE);
        setContentView(R.layout.activity_custom_keyboard);
        mViewId = getIntent().getIntExtra(ARG_VIEW_ID, -1);

        for (int i = 0; i < mNumberIds.length; i++) {
            mNumberButtons[i] = (Button) findViewById(mNumberIds[i]);
            mNumberButtons[i].setText(String.format("%d", i));
            mNumberButtons[i].setOnClickListener(this);
        }

        mDoneButton = (ImageButton) findViewById(R.id.btn_done);
        mDoneButton.setOnClickListener(this);

        mDeleteButton = (ImageButton) findViewById(R.id.btn_delete);
        mDeleteButton.setOnClickListener(this);

        mSignButton = (Button) findViewById(R.id.btn_sign);
        mSignButton.setOnClickListener(this);

        mDecimalButton = (Button) findViewById(R.id.btn_decimal);
        mDecimalButton.setOnClickListener(this);
        mDecimalButton.setText(String.valueOf(GlobalSettingsHub.getDecimalSeparator()));

        // getInt yields 0 when the key is missing, and with no flags set both the sign and decimal
        // keys end up disabled.
        mInputType = getIntent().getExtras().getInt(ARG_INPUT_TYPE);

        mEditText = (EditText) findViewById(R.id.editText);
        mEditText.setInputType(mInputType);

        if (mValue != null) {
            mEditText.setText(mValue);
            // Selecting the whole starting text makes the first digit or decimal press replace it,
            // because those handlers delete the selection before appending.
            mEditText.setSelection(0, mValue.length());
        }

        // A mask such as TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_SIGNED keeps the sign key enabled
        // but disables the decimal key.
        if ((mInputType & InputType.TYPE_NUMBER_FLAG_SIGNED) != InputType.TYPE_NUMBER_FLAG_SIGNED)
            mSignButton.setEnabled(false);

        if ((mInputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != InputType.TYPE_NUMBER_FLAG_DECIMAL)
            mDecimalButton.setEnabled(false);

        // Applies the filters shared through ARBEditText when any are set; the Done key resets
        // them to null.
        if (mMaxLength != -1) {
            if (ARBEditText.filters != null) {
                mEditText.setFilters(ARBEditText.filters);
            }
        }

        // Places the cursor by hand on the first text line only. The touch x is moved into layout
        // coordinates by removing the left padding and adding the horizontal scroll. A touch past
        // the line's width puts the cursor at the end, and any other touch puts it one character
        // before the offset found. When the offset is 0, the selection is left as it was.
        mEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    EditText edtext = (EditText) v;

                    Layout layout = edtext.getLayout();

                    float x = event.getX() - mEditText.getTotalPaddingLeft() + mEditText.getScrollX();

                    int offset = layout.getOffsetForHorizontal(0, x);
                    if (offset > 0) {

                        if (x > layout.getLineMax(0))
                            edtext.setSelection(offset);// touch was after the end of text
                        else
                            edtext.setSelection(offset - 1);
                    }
                }

                // Consuming every touch stops the EditText's own touch handling from running after
                // this one.
                return true;
            }
        });

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btn_sign:

                // Toggles a leading minus: "-12" becomes "12", "12" becomes "-12", and empty text
                // becomes "-".
                if ((mEditText.getText() != null) && (mEditText.getText().length() != 0) && mEditText.getText().charAt(0) == '-') {

                    mEditText.getEditableText().delete(0, 1);

                } else {

                    mEditText.getEditableText().insert(0, "-");

                }

                break;

            case R.id.btn_decimal:

                // The separator always goes at the end of the text, not at the cursor. The input
                // type is plain text only around the append and is restored straight after.
                mEditText.getEditableText().delete(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                mEditText.getEditableText().append(String.valueOf(GlobalSettingsHub.getDecimalSeparator()));
                mEditText.setInputType(mInputType);
                break;

            case R.id.btn_done:

                Intent intent = new Intent();
                String value = mEditText.getText().toString();

                // An empty field is returned as "0", so the caller never receives an empty value.
                if (value.length() == 0) {
                    value = String.format("%d", 0);
                }

                intent.putExtra(RESULT_VALUE, value);
                intent.putExtra(ARG_VIEW_ID, mViewId);
                setResult(Activity.RESULT_OK, intent);
                // Clears the shared filters so that a later keypad does not pick them up.
                ARBEditText.filters = null;
                finish();

                break;

            case R.id.btn_delete:

                // A selection is deleted as a whole; otherwise one character before the cursor is
                // removed. With the cursor at 0, start is -1 and nothing is deleted.
                if (mEditText.getSelectionEnd() - mEditText.getSelectionStart() > 0) {
                    mEditText.getEditableText().delete(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
                } else {
                    int start = mEditText.getSelectionEnd() - 1;
                    int end = mEditText.getSelectionEnd();

                    if (start >= 0 && end <= mEditText.length())
                        mEditText.getEditableText().delete(mEditText.getSelectionEnd() - 1, mEditText.getSelectionEnd());
                }

                break;

            default:
                for (int i = 0; i < mNumberIds.length; i++) {
                    if (view.getId() == mNumberIds[i]) {
                        // Digits are appended at the end, not at the cursor: "12" with the cursor
                        // after "1" plus key 3 gives "123".
                        mEditText.getEditableText().delete(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
                        mEditText.getEditableText().append(String.valueOf(i));
                        break;
                    }
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent();
        // The view id is sent even on cancel, so the caller knows which field's keypad was
        // dismissed.
        intent.putExtra(ARG_VIEW_ID, mViewId);
        setResult(Activity.RESULT_CANCELED, intent);
        super.onBackPressed();

    }
}
