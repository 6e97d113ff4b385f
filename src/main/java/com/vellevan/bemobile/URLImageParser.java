package com.vellevan.bemobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class URLImageParser implements Html.ImageGetter {
    Context context;
    View container;

	/***
	 * Construct the URLImageParser which will execute AsyncTask and refresh the container
	 * @param t the TextView to refresh once an image is loaded
	 * @param c the context used for resources
	 */
	public URLImageParser(View t, Context c) {
	    this.context = c;
	    this.container = t;
	}

	@Override
	public Drawable getDrawable(String source) {
	    URLDrawable urlDrawable = new URLDrawable();
	
	    ImageGetterAsyncTask asyncTask = 
	        new ImageGetterAsyncTask( urlDrawable);
	
	    // placeholder bounds until the image is loaded
	    urlDrawable.setBounds(0, 0, 80, 999);
	    asyncTask.execute(source);
	
	    // return reference to URLDrawable which is updated with the actual image
	    // once it has been loaded
	    return urlDrawable;
	}
	
	
	class LoadImage extends AsyncTask<Object, Void, Bitmap> {
		private LevelListDrawable mDrawable;
		private static final String TAG = "TestImageGetter";
		
		
	    @Override
	    protected Bitmap doInBackground(Object... args) {
	        String source = (String) args[0];
	        mDrawable = (LevelListDrawable) args[1];
	        Log.d(TAG, "doInBackground " + source);
	        try {
	            InputStream is = new URL(source).openStream();
	            return BitmapFactory.decodeStream(is);
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return null;
	    }
		
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        Log.d(TAG, "onPostExecute drawable " + mDrawable);
	        Log.d(TAG, "onPostExecute bitmap " + bitmap);
	        if (bitmap != null) {
	            @SuppressWarnings("deprecation")
	            BitmapDrawable d = new BitmapDrawable(bitmap);
	            mDrawable.addLevel(1, 1, d);
	           float multiplier = context.getResources().getDisplayMetrics().density;
	           mDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
	            mDrawable.setLevel(1);
	            // re-set the text so the TextView picks up the loaded image
	            CharSequence t = ((TextView) container).getText();
	            ((TextView) container).setText(t);
	        }
	    }
	}
	public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable>{
		URLDrawable urlDrawable;
	
	    public ImageGetterAsyncTask(URLDrawable d){
	    	this.urlDrawable = d;
	    }
	
	    @Override
	    protected Drawable doInBackground(String... params) {
	        String source = params[0];
	        return fetchDrawable(source);
	    }
	    
	    @Override
	    protected void onPostExecute(Drawable result) {
	        if (result == null) {
	            return;
	        }
	        // set the correct bound according to the result from HTTP call
	        float multiplier = context.getResources().getDisplayMetrics().density;
	        urlDrawable.setBounds(0, 0, (int)(0+(result.getIntrinsicWidth()*multiplier)), (int)(0+(result.getIntrinsicHeight()*multiplier)));

	        // change the reference of the current drawable to the result from the HTTP call
	        urlDrawable.drawable = result;
	        // re-set the text so the TextView picks up the loaded image
	        CharSequence text = ((TextView)container).getText();
	        ((TextView)container).setText(text);
	    }
	
	    public Drawable fetchDrawable(String urlString) {
	    	// relative paths are resolved against the server address
	    	if(!urlString.contains("http")){
	    		urlString = context.getResources().getString(R.string.server_add) + urlString;
			}
	        try {
	            InputStream is = fetch(urlString);
	
	            Drawable drawable = Drawable.createFromStream(is, "src");
	            is.close();
	            float multiplier = context.getResources().getDisplayMetrics().density;
		        drawable.setBounds(0, 0, (int)(0+(drawable.getIntrinsicWidth()*multiplier)), (int)(0+(drawable.getIntrinsicHeight()*multiplier)));
	
	            return drawable;
	        } catch (Exception e) {
	            e.printStackTrace();
	            return null;
	        } 
	    }
	
	    private InputStream fetch(String urlString) throws MalformedURLException, IOException {
	        DefaultHttpClient httpClient = new DefaultHttpClient();
	        HttpGet request = new HttpGet(urlString);
	        HttpResponse response = httpClient.execute(request);
	        return response.getEntity().getContent();
	    }
	}
}
