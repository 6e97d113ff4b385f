package com.vellevan.bemobile.custom_view;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

/**
 * Input connection that logs each call at warning level under TAG and then delegates to
 * BaseInputConnection. The exceptions are the methods below that return a fixed result, swallow a
 * commit or turn a backspace into key events.
 */
public class MyCustomInputConnection extends BaseInputConnection {

    /**
     * Instance field, but every instance logs under the same tag.
     */
    String TAG = "emplog" ;

    public MyCustomInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    /** @return Should return true if batch edit mode was started OR if no-op. */
    public boolean beginBatchEdit() {
        Log.w(TAG, "beginBatchEdit");

        return super.beginBatchEdit();
    }

    /** @return Should return true if batch edit mode was ended OR if no-op. */
    public boolean endBatchEdit() {
        Log.w(TAG, "endBatchEdit");
        return super.endBatchEdit();

    }

    /**
     * If the cursor holds a committed string (committed with commitText(),
     * setComposingText(), setComposingRegion(), or finishComposingText(), this
     * function will untag the string as a composing string.
     *
     * @return Should return true on success (or if no-op). Should return false,
     *         if input connection is no longer valid.
     */
    public boolean finishComposingText() {
        Log.w(TAG, "finishComposingText");
        return super.finishComposingText();
    }

    public boolean reportFullscreenMode(boolean enabled) {
        Log.w(TAG, "reportFullscreenMode" + enabled);
        return super.reportFullscreenMode(enabled);

    }

    /**
     * @param reqModes The desired modes to retrieve.
     * @return Should return 0 on failure (or if no-op.)
     */
    public int getCursorCapsMode(int reqModes) {
        Log.w(TAG, "getCursorCapsMode(" + reqModes + ")");
        return super.getCursorCapsMode(reqModes);
    }

    /**
     * Report current ExtractedText parameters.
     */
    public ExtractedText getExtractedText(ExtractedTextRequest extreq, int flags) {
        Log.w(TAG, "getExtractedText" + extreq + "," + flags);
        return super.getExtractedText(extreq, flags);
    }

    /**
     * Always reports the fixed text "t" as the current selection.
     *
     * @param flags Supplies additional options controlling how the text is
     *            returned. May be 0 or
     *            {@link android.view.inputmethod.InputConnection#GET_TEXT_WITH_STYLES}
     *
     */
    @Override
    public CharSequence getSelectedText(int flags) {

        // The IME sees a one-character selection even when nothing is selected.
        return "t";
    }

    /**
     * Get <var>n</var> characters of text after the current cursor
     * position.
     *
     * @param n The desired size to retrieve.
     * @param flags Additional options controlling the text being returned. May
     *            be 0 or
     *            {@link android.view.inputmethod.InputConnection#GET_TEXT_WITH_STYLES}
     *
     */
    public CharSequence getTextAfterCursor(int n, int flags) {
        Log.w(TAG, "getTextAfterCursor(" + n + "," + flags + ")");
        return super.getTextAfterCursor(n, flags);
    }

    /**
     * Get <var>n</var> characters of text before the current cursor
     * position.
     *
     * @param n The desired size to retrieve.
     * @param flags Additional options controlling the text being returned. May
     *            be 0 or
     *            {@link android.view.inputmethod.InputConnection#GET_TEXT_WITH_STYLES}
     *
     */
    public CharSequence getTextBeforeCursor(int n, int flags) {
        Log.w(TAG, "getTextBeforeCursor(" + n + "," + flags + ")");
        return super.getTextBeforeCursor(n, flags);
    }

    /**
     * Performs a context menu action on the field.
     *
     * @return Return true on success (or if no-op). Return false if the
     *         particular action id is not supported in the current editor
     *
     */
    public boolean performContextMenuAction(int id) {
        Log.w(TAG, "performContextMenuAction" + id);
        return super.performContextMenuAction(id);
    }

    /**
     * API to send private commands from an input method to its connected
     * editor.
     *
     * @param action Name of the command to be performed.
     * @param data Any data to include with the command.
     * @return Return true on success (or if no-op). Return false if the input
     *         connection is no longer valid.
     */
    public boolean performPrivateCommand(String action, Bundle data) {
        Log.w(TAG, "performPrivateCommand" + action + "," + data);
        return super.performPrivateCommand(action, data);
    }



    /**
     * Commit text to the text box and set the new cursor position. Text whose
     * part between the cursor position and its end contains a newline is
     * swallowed.
     *
     * @param text The text to commit
     * @param newCursorPosition The desired cursor position.
     */
    public boolean commitText(CharSequence text, int newCursorPosition) {
        Log.w(TAG, "commitText(\"" + text + "\", " + newCursorPosition + ")");

        // A null text throws here, after the log line has printed "null".
        int textLen = text.length();
        // Checks the text between the requested cursor position and the end of the text. A
        // position equal to the length always commits. For "ab\ncd" with newCursorPosition 1, the
        // range 1..5 is "b\ncd", which has a newline, so nothing is committed.
        if (newCursorPosition != textLen) {
            // subSequence needs both bounds within 0..textLen, so the position is clamped to
            // that range: a negative one checks the whole text, one past the end checks nothing.
            int sstart = Math.max(0, Math.min(newCursorPosition, textLen));
            int send = Math.min(Math.max(newCursorPosition, textLen), textLen);
            CharSequence newln = text.subSequence(sstart, send);
            int nlind = newln.toString().indexOf('\n');
            // Reports success, so the IME treats the swallowed text as committed.
            if (nlind != -1)
                return true;
        }

        return super.commitText(text, newCursorPosition);
    }

    /**
     * Delete <var>leftLength</var> characters of text before the current cursor
     * position, and delete <var>rightLength</var> characters of text after the
     * current cursor position, excluding the selection.
     *
     * @param leftLength The number of characters to delete before the cursor
     *            position.
     * @param rightLength The number of characters to delete after the current
     *            cursor position.
     */
    public boolean deleteSurroundingText(int leftLength, int rightLength) {
        Log.w(TAG, "deleteSurroundingText(" + leftLength + "," + rightLength + ")");
        // Backspace
        if (leftLength == 1 && rightLength == 0) {
            // Send a "delete" key down and, if that succeeded, key up event
            boolean cond1 = super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            // A lone backspace becomes a DEL key down and up through super.sendKeyEvent. The
            // editor's key handling then does the delete, and the logging override of sendKeyEvent
            // is bypassed. The up event is sent only when the down event returned true.
            return cond1 && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }

        // Any other count, including a backspace that also removes text after the cursor, is
        // deleted directly.
        return super.deleteSurroundingText(leftLength, rightLength);
    }

    /**
     * Have the editor perform an action it has said it can do.
     *
     * @param actionCode This must be one of the action constants for
     *            EditorInfo, such as
     *            {@link android.view.inputmethod.EditorInfo#IME_ACTION_GO}.
     * @return Return true on success (or if no-op). Return false if
     *         input connection is no longer valid or EditorInfo does not
     *         support performing this action.
     */
    public boolean performEditorAction(int actionCode) {
        Log.w(TAG, "performEditorAction(" + actionCode + ")");
        return super.performEditorAction(actionCode);
    }

    /**
     * Handle a key event from the user interface that the IME isn't taking care
     * of.
     *
     * @param event The key event that is to be sent as input.
     * @return Return true on success (or if no-op). Return false if
     *         input connection is no longer valid or key events are not
     *         supported.
     */
    public boolean sendKeyEvent(KeyEvent event) {
        Log.w(TAG, "sendKeyEvent(" + event + ")");
        return super.sendKeyEvent(event);
    }

    /**
     * Clear the given meta key pressed states in the given input connection.
     *
     * @param states The states to be cleared, may be one or more bits as
     *            defined in {@link android.view.KeyEvent}.
     * @return Return true on success (or if no-op). Return false if input
     *         connection is no longer valid.
     */
    public boolean clearMetaKeyStates(int states) {
        Log.w(TAG, "clearMetaKeyStates " + states);
        return super.clearMetaKeyStates(states);
    }

    /**
     * Notifies the IME that the user has chosen a completion that came from one
     * of the IME's displayed completions.
     *
     * @param text the completion text chosen by the user
     * @return Return true on success (or if no-op). Return false if input
     *         connection is no longer valid.
     */
    public boolean commitCompletion(CompletionInfo text) {
        Log.w(TAG, "commitCompletion " + text);
        return super.commitCompletion(text);
    }

    /**
     * Ignores the correction and reports success.
     *
     * @param correctionInfo the correction chosen by the user
     * @return always true
     */
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        return true;
    }

    /**
     * Replace the currently composing text with the given text, and set the new
     * cursor position.
     *
     * @param text The composing text with styling represented by spans.
     * @param newCursorPosition The new cursor position around the text.
     * @return Return true on success (or if no-op). Return false if the input
     *         connection is no longer valid.
     */
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        Log.w(TAG, "setComposingText(\"" + text + "\", " + newCursorPosition + ")");
        return super.setComposingText(text, newCursorPosition);
    }

    /**
     * Set the selection of the text editor. To set the cursor position, start
     * and end should have the same value.
     *
     * @see android.text.Selection#setSelection(Spannable, int, int)
     * @param start The new selection start location.
     * @param end The new selection end location.
     * @return Return true on success (or if no-op). Return false if the input
     *         connection is no longer valid.
     */
    public boolean setSelection(int start, int end) {
        Log.w(TAG, "setSelection" + start + "," + end);
        return super.setSelection(start, end);
    }

    /**
     * Ignores the requested composing region and reports success.
     *
     * @param start The position in the text at which the composing region
     *            begins.
     * @param end The position in the text at which the composing region ends.
     * @return always true
     */
    public boolean setComposingRegion(int start, int end) {
        // The log line does not include start or end.
        Log.w(TAG, "setComposingRegion(\"\", )");
        return true;
    }
}
