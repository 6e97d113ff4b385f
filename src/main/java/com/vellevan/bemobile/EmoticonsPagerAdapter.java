/*
 * Shows a ViewPager of five emoticon pages, each a grid of image paths grouped by set. The pager
 * calls instantiateItem with a position, which inflates the emoticons_grid layout and picks that
 * position's hard-coded path list. The list, the page index and the shared click listener then go
 * to a new EmoticonsGridAdapter on the page's GridView, so a tap is reported by the grid adapter
 * and not by this class. Each page's key object is its own view, which the pager adds when the
 * page is created and removes when the page is destroyed.
 */
package com.vellevan.bemobile;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * Pager adapter whose key object for a page is the inflated page view itself; isViewFromObject and
 * destroyItem both rely on that, so instantiateItem must keep returning the view it adds.
 */
public class EmoticonsPagerAdapter extends PagerAdapter 
{
    /**
     * Handed unchanged to every page's EmoticonsGridAdapter, so one listener receives clicks from
     * all five pages.
     */
    EmoticonsGridAdapter.KeyClickListener mListener;
    /**
     * Used only for its layout inflater and its application context when a page is built.
     */
    FragmentActivity mActivity;
    /**
     * Set from the constructor's paths argument; the page lists in instantiateItem are built
     * locally and do not read this field.
     */
    ArrayList<String> emoticons;

    /**
     * Stores the three references as given; the list is assigned, not copied, so later changes the
     * caller makes to it show through the field.
     */
    public EmoticonsPagerAdapter(FragmentActivity activity, ArrayList<String> paths, EmoticonsGridAdapter.KeyClickListener listener)
    {
        emoticons = paths;
        mActivity = activity;
        mListener = listener;
    }

    @Override
    public int getCount() {
        // Must match the cases in instantiateItem: positions 0 to 4 each have a group, so a larger
        // count would add pages with empty grids and a smaller one would hide the last groups.
        return 5;  // 5 pages to show
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity is enough because instantiateItem returns the page view itself as the key
        // object.
        return view == object;
    }

    @Override
    public Object instantiateItem(View collection, int position) 
    {
        // Inflated without a parent so it is not attached here; it is attached to the pager by
        // addView below, once its grid is set up.
        View v = mActivity.getLayoutInflater().inflate(R.layout.emoticons_grid, null);
        
        // A new list on every call, so a page that was destroyed and built again gets its paths
        // afresh.
        ArrayList<String> pagepaths = new ArrayList<String>();
        
        // The position selects one hard-coded group: 0 has 69 paths, 1 and 3 have 10 each, 2 has
        // 30 and 4 has 20. There is no default case, so any other position leaves the list empty.
        switch (position) 
        {
                // The order of these adds is the order the list is handed to the grid adapter, so
                // moving a line moves that emoticon's place in the list.
                case 0:
                	// default BE emoticons
                	pagepaths.add("emoticons/default/smile.gif");
                	pagepaths.add("emoticons/default/sad.gif");
                	pagepaths.add("emoticons/default/biggrin.gif");
                	pagepaths.add("emoticons/default/cry.gif");
                	pagepaths.add("emoticons/default/huffy.gif");
                	pagepaths.add("emoticons/default/shocked.gif");
                	pagepaths.add("emoticons/default/tongue.gif");
                	pagepaths.add("emoticons/default/shy.gif");
                	pagepaths.add("emoticons/default/titter.gif");
                	pagepaths.add("emoticons/default/sweat.gif");
                	pagepaths.add("emoticons/default/mad.gif");
                	pagepaths.add("emoticons/default/lol.gif");
                	pagepaths.add("emoticons/default/loveliness.gif");
                	pagepaths.add("emoticons/default/funk.gif");
                	pagepaths.add("emoticons/default/curse.gif");
                	pagepaths.add("emoticons/default/dizzy.gif");
                	pagepaths.add("emoticons/default/shutup.gif");
                	pagepaths.add("emoticons/default/sleepy.gif");
                	pagepaths.add("emoticons/default/hug.gif");
                	pagepaths.add("emoticons/default/victory.gif");
                	pagepaths.add("emoticons/default/time.gif");
                	pagepaths.add("emoticons/default/kiss.gif");
                	pagepaths.add("emoticons/default/handshake.gif");
                	pagepaths.add("emoticons/default/call.gif");
                	pagepaths.add("emoticons/default/face_34.gif");
                	pagepaths.add("emoticons/default/face_41.gif");
                	pagepaths.add("emoticons/default/face_02.gif");
                	pagepaths.add("emoticons/default/face_21.gif");
                	pagepaths.add("emoticons/default/face_32.gif");
                	pagepaths.add("emoticons/default/face_12.gif");
                	pagepaths.add("emoticons/default/face_44.gif");
                	pagepaths.add("emoticons/default/face_03.gif");
                	pagepaths.add("emoticons/default/face_36.gif");
                	pagepaths.add("emoticons/default/face_11.gif");
                	pagepaths.add("emoticons/default/face_05.gif");
                	pagepaths.add("emoticons/default/face_29.gif");
                	pagepaths.add("emoticons/default/face_43.gif");
                	pagepaths.add("emoticons/default/face_15.gif");
                	pagepaths.add("emoticons/default/face_25.gif");
                	pagepaths.add("emoticons/default/face_16.gif");
                	pagepaths.add("emoticons/default/face_19.gif");
                	pagepaths.add("emoticons/default/face_26.gif");
                	pagepaths.add("emoticons/default/face_13.gif");
                	pagepaths.add("emoticons/default/face_06.gif");
                	pagepaths.add("emoticons/default/face_04.gif");
                	pagepaths.add("emoticons/default/face_28.gif");
                	pagepaths.add("emoticons/default/face_31.gif");
                	pagepaths.add("emoticons/default/face_47.gif");
                	pagepaths.add("emoticons/default/face_14.gif");
                	pagepaths.add("emoticons/default/face_18.gif");
                	pagepaths.add("emoticons/default/face_08.gif");
                	pagepaths.add("emoticons/default/face_09.gif");
                	pagepaths.add("emoticons/default/face_42.gif");
                	pagepaths.add("emoticons/default/face_38.gif");
                	pagepaths.add("emoticons/default/face_24.gif");
                	pagepaths.add("emoticons/default/face_39.gif");
                	pagepaths.add("emoticons/default/face_07.gif");
                	pagepaths.add("emoticons/default/face_46.gif");
                	pagepaths.add("emoticons/default/face_23.gif");
                	pagepaths.add("emoticons/default/face_10.gif");
                	pagepaths.add("emoticons/default/face_17.gif");
                	pagepaths.add("emoticons/default/face_01.gif");
                	pagepaths.add("emoticons/default/face_30.gif");
                	pagepaths.add("emoticons/default/face_40.gif");
                	pagepaths.add("emoticons/default/face_35.gif");
                	pagepaths.add("emoticons/default/face_33.gif");
                	pagepaths.add("emoticons/default/face_20.gif");
                	pagepaths.add("emoticons/default/face_27.gif");
                	pagepaths.add("emoticons/default/face_37.gif");
                    break;
                    
                case 1:
                	// be emoticons
                	pagepaths.add("emoticons/be/01.png");
                	pagepaths.add("emoticons/be/02.png");
                	pagepaths.add("emoticons/be/03.png");
                	pagepaths.add("emoticons/be/04.png");
                	pagepaths.add("emoticons/be/05.png");
                	pagepaths.add("emoticons/be/06.png");
                	pagepaths.add("emoticons/be/07.png");
                	pagepaths.add("emoticons/be/08.png");
                	pagepaths.add("emoticons/be/09.png");
					pagepaths.add("emoticons/be/10.png");
					break;
					
                case 2:
                	// plastic thing emoticons
                	pagepaths.add("emoticons/plastic_thing/emoji_3.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_11.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_9.jpg");
                	pagepaths.add("emoticons/plastic_thing/luison-4.jpg");
                	pagepaths.add("emoticons/plastic_thing/emoji_5.jpg");
                	pagepaths.add("emoticons/plastic_thing/luison-2.jpg");
                	pagepaths.add("emoticons/plastic_thing/emoji_4.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_14-1.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_2.jpg");
                	pagepaths.add("emoticons/plastic_thing/emoji_9.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_6.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_13-1.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_16B.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_7-1.jpg");
                	pagepaths.add("emoticons/plastic_thing/luison-1.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_13.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_8.jpg");
                	pagepaths.add("emoticons/plastic_thing/sailormoon-1.jpg");
                	pagepaths.add("emoticons/plastic_thing/emoji_1.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_10-1.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_4.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_3.jpg");
                	pagepaths.add("emoticons/plastic_thing/emoji_10.jpg");
                	pagepaths.add("emoticons/plastic_thing/emoji_2.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_17-1.jpg");
                	pagepaths.add("emoticons/plastic_thing/luison-3.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_16-1.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_20.jpg");
                	pagepaths.add("emoticons/plastic_thing/luison-5.jpg");
                	pagepaths.add("emoticons/plastic_thing/BE_11-1.jpg");
                    break;
                    
                case 3:
                	// mandycat emoticons
                	pagepaths.add("emoticons/mandycat/emoji_mandy6.png");
                	pagepaths.add("emoticons/mandycat/emoji_mandy5.png");
                	pagepaths.add("emoticons/mandycat/emoji_mandy10.png");
                	pagepaths.add("emoticons/mandycat/emoji_mandy4.png");
                	pagepaths.add("emoticons/mandycat/emoji_mandy8.png");
                	pagepaths.add("emoticons/mandycat/emoji_mandy1.png");
                	pagepaths.add("emoticons/mandycat/emoji_mandy9.png");
                	pagepaths.add("emoticons/mandycat/emoji_mandy3.png");
                	pagepaths.add("emoticons/mandycat/emoji_mandy2.png");
                	pagepaths.add("emoticons/mandycat/emoji_mandy7.png");
                    break;
                    
                case 4:
                	// tseasaipei emoticons
                	pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei17.png");
                	pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei14.png");
                	pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei6.png");
                	pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei13.png");
                	pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei1.png");
                	pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei9.png");
                	pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei15.png");
                	pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei3.png");
                	pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei8.png");
                	pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei20.png");
					pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei18.png");
					pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei16.png");
					pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei10.png");
					pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei11.png");
					pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei7.png");
					pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei2.png");
					pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei5.png");
					pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei12.png");
					pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei19.png");
					pagepaths.add("emoticons/tseasaipei/emoji_tsesaipei4.png");
	                break;
        }
        // Looked up inside the just-inflated page rather than in the activity, because every page
        // has its own grid with the same id.
        GridView gridview = (GridView) v.findViewById(R.id.emoticons_grid);
        // The grid adapter gets the application context, the page's own path list, its position
        // and the shared listener, so it can tell which page a tapped path came from.
        gridview.setAdapter(new EmoticonsGridAdapter(mActivity.getApplicationContext(), pagepaths, position, mListener));
        ((ViewPager) collection).addView(v);
        // Returning the view makes it the key object that isViewFromObject compares and
        // destroyItem casts back.
        return v;
    }
	/**
	 * Removes the same view that instantiateItem added; the cast holds because the key object is
	 * always that page view.
	 */
	@Override
	public void destroyItem(View collection, int position, Object object) {
		((ViewPager) collection).removeView((View) object);
	}
}
