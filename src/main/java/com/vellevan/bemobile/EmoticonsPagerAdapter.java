package com.vellevan.bemobile;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * Pager of five fixed emoticon pages. Each page is a grid built from a hard-coded list of relative
 * image paths. The list passed to the constructor is stored but never read when pages are built.
 */
public class EmoticonsPagerAdapter extends PagerAdapter 
{
    EmoticonsGridAdapter.KeyClickListener mListener;
    FragmentActivity mActivity;
    ArrayList<String> emoticons;

    public EmoticonsPagerAdapter(FragmentActivity activity, ArrayList<String> paths, EmoticonsGridAdapter.KeyClickListener listener)
    {
        emoticons = paths;
        mActivity = activity;
        mListener = listener;
    }

    @Override
    public int getCount() {
        // Must equal the number of cases in instantiateItem. A position with no case still gets a
        // page, but its grid receives an empty list and shows nothing.
        return 5;  // 5 pages to show
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page view itself as the key, so identity is enough
        // to match a view to its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(View collection, int position) 
    {
        // No parent is passed, so the view is not attached here. It is added to the pager
        // explicitly just before returning.
        View v = mActivity.getLayoutInflater().inflate(R.layout.emoticons_grid, null);
        
        // A new list is built on every call. A page that the pager destroyed and later recreates
        // gets a fresh list rather than sharing one.
        ArrayList<String> test = new ArrayList<String>();
        
        switch (position) 
        {
                // The order of the add calls is the order the icons appear in the grid. Page 0
                // holds 69 paths, page 1 holds 10, page 2 holds 30, page 3 holds 10 and page 4
                // holds 20.
                case 0:
                	// default BE emoticons
                	test.add("emoticons/default/smile.gif");
                	test.add("emoticons/default/sad.gif");
                	test.add("emoticons/default/biggrin.gif");
                	test.add("emoticons/default/cry.gif");
                	test.add("emoticons/default/huffy.gif");
                	test.add("emoticons/default/shocked.gif");
                	test.add("emoticons/default/tongue.gif");
                	test.add("emoticons/default/shy.gif");
                	test.add("emoticons/default/titter.gif");
                	test.add("emoticons/default/sweat.gif");
                	test.add("emoticons/default/mad.gif");
                	test.add("emoticons/default/lol.gif");
                	test.add("emoticons/default/loveliness.gif");
                	test.add("emoticons/default/funk.gif");
                	test.add("emoticons/default/curse.gif");
                	test.add("emoticons/default/dizzy.gif");
                	test.add("emoticons/default/shutup.gif");
                	test.add("emoticons/default/sleepy.gif");
                	test.add("emoticons/default/hug.gif");
                	test.add("emoticons/default/victory.gif");
                	test.add("emoticons/default/time.gif");
                	test.add("emoticons/default/kiss.gif");
                	test.add("emoticons/default/handshake.gif");
                	test.add("emoticons/default/call.gif");
                	test.add("emoticons/default/face_34.gif");
                	test.add("emoticons/default/face_41.gif");
                	test.add("emoticons/default/face_02.gif");
                	test.add("emoticons/default/face_21.gif");
                	test.add("emoticons/default/face_32.gif");
                	test.add("emoticons/default/face_12.gif");
                	test.add("emoticons/default/face_44.gif");
                	test.add("emoticons/default/face_03.gif");
                	test.add("emoticons/default/face_36.gif");
                	test.add("emoticons/default/face_11.gif");
                	test.add("emoticons/default/face_05.gif");
                	test.add("emoticons/default/face_29.gif");
                	test.add("emoticons/default/face_43.gif");
                	test.add("emoticons/default/face_15.gif");
                	test.add("emoticons/default/face_25.gif");
                	test.add("emoticons/default/face_16.gif");
                	test.add("emoticons/default/face_19.gif");
                	test.add("emoticons/default/face_26.gif");
                	test.add("emoticons/default/face_13.gif");
                	test.add("emoticons/default/face_06.gif");
                	test.add("emoticons/default/face_04.gif");
                	test.add("emoticons/default/face_28.gif");
                	test.add("emoticons/default/face_31.gif");
                	test.add("emoticons/default/face_47.gif");
                	test.add("emoticons/default/face_14.gif");
                	test.add("emoticons/default/face_18.gif");
                	test.add("emoticons/default/face_08.gif");
                	test.add("emoticons/default/face_09.gif");
                	test.add("emoticons/default/face_42.gif");
                	test.add("emoticons/default/face_38.gif");
                	test.add("emoticons/default/face_24.gif");
                	test.add("emoticons/default/face_39.gif");
                	test.add("emoticons/default/face_07.gif");
                	test.add("emoticons/default/face_46.gif");
                	test.add("emoticons/default/face_23.gif");
                	test.add("emoticons/default/face_10.gif");
                	test.add("emoticons/default/face_17.gif");
                	test.add("emoticons/default/face_01.gif");
                	test.add("emoticons/default/face_30.gif");
                	test.add("emoticons/default/face_40.gif");
                	test.add("emoticons/default/face_35.gif");
                	test.add("emoticons/default/face_33.gif");
                	test.add("emoticons/default/face_20.gif");
                	test.add("emoticons/default/face_27.gif");
                	test.add("emoticons/default/face_37.gif");
                    break;
                    
                case 1:
                	// be emoticons
                	test.add("emoticons/be/01.png");
                	test.add("emoticons/be/02.png");
                	test.add("emoticons/be/03.png");
                	test.add("emoticons/be/04.png");
                	test.add("emoticons/be/05.png");
                	test.add("emoticons/be/06.png");
                	test.add("emoticons/be/07.png");
                	test.add("emoticons/be/08.png");
                	test.add("emoticons/be/09.png");
					test.add("emoticons/be/10.png");
					break;
					
                case 2:
                	// plastic thing emoticons
                	test.add("emoticons/plastic_thing/emoji_3.jpg");
                	test.add("emoticons/plastic_thing/BE_11.jpg");
                	test.add("emoticons/plastic_thing/BE_9.jpg");
                	test.add("emoticons/plastic_thing/luison-4.jpg");
                	test.add("emoticons/plastic_thing/emoji_5.jpg");
                	test.add("emoticons/plastic_thing/luison-2.jpg");
                	test.add("emoticons/plastic_thing/emoji_4.jpg");
                	test.add("emoticons/plastic_thing/BE_14-1.jpg");
                	test.add("emoticons/plastic_thing/BE_2.jpg");
                	test.add("emoticons/plastic_thing/emoji_9.jpg");
                	test.add("emoticons/plastic_thing/BE_6.jpg");
                	test.add("emoticons/plastic_thing/BE_13-1.jpg");
                	test.add("emoticons/plastic_thing/BE_16B.jpg");
                	test.add("emoticons/plastic_thing/BE_7-1.jpg");
                	test.add("emoticons/plastic_thing/luison-1.jpg");
                	test.add("emoticons/plastic_thing/BE_13.jpg");
                	test.add("emoticons/plastic_thing/BE_8.jpg");
                	test.add("emoticons/plastic_thing/sailormoon-1.jpg");
                	test.add("emoticons/plastic_thing/emoji_1.jpg");
                	test.add("emoticons/plastic_thing/BE_10-1.jpg");
                	test.add("emoticons/plastic_thing/BE_4.jpg");
                	test.add("emoticons/plastic_thing/BE_3.jpg");
                	test.add("emoticons/plastic_thing/emoji_10.jpg");
                	test.add("emoticons/plastic_thing/emoji_2.jpg");
                	test.add("emoticons/plastic_thing/BE_17-1.jpg");
                	test.add("emoticons/plastic_thing/luison-3.jpg");
                	test.add("emoticons/plastic_thing/BE_16-1.jpg");
                	test.add("emoticons/plastic_thing/BE_20.jpg");
                	test.add("emoticons/plastic_thing/luison-5.jpg");
                	test.add("emoticons/plastic_thing/BE_11-1.jpg");
                    break;
                    
                case 3:
                	// mandycat emoticons
                	test.add("emoticons/mandycat/emoji_mandy6.png");
                	test.add("emoticons/mandycat/emoji_mandy5.png");
                	test.add("emoticons/mandycat/emoji_mandy10.png");
                	test.add("emoticons/mandycat/emoji_mandy4.png");
                	test.add("emoticons/mandycat/emoji_mandy8.png");
                	test.add("emoticons/mandycat/emoji_mandy1.png");
                	test.add("emoticons/mandycat/emoji_mandy9.png");
                	test.add("emoticons/mandycat/emoji_mandy3.png");
                	test.add("emoticons/mandycat/emoji_mandy2.png");
                	test.add("emoticons/mandycat/emoji_mandy7.png");
                    break;
                    
                case 4:
                	// tseasaipei emoticons
                	test.add("emoticons/tseasaipei/emoji_tsesaipei17.png");
                	test.add("emoticons/tseasaipei/emoji_tsesaipei14.png");
                	test.add("emoticons/tseasaipei/emoji_tsesaipei6.png");
                	test.add("emoticons/tseasaipei/emoji_tsesaipei13.png");
                	test.add("emoticons/tseasaipei/emoji_tsesaipei1.png");
                	test.add("emoticons/tseasaipei/emoji_tsesaipei9.png");
                	test.add("emoticons/tseasaipei/emoji_tsesaipei15.png");
                	test.add("emoticons/tseasaipei/emoji_tsesaipei3.png");
                	test.add("emoticons/tseasaipei/emoji_tsesaipei8.png");
                	test.add("emoticons/tseasaipei/emoji_tsesaipei20.png");
					test.add("emoticons/tseasaipei/emoji_tsesaipei18.png");
					test.add("emoticons/tseasaipei/emoji_tsesaipei16.png");
					test.add("emoticons/tseasaipei/emoji_tsesaipei10.png");
					test.add("emoticons/tseasaipei/emoji_tsesaipei11.png");
					test.add("emoticons/tseasaipei/emoji_tsesaipei7.png");
					test.add("emoticons/tseasaipei/emoji_tsesaipei2.png");
					test.add("emoticons/tseasaipei/emoji_tsesaipei5.png");
					test.add("emoticons/tseasaipei/emoji_tsesaipei12.png");
					test.add("emoticons/tseasaipei/emoji_tsesaipei19.png");
					test.add("emoticons/tseasaipei/emoji_tsesaipei4.png");
	                break;
        }
        GridView gridview = (GridView) v.findViewById(R.id.emoticons_grid);
        // Every grid gets the same listener passed to this pager, plus its own page index. The
        // application context is passed rather than the activity.
        gridview.setAdapter(new EmoticonsGridAdapter(mActivity.getApplicationContext(), test, position, mListener));
        ((ViewPager) collection).addView(v);
        return v;
    }
	/**
	 * Undoes instantiateItem. The key is the View added there, so it can be removed directly.
	 */
	@Override
	public void destroyItem(View collection, int position, Object object) {
		((ViewPager) collection).removeView((View) object);
	}
}
