/*
 * Login screen offering a Facebook login button and a username and password form. A successful
 * Facebook login passes the user id and access token to MainActivity2.fblogin. Pressing done on
 * the password field calls the activity's loginapp with this fragment's view. The callback manager
 * created in onCreateView has to receive onActivityResult so that the Facebook SDK can finish a
 * login started from this fragment.
 */
package com.vellevan.bemobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

public class LoginFrag extends Fragment {

	CallbackManager callbackManager;
	
    
    @Override 
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	            Bundle savedInstanceState) 
	    {

	    final View rootView = inflater.inflate(R.layout.fragment_login, container, false);
	    
        // Allows every operation on the main thread, including network access. The policy stays on
        // the UI thread after this fragment is gone.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        callbackManager = CallbackManager.Factory.create();


        LoginButton authButton = (LoginButton)rootView.findViewById(R.id.authButton);
        // The SDK then starts login from this fragment, so the result comes back to this
        // fragment's onActivityResult.
        authButton.setFragment(this);

        final android.view.ViewGroup.LayoutParams fparam = authButton.getLayoutParams();
        // Changes the existing LayoutParams object in place, so the full width applies at the next
        // layout pass.
        fparam.width =  ViewGroup.LayoutParams.MATCH_PARENT;
        
        
        authButton.setPermissions(Arrays.asList("public_profile", "user_status"));
        authButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i("emplogfb", loginResult.toString());

                // fblogin receives the Facebook user id first and the token second.
                new MainActivity2.fblogin().execute(loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                Log.i("emplogfb","cancel");
            }
            
            @Override
            public void onError(FacebookException exception) {
            	Log.i("emplogfb",exception.toString());
            }
            
        });




        ImageView closebtn = (ImageView)rootView.findViewById(R.id.loginclose);
        closebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	
            	// Popping the back stack returns to the screen shown before login.
            	MainActivity2.fragman.popBackStack();
            }
            });

       
	    
	    final EditText username = (EditText) rootView.findViewById(R.id.loginuser);
		final EditText password = (EditText) rootView.findViewById(R.id.loginpassword);
		
		username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
         	   if ( view.hasFocus() ) {
         		 // Resize mode shrinks the window when the keyboard opens so the fields stay
         		 // visible. The password field sets the same mode.
         		 getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
         	   }
            }
		});
		 
		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(View view, boolean hasFocus) {
      	   if ( view.hasFocus() ) {
      		 getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      	   }
         }

		});
		
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	         @Override
	         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	           // IME_NULL covers the Enter key. Returning false leaves the action unconsumed, so
	           // default handling still runs.
	           if ((actionId == EditorInfo.IME_ACTION_DONE)||(actionId == EditorInfo.IME_NULL)) {

	           ((MainActivity2)getActivity()).loginapp(rootView);

	           }
	           return false;
	       }

		});
	    
	    
	    MainActivity2.changepage("LOGIN", "");
		
		

		return rootView;
	}
	    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    
    @Override
    public void onPause() {
        super.onPause();

        
    }
    
    @Override
    public void onDestroy() {
    
    	super.onDestroy();
   
    }
	

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
		
	}
	

	@Override
	public void onResume() {
	    super.onResume();
		


	}    

}
