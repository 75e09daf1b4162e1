// Stand-in for com.utils.NewTransferInterface of the bundled safe-keyboard library (not served by
// any registry): the callbacks a com.safeview.safeEditText makes to its screen.
package com.utils;

public interface NewTransferInterface {

    void finishDown();

    /** The keyboard's exit key was pressed. */
    void ExitDown();

    void CapsLockDown(int style);

    void AnimSetDown(int style);

    void ChangeModeDown(int style);

    /** The keyboard was shown (true) or hidden (false). */
    void change(boolean ring);
}
