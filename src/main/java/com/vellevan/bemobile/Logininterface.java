/*
 * Object made available to a WebView's JavaScript, whose setUserInfo lets page script store a
 * registration username and password in MainActivity2's static fields.
 */
package com.vellevan.bemobile;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class Logininterface {
    Context mContext;

   	WebView webc;

    /** Instantiate the interface and set the context */
    Logininterface(Context c, WebView wc) {
    	
        mContext = c;
        webc = wc;
    }

    @JavascriptInterface
    public void setUserInfo(String regusername, String regpassword) {
    	
    	MainActivity2.regusername = regusername;
    	MainActivity2.regpassword = regpassword;
    	
    }
    

}
