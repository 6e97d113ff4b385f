/*
 * Previews a blog post being written or edited, lets the user pick its publish date and time, and
 * then publishes it or saves it as a draft. The preview HTML comes from posting the raw content in
 * the static cbstring to the server, and it is shown in a WebView. Publish and save run the page's
 * preview.get_content() script, which returns the content through getcon or getcondraft on the
 * "android" bridge, and those start background posts to the compose API. The date fields are
 * static and shared by every instance: they are filled from server time for a new post and from
 * the draft's dateline otherwise, and cleardraft resets them.
 */
package com.vellevan.bemobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBlogpreviewFrag extends allfrag {


    /**
     * Chosen publish time in device local time; month is 1-based (1–12), hour is 24-hour (0–23). A
     * pickeryear of 0 marks the date as not yet set on the draft path in onCreateView.
     */
    static Integer pickeryear = 0;
    static Integer pickermonth = 0;
    static Integer pickerday = 0;
    static Integer pickerhour = 0;
    static Integer pickermins = 0;


    /**
     * Static so cleardraft and the static savedraftasync can reach the title field.
     */
    static EditText newblogtitle;

    /**
     * Raw post content shared with NewBlogFrag; an empty string means nothing is loaded yet. It is
     * emptied after a successful publish or save and by cleardraft.
     */
    static String cbstring = "";
    /**
     * Post being edited, or null for a new post; its aid, title, content and dateline (Unix
     * seconds) keys are read.
     */
    static JSONObject draftjson;
    TextView txtpublish;
    TextView postdatetxt;

    /**
     * Publishing spinner, created on each publish tap and dismissed by publishblog.
     */
    static ProgressDialog progress;
    static WebView content;

    /**
     * When this is "draft", leaving through the save button first asks whether to save.
     */
    public static String btype ="";

    static Context context;

    ProgressBar newblogprevprog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // an edited post or draft keeps its own date, read in onCreateView
        if(draftjson==null)
            new getservertime().execute();
        else
            pickeryear = 0;
        // Runs on each attach only; coming back from the editor through the back stack recreates
        // the view without a new attach, so the edited content survives.
        cbstring = "";
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_newblogpreview, container,
                false);
        MainActivity2.changepage("newblogpreview", "");
        context = view.getContext();
        newblogprevprog = (ProgressBar) view.findViewById(R.id.newblogprevprog);
        newblogprevprog.setVisibility(View.VISIBLE);
        // The save button belongs to the activity layout, so its listener is replaced each time
        // this view is created.
        getActivity().findViewById(R.id.savemenubtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btype.equals("draft")){
                    new AlertDialog.Builder(context)
                            .setTitle("Save Draft")
                            .setMessage("Do you want to save this draft?")

                            .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only starts the page script; the post and the return to the
                                    // previous screen happen later in savedraftasync.
                                    savedraft();
                                }
                            })
                            .setNegativeButton("no", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Resets the shared static state so the next opening starts
                                    // blank.
                                    cleardraft();
                                    MainActivity2.fragman.popBackStack();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }else{
                    cleardraft();
                    MainActivity2.fragman.popBackStack();
                }
            }
        });

        content = (WebView) view.findViewById(R.id.newblogweb);
        // The fragment is exposed to page script as "android", which makes only the
        // @JavascriptInterface methods callable.
        content.getSettings().setJavaScriptEnabled(true);
        content.addJavascriptInterface(this, "android");

        content.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        content.getSettings().setAppCacheEnabled(false);
        content.getSettings().setAppCacheMaxSize(1);
        // CookieManager is process-wide, so this refuses and clears cookies for every WebView in
        // the app.
        CookieManager.getInstance().setAcceptCookie(false);
        CookieManager.getInstance().removeAllCookie();

        content.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                    // Loading is done: the spinner hides and publish is enabled by setting alpha
                    // 1, the value publishblog checks.
                    newblogprevprog.setVisibility(View.GONE);
                view.clearCache(true);
                txtpublish.setAlpha(1f);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true blocks every navigation away from the preview, so links on the
                // page do nothing.
                return true;
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                // True keeps key events away from the WebView's own handling.
                return true;
            }
        });


        newblogtitle = (EditText) view.findViewById(R.id.newblogtitle);

        txtpublish = (TextView) (getActivity()).findViewById(R.id.txtpublish);
        txtpublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static field is overwritten on each tap; only the newest dialog is dismissed
                // later.
                progress = new ProgressDialog(context);
                progress.setCancelable(false);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setMessage("Publishing...");
                progress.show();
                // The page script hands the content back through getcon, which the WebView calls
                // on its own background thread.
                content.loadUrl("javascript:android.getcon(preview.get_content())");
            }
        });
        // Dimmed until the preview finishes loading; 0.5 is the exact value publishblog treats as
        // not ready.
        txtpublish.setAlpha(.5f);
        postdatetxt = (TextView) view.findViewById(R.id.postdatetxt);
        postdatetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each picker change writes the static fields and refreshes postdatetxt at once,
                // so Done only refreshes and closes.
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.datetimepicker);
                dialog.setTitle("Custom Dialog");

                Button donebtn = (Button) dialog.findViewById(R.id.donebtn);
                donebtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setdatetime();
                        dialog.dismiss();
                    }
                });

                TimePicker tp = (TimePicker)dialog.findViewById(R.id.timePicker1);
                tp.setCurrentHour(pickerhour);
                tp.setCurrentMinute(pickermins);
                tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                        pickerhour = hourOfDay;
                        pickermins = minute;
                        setdatetime();
                    }
                });
                DatePicker dp = (DatePicker)dialog.findViewById(R.id.datePicker1);
                // DatePicker months are 0-based while pickermonth is 1-based, hence -1 here and +1
                // in the listener; March is stored as 3 and passed as 2.
                dp.init(pickeryear, pickermonth-1, pickerday, new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        pickeryear = year;
                        pickermonth = monthOfYear+1;
                        pickerday = dayOfMonth;
                        setdatetime();
                    }
                });
                dialog.show();
            }
        });

        // a tap on the preview (not a scroll) opens the editor
        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // A touch down arms a tap; more than three move events cancel it, so the
                    // fourth move turns the gesture into a scroll.
                    case MotionEvent.ACTION_DOWN:
                        clickact = true;
                        moveint = 0;
                        break;

                    case MotionEvent.ACTION_UP:
                        if(clickact) {
                            NewBlogFrag newBlogFrag = new NewBlogFrag();

                            // The current raw content reaches the editor through its static field
                            // before the transaction replaces this fragment.
                            NewBlogFrag.callbwebstr = cbstring;

                            MainActivity2.fragman.beginTransaction().replace(R.id.fragcontainer, newBlogFrag, "newblogfrag").addToBackStack("newblogfrag").commit();
                        }

                        break;

                    case MotionEvent.ACTION_MOVE:
                        moveint++;
                        if(moveint>3){
                            clickact=false;
                        }
                        break;
                }
                // Returning false lets the WebView still scroll and handle the touch.
                return false;
            }
        });

        if(draftjson!=null){


            try {
                // The draft's content is taken only when nothing is held yet, so content edited in
                // NewBlogFrag is not overwritten.
                if( cbstring==null || cbstring=="") {
                    cbstring = draftjson.getString("content");
                }
                // Only an empty title is filled from the draft.
                if(newblogtitle.getText().toString().equals("")){
                    newblogtitle.setText(draftjson.getString("title"));
                }
                // once for each opening: back from the editor, the chosen date stays
                if(pickeryear==0){


                    Calendar cal = Calendar.getInstance();
                    // Dateline is Unix seconds, multiplied by 1000 for milliseconds, and read in
                    // the device time zone.
                    cal.setTimeInMillis(Long.parseLong(draftjson.getString("dateline"))*1000);
                    pickeryear = cal.get(Calendar.YEAR);
                    pickermonth = cal.get(Calendar.MONTH)+1;
                    pickerday = cal.get(Calendar.DAY_OF_MONTH);
                    // HOUR runs 0–11, so PM adds 12: 3 PM gives HOUR 3 and then 15, noon gives 0
                    // and then 12, and midnight stays 0.
                    pickerhour = cal.get(Calendar.HOUR);
                    if(cal.get(Calendar.AM_PM)==Calendar.PM){
                        pickerhour+=12;
                    }
                    pickermins = cal.get(Calendar.MINUTE);


                    Log.i("emploghdjksa",""+pickeryear);
                    Log.i("emploghdjksa",""+pickermonth);
                    Log.i("emploghdjksa",""+pickerday);
                    Log.i("emploghdjksa",""+pickerhour);
                    Log.i("emploghdjksa",""+pickermins);
                    setdatetime();
                }
                else
                    setdatetime();
            }catch(Exception e){
                // A missing key or a bad number is only logged; the date fields keep their
                // previous values.
                Log.i("emplog","draft: "+e.toString());
                e.printStackTrace();
            }
        }else{
            newblogtitle.setText("");
            // For a new post the fields may still hold 0 here; getservertime sets them later and
            // calls setdatetime again.
            setdatetime();
        }
        Log.i("empllohfukds",cbstring);
        content.clearCache(true);
        // The preview is fetched again each time the view is created, using the current cbstring.
        new getpreview().execute();



        return view;
    }

 /**
  * Touch state for the current gesture, reset on each touch down.
  */
 boolean clickact = false;
    int moveint = 0;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);



    }

    /**
     * Needs content to have been set by onCreateView; the server base URL lets relative links in
     * the HTML resolve.
     */
    public static void callbkweb(String htmlstr) {
        Log.i("emplogjdksa","Dsada");
        content.loadDataWithBaseURL(MainActivity2.context.getResources().getString(R.string.server_add), htmlstr, "text/html", "UTF-8", null);
    }

    /**
     * Only the hour and minute are zero-padded: month 3, day 7, 9:05 becomes year-3-7 09:05:00.
     */
    public void setdatetime(){
        String pickhour="";
        String pickmins="";
        if(pickerhour<10){
            pickhour="0"+pickerhour;
        }else{
            pickhour = pickerhour+"";
        }
        if(pickermins<10){
            pickmins="0"+pickermins;
        }else{
            pickmins = pickermins+"";
        }
        postdatetxt.setText(pickeryear + "-" + pickermonth + "-" + pickerday + " " + pickhour + ":" + pickmins + ":00");
    }



    @JavascriptInterface
    public void getcon(String con){
        new publishblog().execute(con);
    }


    @JavascriptInterface
    public void getcondraft(String con){
        // With an empty title nothing is sent and no message is shown, so the screen stays open.
        if(newblogtitle.getText().toString().length()>0) {
            new savedraftasync().execute(con);
        }
    }

    private class publishblog extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            // Cancelling here means doInBackground and onPostExecute do not run, so nothing is
            // published before the preview loads.
            if (txtpublish.getAlpha() == .5) {
                // nothing is published before the preview has loaded
                progress.dismiss();
                cancel(true);
                return;
            }
        }

        @Override
        protected String doInBackground(String... con) {
            String pickhour="";
            String pickmins="";
            // Same padding as setdatetime, so the parser below gets two-digit hours and minutes.
            if(pickerhour<10){
                pickhour="0"+pickerhour;
            }else{
                pickhour = pickerhour+"";
            }
            if(pickermins<10){
                pickmins="0"+pickermins;
            }else{
                pickmins = pickermins+"";
            }

            Hashtable<String, String> pairs = new Hashtable<String, String>();
                // The aid is sent only when editing an existing post; a missing key is ignored.
                if(draftjson!=null){
                    try {
                        pairs.put("aid", draftjson.getString("aid"));
                    }catch (Exception e){

                    }
                }
            // Fallback used if parsing fails: the local time is sent without conversion.
            String newdatetime = pickeryear + "-" + pickermonth + "-" + pickerday + " " + pickhour + ":" + pickmins + ":00";

            try {
                SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormatLocal.setTimeZone(TimeZone.getDefault());
                // The time is parsed in the device zone and re-formatted in Asia/Hong_Kong
                // (UTC+8); 09:05 on a UTC device is sent as 17:05.
                Date localDate = dateFormatLocal.parse(pickeryear + "-" + pickermonth + "-" + pickerday + " " + pickhour + ":" + pickmins + ":00");

                TimeZone HKTimeZone = TimeZone.getTimeZone("Asia/Hong_Kong");
                SimpleDateFormat dateFormatHK = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormatHK.setTimeZone(HKTimeZone);
                newdatetime = dateFormatHK.format(localDate);


            }catch (java.text.ParseException e) {
                e.printStackTrace();
                Toast.makeText(context.getApplicationContext(), "Error: " + pickeryear + "-" + pickermonth + "-" + pickerday + " " + pickhour + ":" + pickmins + ":00", Toast.LENGTH_LONG).show();
            }

                pairs.put("title", newblogtitle.getText().toString());
                pairs.put("content", con[0]);
                pairs.put("dateline", newdatetime);
                // Status 0 here and 22 in savedraftasync are the only difference in the fields the
                // two posts send.
                pairs.put("article_status", "0");
                pairs.put("token", MainActivity2.devicetoken);

                return conhttp("/api.php?mod=blogazine.compose", pairs, "post", "test");
        }

        @Override
        protected void onPostExecute(String arr) {
            progress.dismiss();
            try {
                JSONObject json = new JSONObject(arr);
                // On success the content is emptied and the fragment leaves; otherwise the
                // server's error text is shown, and a reply that is not JSON gives the generic
                // message.
                if(json.getString("success").equals("yes")) {
                    cbstring = "";
                    MainActivity2.fragman.popBackStack();
                }else{
                    Toast.makeText(context.getApplicationContext(), json.getString("error"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context.getApplicationContext(), "The post was not published.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the raw cbstring to the preview page; an IO error leaves the result empty, so a blank
     * page is loaded.
     */
    private class getpreview extends AsyncTask<String, String, String> {
        String state = "";
        ProgressDialog progress;

        protected String doInBackground(String... pass) {
            HttpClient client;

            String result = "";
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>(1);
                params.add(new BasicNameValuePair("content", cbstring));
                client = new DefaultHttpClient();
                HttpPost httpPost = null;

                httpPost = new HttpPost(getResources().getString(R.string.server_addlogin) +  "/mobile/blog/app_preview.php");
                httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

                HttpResponse response = client.execute(httpPost);
                HttpEntity entity = response.getEntity();
                result = EntityUtils.toString(entity);
            } catch (IOException e) {
            }
            vlog(result);


            return result;
        }

        protected void onPostExecute(String json) {
            try {
                    // A failure here, such as a fragment no longer attached when getResources
                    // runs, is ignored and the spinner stays.
                    content.loadDataWithBaseURL(getResources().getString(R.string.server_add), json, "text/html", "UTF-8", null);

            } catch (Exception e) {

            }
        }

        protected void onPreExecute() {

        }
    }

    /**
     * As a static nested class it reads only the static fields, including the title field.
     */
    private static class savedraftasync extends AsyncTask<String, String, String> {

        ProgressDialog progress;

        protected void onPreExecute() {
            // It has its own spinner, separate from the static publishing one.
            progress = new ProgressDialog(context);
            progress.setMessage("Saving draft...");
            progress.setCancelable(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String pickhour="";
            String pickmins="";

            if(pickerhour<10){
                pickhour="0"+pickerhour;
            }else{
                pickhour = pickerhour+"";
            }
            if(pickermins<10){
                pickmins="0"+pickermins;
            }else{
                pickmins = pickermins+"";
            }
            Hashtable<String, String> pairs = new Hashtable<String, String>();
            String newdatetime = pickeryear + "-" + pickermonth + "-" + pickerday + " " + pickhour + ":" + pickmins + ":00";

            try {
                SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormatLocal.setTimeZone(TimeZone.getDefault());
                Date localDate = dateFormatLocal.parse(pickeryear + "-" + pickermonth + "-" + pickerday + " " + pickhour + ":" + pickmins + ":00");

                TimeZone HKTimeZone = TimeZone.getTimeZone("Asia/Hong_Kong");
                SimpleDateFormat dateFormatHK = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormatHK.setTimeZone(HKTimeZone);
                newdatetime = dateFormatHK.format(localDate);


            }catch (java.text.ParseException e) {
                e.printStackTrace();
                Toast.makeText(context.getApplicationContext(), "Error: " + pickeryear + "-" + pickermonth + "-" + pickerday + " " + pickhour + ":" + pickmins + ":00", Toast.LENGTH_LONG).show();
            }


            if(draftjson!=null){
                try {
                    pairs.put("aid", draftjson.getString("aid"));
                }catch (Exception e){

                }
            }
            pairs.put("title", newblogtitle.getText().toString());
            pairs.put("content", params[0]);
            pairs.put("dateline", newdatetime);
            // Draft status; the other fields are built as in publishblog.
            pairs.put("article_status", "22");
            pairs.put("token", MainActivity2.devicetoken);

            return conhttp("/api.php?mod=blogazine.compose", pairs, "post", "chkdrbk");
        }

        protected void onPostExecute(String result) {
            progress.dismiss();
            try {
                JSONObject json = new JSONObject(result);
                if (json.getString("success").equals("yes")) {
                    // A saved draft empties the content and leaves, as publishing does.
                    cbstring = "";
                    MainActivity2.fragman.popBackStack();
                }
                else
                    Toast.makeText(context.getApplicationContext(), json.getString("error"), Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context.getApplicationContext(), "The draft was not saved.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Same flow as the publish tap, but the content returns through getcondraft.
     */
    public static void savedraft(){
        content.loadUrl("javascript:android.getcondraft(preview.get_content())");
    }

    /**
     * Sets the date fields from the server's "datetime" value, in Unix seconds, read in the device
     * time zone.
     */
    private class getservertime extends AsyncTask<String, String, String> {
        String state = "";
        ProgressDialog progress;

        protected String doInBackground(String... pass) {
            Log.i("emplogjdlsa","ccc2");
            Hashtable<String, String> pairs = new Hashtable<String, String>();

            pairs.put("token",MainActivity2.devicetoken);
            return conhttp("/api.php?mod=mobile.get_server_time", pairs, "post", "chkr");
        }

        protected void onPostExecute(String result) {

            try {

                JSONObject json = new JSONObject(result);

                // A reply without success "yes" leaves the fields untouched.
                if (json.getString("success").equals("yes")) {


                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(Long.parseLong(json.getString("datetime"))*1000);


                    pickeryear = cal.get(Calendar.YEAR);

                    pickermonth = cal.get(Calendar.MONTH)+1;
                    pickerday = cal.get(Calendar.DAY_OF_MONTH);
                    pickerhour = cal.get(Calendar.HOUR);
                    pickermins = cal.get(Calendar.MINUTE);
                    // Same 12-hour to 24-hour step as the draft path: 3 PM becomes 15.
                    if(cal.get(Calendar.AM_PM)==Calendar.PM){
                        pickerhour+=12;
                    }

                    setdatetime();

                }


            } catch (Exception e) {
                e.printStackTrace();
                // A network, JSON or number error falls back to the device clock; setdatetime is
                // not called, so the label keeps its earlier text.
                Calendar cal = Calendar.getInstance();
                pickeryear = cal.get(Calendar.YEAR);

                pickermonth = cal.get(Calendar.MONTH)+1;
                pickerday = cal.get(Calendar.DAY_OF_MONTH);
                pickerhour = cal.get(Calendar.HOUR);
                pickermins = cal.get(Calendar.MINUTE);
                if(cal.get(Calendar.AM_PM)==Calendar.PM){
                    pickerhour+=12;
                }


            }
        }

        protected void onPreExecute() {
            Log.i("emplogjdlsa","ccc");

        }
    }

    /**
     * Zeroes the date so the next draft opening reads its own dateline; draftjson and btype are
     * left as they are.
     */
    public static void cleardraft(){
        cbstring = "";
        pickeryear=0;
        pickermonth=0;
        pickerday=0;
        pickerhour=0;
        pickermins=0;

        newblogtitle.setText("");

    }
}
