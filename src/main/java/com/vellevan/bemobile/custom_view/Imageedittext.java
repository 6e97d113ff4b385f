/*
 * Turns an emoticon code inserted into the field in one piece into an image shown in its place,
 * while the code's characters stay in the text. An input filter checks each insertion against the
 * codes in a static path-to-code table. On a match it records the code and its offset in shared
 * fields. The text watcher that runs after the edit finds the asset path by reverse lookup,
 * decodes the image from the app assets and sets an image span over the code. The filter must
 * record before the watcher runs, and a recorded code is cleared after one attempt.
 */
package com.vellevan.bemobile.custom_view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * EditText that replaces an inserted emoticon code with the matching image
 * from the assets.
 */
public class Imageedittext extends EditText {

	 private InputFilter filter;
	 /**
	  * Maps each asset path to the code that stands for it. Codes are looked up by value, so each
	  * code must appear once for the reverse search to return the right path. The map is static
	  * and shared by all instances; each constructor re-puts the same pairs, which leaves its
	  * contents unchanged.
	  */
	 static Map<String,String > map = new HashMap();
		private boolean statboo = false ;
		/**
		 * The code seen in the last matching insertion, waiting to be turned into an image. It is
		 * empty when nothing is pending, and emotifySpannable then does no work, since every code
		 * in the table is longer than one character.
		 */
		private String statstr = "" ;
		/** Where the pending code was inserted. */
		private int statpos = 0 ;


	    private static final String START_CHAR = "[";

	    private static final String END_CHAR = "]";

	    private static final String TAG = "com.vellevan.bemobile.custom_view.Imageedittext";

	public Imageedittext(Context context) {
		super(context);
		init();
	}

	public Imageedittext(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Imageedittext(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Fills the code table, then installs the filter and the watcher. The filter records a code
	 * during the edit and the watcher consumes it after the edit, so both must be in place for an
	 * image to appear. setFilters replaces any filters set earlier, such as a maximum length
	 * applied from XML by the superclass constructor.
	 */
	private void init() {

		// asset path -> emoticon code
		 map.put("emoticons/default/smile.gif", ":)");
		 map.put("emoticons/default/sad.gif", ":(");
		 map.put("emoticons/default/biggrin.gif", ":D");
		 map.put("emoticons/default/cry.gif", ":'(");
		 map.put("emoticons/default/huffy.gif", ":@");
		 map.put("emoticons/default/shocked.gif", ":o");
		 map.put("emoticons/default/tongue.gif", ":P");
		 map.put("emoticons/default/shy.gif", ":$");
		 map.put("emoticons/default/titter.gif", ";P");
		 map.put("emoticons/default/sweat.gif", ":L");
		 map.put("emoticons/default/mad.gif", ":Q");
		 map.put("emoticons/default/lol.gif", ":lol");
		 map.put("emoticons/default/loveliness.gif", ":loveliness:");
		 map.put("emoticons/default/funk.gif", ":funk:");
		 map.put("emoticons/default/curse.gif", ":curse:");
		 map.put("emoticons/default/dizzy.gif", ":dizzy:");
		 map.put("emoticons/default/shutup.gif", ":shutup:");
		 map.put("emoticons/default/sleepy.gif", ":sleepy:");
		 map.put("emoticons/default/hug.gif", ":hug:");
		 map.put("emoticons/default/victory.gif", ":victory:");
		 map.put("emoticons/default/time.gif", ":time:");
		 map.put("emoticons/default/kiss.gif", ":kiss:");
		 map.put("emoticons/default/handshake.gif", ":handshake");
		 map.put("emoticons/default/call.gif", ":call:");

		map.put("emoticons/default/face_34.gif", "{:1_81:}");
		map.put("emoticons/default/face_41.gif", "{:1_82:}");
		map.put("emoticons/default/face_02.gif", "{:1_85:}");
		map.put("emoticons/default/face_21.gif", "{:1_86:}");
		map.put("emoticons/default/face_32.gif", "{:1_87:}");
		map.put("emoticons/default/face_12.gif", "{:1_88:}");
		map.put("emoticons/default/face_44.gif", "{:1_89:}");
		map.put("emoticons/default/face_03.gif", "{:1_90:}");
		map.put("emoticons/default/face_36.gif", "{:1_91:}");
		map.put("emoticons/default/face_11.gif", "{:1_92:}");
		map.put("emoticons/default/face_05.gif", "{:1_93:}");
		map.put("emoticons/default/face_29.gif", "{:1_94:}");
		map.put("emoticons/default/face_43.gif", "{:1_95:}");
		map.put("emoticons/default/face_15.gif", "{:1_96:}");
		map.put("emoticons/default/face_25.gif", "{:1_97:}");
		map.put("emoticons/default/face_16.gif", "{:1_98:}");
		map.put("emoticons/default/face_19.gif", "{:1_99:}");
		map.put("emoticons/default/face_26.gif", "{:1_100:}");
		map.put("emoticons/default/face_13.gif", "{:1_101:}");
		map.put("emoticons/default/face_06.gif", "{:1_102:}");
		map.put("emoticons/default/face_04.gif", "{:1_103:}");
		map.put("emoticons/default/face_28.gif", "{:1_104:}");
		map.put("emoticons/default/face_31.gif", "{:1_105:}");
		map.put("emoticons/default/face_47.gif", "{:1_106:}");
		map.put("emoticons/default/face_14.gif", "{:1_107:}");
		map.put("emoticons/default/face_18.gif", "{:1_108:}");
		map.put("emoticons/default/face_08.gif", "{:1_109:}");
		map.put("emoticons/default/face_09.gif", "{:1_110:}");
		map.put("emoticons/default/face_42.gif", "{:1_111:}");
		map.put("emoticons/default/face_38.gif", "{:1_112:}");
		map.put("emoticons/default/face_24.gif", "{:1_113:}");
		map.put("emoticons/default/face_39.gif", "{:1_114:}");
		map.put("emoticons/default/face_07.gif", "{:1_115:}");
		map.put("emoticons/default/face_46.gif", "{:1_116:}");
		map.put("emoticons/default/face_23.gif", "{:1_117:}");
		map.put("emoticons/default/face_10.gif", "{:1_118:}");
		map.put("emoticons/default/face_17.gif", "{:1_119:}");
		map.put("emoticons/default/face_01.gif", "{:1_120:}");
		map.put("emoticons/default/face_30.gif", "{:1_121:}");
		map.put("emoticons/default/face_40.gif", "{:1_122:}");
		map.put("emoticons/default/face_35.gif", "{:1_123:}");
		map.put("emoticons/default/face_33.gif", "{:1_124:}");
		map.put("emoticons/default/face_20.gif", "{:1_125:}");
		map.put("emoticons/default/face_27.gif", "{:1_246:}");
		map.put("emoticons/default/face_37.gif", "{:1_247:}");

		map.put("emoticons/be/04.png", "{:7_206:}");
		map.put("emoticons/be/07.png", "{:7_207:}");
		map.put("emoticons/be/05.png", "{:7_208:}");
		map.put("emoticons/be/01.png", "{:7_209:}");
		map.put("emoticons/be/08.png", "{:7_210:}");
		map.put("emoticons/be/09.png", "{:7_211:}");
		map.put("emoticons/be/10.png", "{:7_212:}");
		map.put("emoticons/be/06.png", "{:7_213:}");
		map.put("emoticons/be/02.png", "{:7_214:}");
		map.put("emoticons/be/03.png", "{:7_215:}");

		map.put("emoticons/plastic_thing/emoji_3.jpg", "{:8_216:}");
		map.put("emoticons/plastic_thing/BE_11.jpg", "{:8_217:}");
		map.put("emoticons/plastic_thing/BE_9.jpg", "{:8_218:}");
		map.put("emoticons/plastic_thing/luison-4.jpg", "{:8_219:}");
		map.put("emoticons/plastic_thing/emoji_5.jpg", "{:8_220:}");
		map.put("emoticons/plastic_thing/luison-2.jpg", "{:8_221:}");
		map.put("emoticons/plastic_thing/emoji_4.jpg", "{:8_222:}");
		map.put("emoticons/plastic_thing/BE_14-1.jpg", "{:8_223:}");
		map.put("emoticons/plastic_thing/BE_2.jpg", "{:8_224:}");
		map.put("emoticons/plastic_thing/emoji_9.jpg", "{:8_225:}");
		map.put("emoticons/plastic_thing/BE_6.jpg", "{:8_226:}");
		map.put("emoticons/plastic_thing/BE_13-1.jpg", "{:8_227:}");
		map.put("emoticons/plastic_thing/BE_16B.jpg", "{:8_228:}");
		map.put("emoticons/plastic_thing/BE_7-1.jpg", "{:8_229:}");
		map.put("emoticons/plastic_thing/luison-1.jpg", "{:8_230:}");
		map.put("emoticons/plastic_thing/BE_13.jpg", "{:8_231:}");
		map.put("emoticons/plastic_thing/BE_8.jpg", "{:8_232:}");
		map.put("emoticons/plastic_thing/sailormoon-1.jpg", "{:8_233:}");
		map.put("emoticons/plastic_thing/emoji_1.jpg", "{:8_234:}");
		map.put("emoticons/plastic_thing/BE_10-1.jpg", "{:8_235:}");
		map.put("emoticons/plastic_thing/BE_4.jpg", "{:8_236:}");
		map.put("emoticons/plastic_thing/BE_3.jpg", "{:8_237:}");
		map.put("emoticons/plastic_thing/emoji_10.jpg", "{:8_238:}");
		map.put("emoticons/plastic_thing/emoji_2.jpg", "{:8_239:}");
		map.put("emoticons/plastic_thing/BE_17-1.jpg", "{:8_240:}");
		map.put("emoticons/plastic_thing/luison-3.jpg", "{:8_241:}");
		map.put("emoticons/plastic_thing/BE_16-1.jpg", "{:8_242:}");
		map.put("emoticons/plastic_thing/BE_20.jpg", "{:8_243:}");
		map.put("emoticons/plastic_thing/luison-5.jpg", "{:8_244:}");
		map.put("emoticons/plastic_thing/BE_11-1.jpg", "{:8_245:}");

		map.put("emoticons/mandycat/emoji_mandy6.png", "{:9_248:}");
		map.put("emoticons/mandycat/emoji_mandy5.png", "{:9_249:}");
		map.put("emoticons/mandycat/emoji_mandy10.png", "{:9_250:}");
		map.put("emoticons/mandycat/emoji_mandy4.png", "{:9_251:}");
		map.put("emoticons/mandycat/emoji_mandy8.png", "{:9_252:}");
		map.put("emoticons/mandycat/emoji_mandy1.png", "{:9_253:}");
		map.put("emoticons/mandycat/emoji_mandy9.png", "{:9_254:}");
		map.put("emoticons/mandycat/emoji_mandy3.png", "{:9_255:}");
		map.put("emoticons/mandycat/emoji_mandy2.png", "{:9_256:}");
		map.put("emoticons/mandycat/emoji_mandy7.png", "{:9_257:}");

		map.put("emoticons/tseasaipei/emoji_tsesaipei17.png", "{:10_258:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei14.png", "{:10_259:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei6.png", "{:10_260:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei13.png", "{:10_261:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei1.png", "{:10_262:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei9.png", "{:10_263:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei15.png", "{:10_264:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei3.png", "{:10_265:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei8.png", "{:10_266:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei20.png", "{:10_267:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei18.png", "{:10_268:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei16.png", "{:10_269:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei10.png", "{:10_270:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei11.png", "{:10_271:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei7.png", "{:10_272:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei2.png", "{:10_273:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei5.png", "{:10_274:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei12.png", "{:10_275:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei19.png", "{:10_276:}");
		map.put("emoticons/tseasaipei/emoji_tsesaipei4.png", "{:10_277:}");

		// Runs for each change before it is applied and returns null, so the text is kept exactly
		// as given. Only an insertion whose whole text equals a code counts. Typing ':' then ')'
		// as two keystrokes never matches, while inserting ":)" in one call does, and records the
		// code and dstart, its offset in the text.
		filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Deletions arrive with an empty source and leave any pending code in place.
				if(TextUtils.isEmpty(source)) {
					return null;
				}

				// remember an inserted emoticon code so it can be replaced by its image
				if (map.containsValue(source.toString())) {

					statboo = true ;
					statstr = source.toString();
					statpos = dstart;
				}
				return null;
			}
		};
		setFilters(new InputFilter[] { filter });
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// By this point the text contains the code that the filter recorded, starting at
				// statpos.
				emotifySpannable(s);
				emotifySpannable(new SpannableString(s.toString()));
			}
		});
	}

	/**
	 * Decodes the bytes as UTF-8 and returns the first code point in lowercase hex, so the bytes
	 * of "A" give "41". With empty input, codePointAt(0) throws; the catch prints the error and
	 * null is returned.
	 */
	public static String convert(byte[] bytes) {
		try {
			String up = new String(bytes, Charset.forName("UTF-8"));
			int[] newchar = toCodePointArray(up);
			for (int i = 0; i <newchar.length; i++) {
				Integer.toHexString(newchar[i]);

			}
			return Integer.toHexString(up.codePointAt(0));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}


	/**
	 * Splits a string into code points and joins each surrogate pair into one value. For example,
	 * "a" followed by U+1F600 is three chars but gives [0x61, 0x1F600]. The array is sized by
	 * codePointCount up front, and i advances by Character.charCount (2 for a supplementary code
	 * point, 1 otherwise), so j ends exactly at its length.
	 */
	public static int[] toCodePointArray(String str) {
		char[] ach = str.toCharArray();
		int len = ach.length;
		int[] acp = new int[Character.codePointCount(ach, 0, len)];
		int j = 0;
		for (int i = 0; i < len;) {
			int cp = Character.codePointAt(ach, i);
			acp[j] = cp;
			i += Character.charCount(cp);
			j++;
		}
		return acp;
	}
	/**
	 * Puts an image span over the pending code, then clears the pending state. Empty text returns
	 * early and keeps the code pending for the next change.
	 */
	private void emotifySpannable(Spannable spannable) {
			int length = spannable.length();
			int index = spannable.toString().indexOf(statstr);
			int start = 0;
			boolean finAdd = false;
			if (length <= 0){
				return;
			}else if(statstr.length()>1) {

					finAdd = true;
				// If the text no longer holds the code at or after statpos, start is -1. setSpan
				// then throws and the outer catch absorbs the error, and the pending code is still
				// dropped below.
				start = spannable.toString().indexOf(statstr, statpos);
			}
				if (finAdd) {

					String key = statstr;
					int keylen = key.length();
					// The span covers the code where it was inserted, not an earlier or later copy.
					// For ":)" inserted at 1 in "a:)b:)", start is 1 and end is 3.
					int end = keylen + start;
					try {
						AssetManager as = getContext().getAssets();
						InputStream ims = null;
						try {

							// The filter only records strings found among the map's values, so
							// this reverse lookup finds a path for any recorded code.
							ims = as.open(getKeyFromValue(key).toString());

						} catch (Exception ex) {
							ex.printStackTrace();
						}

						Drawable d = Drawable.createFromStream(ims, key);
						ims.close();

						// The image is drawn as a square two line heights on a side; with a line
						// height of 40 px it is 80 by 80. ALIGN_BOTTOM lines its bottom up with
						// the bottom of the line.
						d.setBounds(0, 0, getLineHeight() * 2, getLineHeight() * 2);
						// EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the image out
						// of the span, so the span stays on the code's own characters.
						spannable.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Cleared whether or not the image loaded, so each recorded code gets one
					// attempt and later edits do not span it again.
					statstr = "";
					statboo = false;
				}
	}


  /**
   * Linear reverse search that returns the first path whose code equals value, or null when none
   * does. Each code appears once in the table, so the first match is the only one.
   */
  public static Object getKeyFromValue(Object value) {
      for(Object key: map.keySet()) {
          if(map.get(key).equals(value)) {
              return key;
          }
      }
      return null;
  }
}
