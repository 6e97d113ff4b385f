/*
 * Composes a reply to a forum thread, optionally quoting one post whose author, time and text come
 * from static fields that a caller fills in before showing the page. The text field starts from
 * messbody, and the header's txtpost sends it through sendreply, which prefixes the blockquote
 * from quote() when quomes is set. After a successful post, MainActivity2.cooldown is set for 30
 * seconds, the thread page in fragtemp gets one more reply and is marked as replied, and the back
 * stack pops. Emoticons come from a popup pager. Pictures come from the gallery or camera through
 * MainActivity2's activity result into setimguri or setimg, and both emoticons and pictures are
 * inserted at the cursor of the static commentfield.
 */
package com.vellevan.bemobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to a forum thread (back stack "detailreply") or quote of one post ("quotemessage"):
 * page "REPLY", posted with the header's txtpost, the quote above the text.
 */
public class ReplyFragemo extends allfrag implements EmoticonsGridAdapter.KeyClickListener {

	/** Text of the quoted post; also set from the page through the "Android" bridge. */
	static String quomes = "";
	/**
	 * Sent as the "tid" parameter of the post; fid goes as "fid", with null sent as "".
	 */
	static String tid = "";
	static String fid = "";
	/** Body typed so far in the thread's comment field. */
	static String messbody = "";
	/** Nickname of the quoted post's author. */
	static String touserid = "";
	/**
	 * quote() parses this with Long.parseLong, so it must hold a number whenever quomes is not
	 * empty.
	 */
	static String dateline = "";
	/**
	 * Shown as the author in the quote's header line.
	 */
	static String nickname = "";
	static String pid = "";
	/** The thread page to come back to. */
	static ForumpostFrag fragtemp;

	/**
	 * Static so the static uploadimg task and picture callbacks can show toasts and reach the
	 * field.
	 */
	static Context context;
	static EditText commentfield;
	/**
	 * Set on each camera tap and read back by setimg.
	 */
	static File camerafile;
	/**
	 * Belongs to this page only and is dismissed in onDestroyView.
	 */
	PopupWindow popupWindow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_reply, container, false);
		context = view.getContext();
		MainActivity2.changepage("REPLY", "");
		commentfield = (EditText) view.findViewById(R.id.commentfield);
		commentfield.setText(messbody);
		// Puts the cursor after any text carried over from the thread page, so typing continues at
		// the end.
		commentfield.setSelection(commentfield.length());
		// The quote preview appears only when a post is being quoted; Html.fromHtml renders the
		// blockquote built by quote().
		if (!quomes.equals("")) {
			TextView quote = (TextView) view.findViewById(R.id.replyquote);
			quote.setText(Html.fromHtml(quote()));
			quote.setVisibility(View.VISIBLE);
		}

		// Inflated without a parent because it lives in a PopupWindow, not in the fragment's
		// layout.
		View popUpView = inflater.inflate(R.layout.emoticons_popup, null);
		final ViewPager pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
		pager.setAdapter(new EmoticonsPagerAdapter(getActivity(), new ArrayList<String>(), this));
		int[] cats = {R.id.emocat1, R.id.emocat2, R.id.emocat3, R.id.emocat4, R.id.emocat5};
		for (int i = 0; i < cats.length; i++) {
			final int page = i;
			popUpView.findViewById(cats[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
		}
		// Sized to the keyboard_height dimension and not focusable, so the comment field keeps the
		// focus while emoticons are picked.
		popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.keyboard_height), false);
		view.findViewById(R.id.emoticons_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
				}
			}
		});

		view.findViewById(R.id.replygallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				getActivity().startActivityForResult(i, 0);
			}
		});
		view.findViewById(R.id.replycamera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				camerafile = new File(getActivity().getExternalCacheDir(), "reply.jpg");
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camerafile));
				getActivity().startActivityForResult(i, 1);
			}
		});

		// The send handler posts only when the alpha is exactly 1.0f, so it is reset here for this
		// page.
		MainActivity2.txtpost.setAlpha(1.0f);
		MainActivity2.txtpost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order: logged in, at least 3 characters after trimming (so "ab
				// " is refused), no cooldown, and no send in flight.
				if (MainActivity2.devicetoken.equals("")) {
					Toast.makeText(context.getApplicationContext(), "Please login first", Toast.LENGTH_SHORT).show();
				} else if (commentfield.getText().toString().trim().length() < 3) {
					Toast.makeText(context.getApplicationContext(), "Atlest 3 characters required.", Toast.LENGTH_SHORT).show();
				} else if (MainActivity2.cooldown) {
					Toast.makeText(context.getApplicationContext(), "Please wait 30 secs.", Toast.LENGTH_SHORT).show();
				} else if (MainActivity2.txtpost.getAlpha() == 1.0f) {
					MainActivity2.txtpost.setAlpha(0.5f);
					// Only the trimmed typed text is passed; sendreply adds the quote in the
					// background.
					new sendreply().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentfield.getText().toString().trim());
				}
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The popup is attached to the activity's window, so without this it would stay on screen
		// after the page is left.
		popupWindow.dismiss();
	}

	/** The quoted post as it goes above the reply. */
	String quote() {
		// quomes is HTML-encoded so its text shows literally inside the blockquote; the nickname
		// and date are inserted as they are.
		return "<blockquote>" + nickname + " 發表於 " + getDate(Long.parseLong(dateline), "yyyy-M-d HH:mm") + "<br />"
				+ TextUtils.htmlEncode(quomes) + "</blockquote>";
	}

	@Override
	public void keyClickedIndex(String index, int length) {
		// The pager reports an emoticon key that is looked up in InboxmessageFrag.map; keys with
		// no entry insert nothing.
		String icons = InboxmessageFrag.map.get(index);
		if (icons != null) {
			commentfield.getText().insert(commentfield.getSelectionStart(), icons);
		}
	}

	private class sendreply extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... body) {
			// quomes of a page post arrives late through the bridge: read it now
			String message = quomes.equals("") ? body[0] : quote() + body[0];
			Hashtable<String, String> map = new Hashtable<String, String>();
			map.put("token", MainActivity2.devicetoken);
			map.put("message", message);
			map.put("fid", fid == null ? "" : fid);
			map.put("tid", tid);
			return conhttp("/api.php?mod=forum.post_thread", map, "post", "no");
		}

		@Override
		protected void onPostExecute(String result) {
			// Restored first so a failed post can be retried.
			MainActivity2.txtpost.setAlpha(1.0f);
			try {
				JSONObject rr = new JSONObject(result);
				if (rr.getString("success").equals("yes")) {
					// The Handler runs on the main thread and clears the flag after 30000 ms;
					// until then the send handler refuses with a toast.
					MainActivity2.cooldown = true;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							MainActivity2.cooldown = false;
						}
					}, 30000);
					// Updates the thread page it returns to; treplies must parse as an int, so "4"
					// becomes "5".
					fragtemp.replayer = "yes";
					fragtemp.treplies = String.valueOf(Integer.parseInt(fragtemp.treplies) + 1);
					Toast.makeText(context.getApplicationContext(), "Reply posted.", Toast.LENGTH_LONG).show();
					MainActivity2.fragman.popBackStack();
				} else {
					Toast.makeText(context.getApplicationContext(), rr.getString("error"), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				Toast.makeText(context.getApplicationContext(), "Please wait for 30 seconds.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/** A picture picked from the gallery (MainActivity2.onActivityResult, request 0). */
	static void setimguri(Uri uri) {
		try {
			// The picture is decoded here on the UI thread and the task gets the Bitmap.
			new uploadimg().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri)));
		} catch (Exception e) {
			Toast.makeText(context.getApplicationContext(), "Cannot read the picture.", Toast.LENGTH_SHORT).show();
		}
	}

	/** A picture taken with the camera (MainActivity2.onActivityResult, request 1). */
	static void setimg() {
		// Decodes the camera's output file by path.
		new uploadimg().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BitmapFactory.decodeFile(camerafile.getPath()));
	}

	/** Uploads the picture (objects.upload_image) and puts it into the text at the cursor. */
	static class uploadimg extends AsyncTask<Bitmap, String, String> {
		@Override
		protected String doInBackground(Bitmap... img) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Compressed at quality 80 without resizing, then base64-encoded without line breaks.
			img[0].compress(Bitmap.CompressFormat.JPEG, 80, out);
			Hashtable<String, String> map = new Hashtable<String, String>();
			map.put("token", MainActivity2.devicetoken);
			map.put("image", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
			return conhttp("/api.php?mod=objects.upload_image", map, "post", "no");
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject rr = new JSONObject(result);
				if (rr.getString("success").equals("yes")) {
					// Inserts the tag as plain text at the cursor.
					commentfield.getText().insert(commentfield.getSelectionStart(), "<img src=\"" + rr.getString("url") + "\">");
				} else {
					Toast.makeText(context.getApplicationContext(), rr.getString("error"), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				Toast.makeText(context.getApplicationContext(), "Upload failed.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
