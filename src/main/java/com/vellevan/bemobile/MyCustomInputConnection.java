/*
 * Input connection that turns a one-character backward delete from the keyboard into a DEL key
 * press sent to the target view, and passes every other deleteSurroundingText call on to
 * BaseInputConnection unchanged.
 */
package com.vellevan.bemobile;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;

public class MyCustomInputConnection extends BaseInputConnection  implements InputConnection {

        public MyCustomInputConnection(View targetView, boolean fullEditor) {
                super(targetView, fullEditor);
                Log.i("empldjisa", "dsadsa4");
        }

	@Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // A single-character backward delete is sent as a DEL key press
                if (beforeLength == 1 && afterLength == 0) {
                        // With &&, the UP event is sent only if the DOWN event was accepted, and
                        // true is returned only when both were.
                        Log.i("empldjisa", "dsadsa5");
                        // ACTION_DOWN, then the matching ACTION_UP, so the key is released
                        return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                                && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                }
                // Reached for any other pair, such as beforeLength 2 or afterLength 1, where the
                // base class deletes the text itself.
                Log.i("empldjisa", "dsadsa6");
                return super.deleteSurroundingText(beforeLength, afterLength);
        }

}
