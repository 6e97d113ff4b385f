/*
 * Callback contract whose single method, doBack, handles a back press.
 */
package com.vellevan.bemobile;

public interface OnBackPressedListener {
    public void doBack();
}
