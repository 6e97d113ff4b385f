/*
 * Button whose text is drawn in the EB Garamond font bundled in the app assets.
 */
package com.vellevan.bemobile.custom_view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * To update font of button
 */
public class BeButton extends Button {
	
	public BeButton(Context context) {
        super(context);
        init();
    }

    public BeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Loads the font from assets again for each instance; every constructor calls this after
     * super.
     */
    private void init() {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/EBGaramond.otf"));
    }

    /**
     * Always false, so checks of isInEditMode on this view see a running app.
     */
    @Override
    public boolean isInEditMode() {
        return false;
    }

}
