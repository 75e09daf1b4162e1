// Stand-in for com.safeview.safeEditText, the password field of the bundled safe-keyboard library
// (not served by any registry). The library's own on-screen keyboard is not reproduced: text comes
// from the system input method, and the field reports to its NewTransferInterface when it gains
// or loses focus (keyboard shown / hidden) and when the input method's action key, labelled with
// the exit text, is pressed. The keyboard adds no cipher of its own: getEncryptStr hands on the
// input as typed, and the caller wraps it with com.microsoft.RSA.
package com.safeview;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.utils.NewTransferInterface;

public class safeEditText extends EditText {
    private boolean safeSoftKeyBoard = false;
    private NewTransferInterface newInterface;

    public safeEditText(Context context) {
        super(context);
        init();
    }

    public safeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public safeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                if (safeSoftKeyBoard && newInterface != null) {
                    newInterface.change(hasFocus);
                }
            }
        });
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (safeSoftKeyBoard && actionId == EditorInfo.IME_ACTION_DONE && newInterface != null) {
                    newInterface.ExitDown();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * @param safeKeyBoard input counts as safe-keyboard input
     * @param hideText     the input is shown masked
     * @param xmlName      the library's keyboard layout name (the stand-in has no keyboard layout)
     */
    public void initMe(boolean safeKeyBoard, boolean hideText, String xmlName) {
        this.safeSoftKeyBoard = safeKeyBoard;
        if (hideText) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /** The library's keyboard skin; the system input method has none to choose. */
    public void setUIType(int type) {
    }

    /** The activity that would host the library's keyboard window; the system one needs none. */
    public void setCallParent(Activity parent) {
    }

    public void setNewInterface(NewTransferInterface newInterface) {
        this.newInterface = newInterface;
    }

    /**
     * The exit key's label goes to the input method's action key; the close key has no system
     * counterpart.
     */
    public void setExitShowText(String exitText, String closeText) {
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setImeActionLabel(exitText, EditorInfo.IME_ACTION_DONE);
    }

    public void setTextMaxLen(int maxLen) {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
    }

    /** Fixed or shuffled key order per keyboard page; the system input method has fixed keys. */
    public void setIsOrdered(boolean[] ordered) {
    }

    /** Drops what was typed. */
    public void cleanData() {
        if (getText() != null) {
            getText().clear();
        }
    }

    public boolean isSafeSoftKeyBoard() {
        return safeSoftKeyBoard;
    }

    public String getEncryptStr() {
        return getText() == null ? "" : getText().toString();
    }
}
