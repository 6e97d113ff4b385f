/*
 * When attached, reports the "BLOG" page to MainActivity2 and inflates the blog header, wiring its
 * four labels to one listener that passes each clicked label's tag to changetype. The subscription
 * label is hidden when no device token is set.
 */
package com.vellevan.bemobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class BlogFragdb2 extends SuperFrag {

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MainActivity2.changepage("BLOG","");

        header =  getActivity().getLayoutInflater().inflate(R.layout.header_blog,null,false);
        txtall = (TextView) header.findViewById(R.id.txtall);
        txtbecb= (TextView)header.findViewById(R.id.txtbecb);
        txtbefb= (TextView)header.findViewById(R.id.txtbefb);
        txtsub= (TextView)header.findViewById(R.id.txtsub);
        if(MainActivity2.devicetoken.equals("")){
            txtsub.setVisibility(txtsub.GONE);
        }

        // One listener serves all four labels; they differ only by the tag each carries, which
        // changetype receives as text.
        View.OnClickListener al = new View.OnClickListener() {
            public void onClick(View v) {
                changetype(v.getTag().toString());
            }
        };


        txtall.setOnClickListener(al);
        txtbecb.setOnClickListener(al);
        txtbefb.setOnClickListener(al);
        txtsub.setOnClickListener(al);


    }



    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);






    }

}
