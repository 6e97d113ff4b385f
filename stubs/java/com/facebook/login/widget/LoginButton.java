// Stand-in for the Facebook SDK: the "Log in with Facebook" button, usable from layout XML.
// Sign-in is not available here: a click reports onError(FacebookException) to the callback
// given to registerCallback (after any OnClickListener the app set).
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private static final String LABEL = "Log in with Facebook";

    private Fragment fragment;
    private List<String> permissions = new ArrayList<String>();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
        setText(LABEL);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(LABEL);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = new ArrayList<String>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (callback != null) {
            callback.onError(new FacebookException("Facebook sign-in is not available"));
        }
        return true;
    }
}
