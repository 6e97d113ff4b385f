/*
 * Shows a password-reset form and sends its email and username to the server. The close icon and a
 * successful reply both pop the back stack. Tapping the submit text starts the callfor task. It
 * reads both fields on the UI thread, fetches the API reply in the background, and then parses it
 * back on the UI thread. The task depends on the context and the two EditText fields that
 * onCreateView sets, so it can only run after the view exists.
 */
package com.vellevan.bemobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetFrag extends Fragment {

	Context context;
	EditText foruseremail;
	EditText forusername;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
    	
        View rootView = inflater.inflate(R.layout.fragment_forget, container, false);
        
        ImageView closefor = (ImageView) rootView.findViewById(R.id.loginclose);
        
        closefor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
        
        MainActivity2.changepage("FORGET", "");
        
        // Kept so the task can build its ProgressDialog and its toasts after onCreateView has
        // returned.
        context = rootView.getContext();
        
        TextView forsub = (TextView) rootView.findViewById(R.id.forsub);
    	
        forsub.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The thread-pool executor lets this request run alongside other AsyncTasks
				// instead of waiting behind them; no arguments are passed and doInBackground
				// ignores them.
				new callfor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
        
        forusername = (EditText) rootView.findViewById(R.id.forgotuser);
        foruseremail = (EditText) rootView.findViewById(R.id.forgoremail);
        
        return rootView;
    }
    
	private class callfor extends AsyncTask<String, String, String> {

    	ProgressDialog progress;
    	String email;
    	String username;
    	
 		@Override
		protected void onPreExecute() {
 
 			// The text is copied here, on the UI thread, because doInBackground must not touch the
 			// views.
 			email = foruseremail.getText().toString();
 			username = forusername.getText().toString();
 			
		    progress = new ProgressDialog(context);
			progress.setMessage("Processing...");
			// Not cancelable, so the spinner stays up until onPostExecute dismisses it.
			progress.setCancelable(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
			
		}

		@Override
		protected String doInBackground(String... args) {
	    	
			// stays empty when the request fails
			StringBuilder stringBuilder = new StringBuilder();
			
		    try {
		    	
		    	// Both values are URL-encoded so spaces or '&' cannot break the query; for example
		    	// "a b&c" becomes "a+b%26c".
		    	URL url = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=user.forget_password&email="+URLEncoder.encode(email, "UTF-8")+"&username="+URLEncoder.encode(username, "UTF-8"));
		    	InputStream in = url.openConnection().getInputStream();
		    	BufferedInputStream buf = new BufferedInputStream(in);
		    	ByteArrayOutputStream bo = new ByteArrayOutputStream();
		    	
		    	int i = 0;
		    	byte[] buffer = new byte[50];

		    	// read returns the byte count filled, up to 50, or -1 at end of stream; only those
		    	// bytes are copied.
		    	while((i = buf.read(buffer, 0, buffer.length)) != -1){
		    		bo.write(buffer, 0, i);
		    		
		    	}

		    	// Bytes are decoded with the platform default charset.
		    	stringBuilder = new StringBuilder(new String(bo.toByteArray()));

		    	in.close();
		    	buf.close();

		    	} catch (IOException e) {

		    		// On failure the empty builder is returned, which onPostExecute reports
		    		// through its JSONException path.
		    		Log.d("newsjson error", "Error: " + e);
		    		
		    	}
		    	
		        return stringBuilder.toString();     
		}
 
		@Override
		protected void onPostExecute(String result) {
			
	        // Dismissed before parsing so the spinner closes on every outcome.
	        progress.dismiss();
	        
			JSONObject jObject;
			
			try {
				jObject = new JSONObject(result);
 
				// getString throws JSONException when "success" is absent, which lands in the same
				// catch as unparsable input.
				String checkmsg = jObject.getString("success");
				
				if(checkmsg.equals("yes")){
					
					getActivity().getSupportFragmentManager().popBackStack();
					
				}else{
					
					// Any value other than "yes" shows the server's "error" text.
					CharSequence text = jObject.getString("error");
	
					Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
					
				}
				
			} catch (JSONException e) {
				// no answer or not one that can be read
				Toast.makeText(context.getApplicationContext(), "Password reset failed.", Toast.LENGTH_LONG).show();
			}
				
		}
    	
    }

}
