/*
 * Builds a compose page for either a private message or a new forum thread, chosen by the static
 * type that a caller sets, together with touserid and fid, before the fragment is shown. The
 * header's send or post button is dimmed to 0.5 while a sendmessage task runs, and that alpha is
 * also what blocks a second tap. Gallery and camera pictures come back through MainActivity2's
 * activity result into setimguri or setimg. These hand the picture to uploadimg, which uploads it
 * and inserts an img tag at the cursor; the emoticon pager inserts at the cursor the same way. The
 * static context and messbody are shared with those static callbacks, so they always point at the
 * most recently built page.
 */
package com.vellevan.bemobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * New private message (type "message", to the nickname touserid or one typed) or new forum
 * thread (type "forum", in forum fid). Back stack "newmessage".
 */
public class NewmessageFragemo extends allfrag implements EmoticonsGridAdapter.KeyClickListener {

	/** Recipient's nickname, or "" for a free recipient or a thread. */
	static String touserid = "";
	/** "message" or "forum". */
	static String type = "";
	/** Forum of a new thread, or "". */
	static String fid = "";
	/**
	 * Replaced on every onCreateView; the static callbacks and tasks use it for the content
	 * resolver and for toasts.
	 */
	static Context context;
	/**
	 * Static so that the static uploadimg task and setimguri can reach the body field.
	 */
	static EditText messbody;
	/**
	 * Set only when the camera button is tapped, and read back by setimg, so it names the file of
	 * the last camera request.
	 */
	static File camfile;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_newmessage, container, false);
		context = rootView.getContext();
		final EditText tofield = (EditText) rootView.findViewById(R.id.newmessto);
		final EditText subjectfield = (EditText) rootView.findViewById(R.id.newmesssubject);
		messbody = (EditText) rootView.findViewById(R.id.newmessbody);

		final TextView btnsend;
		// A thread needs a subject but no recipient, and a message needs the reverse; the hidden
		// field is still read on send, but sendmessage ignores it for that type.
		if (type.equals("forum")) {
			MainActivity2.changepage("NEW POST", "");
			tofield.setVisibility(View.GONE);
			btnsend = MainActivity2.txtpost;
		} else {
			MainActivity2.changepage("NEW MESSAGE", "");
			subjectfield.setVisibility(View.GONE);
			tofield.setText(touserid);
			btnsend = MainActivity2.txtsend;
		}
		// The click handler below refuses taps while the alpha is 0.5, so the shared header button
		// must start this page at full alpha.
		btnsend.setAlpha(1.0f);
		btnsend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An exact float comparison is enough here because this code only ever stores the
				// literals 1.0f and 0.5f.
				if (btnsend.getAlpha() == 0.5f)
					return;
				btnsend.setAlpha(0.5f);
				// sendmessage reads these by position: 0 is the recipient, 1 the subject and 2 the
				// body, all trimmed.
				new sendmessage(btnsend).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tofield.getText().toString().trim(),
						subjectfield.getText().toString().trim(), messbody.getText().toString().trim());
			}
		});

		// emoticon keyboard: five pages from the assets, tabs below
		final View emoview = rootView.findViewById(R.id.newmessemo);
		rootView.findViewById(R.id.emoticons_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emoview.setVisibility(emoview.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		final ViewPager pager = (ViewPager) emoview.findViewById(R.id.emoticons_pager);
		// Passing this as the KeyClickListener routes emoticon taps to keyClickedIndex.
		pager.setAdapter(new EmoticonsPagerAdapter(getActivity(), new ArrayList<String>(), this));
		// The index in this array is the pager page it selects, so emocat1 opens page 0.
		final int[] cats = { R.id.emocat1, R.id.emocat2, R.id.emocat3, R.id.emocat4, R.id.emocat5 };
		for (int i = 0; i < cats.length; i++) {
			final int page = i;
			emoview.findViewById(cats[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
		}
		// Highlights the tab of the current page and fades the others to 0.3; for example, swiping
		// to page 2 lights emocat3.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < cats.length; i++) {
					emoview.findViewById(cats[i]).setAlpha(i == position ? 1.0f : 0.3f);
				}
			}
		});

		// a picture from the gallery or the camera comes back through MainActivity2.onActivityResult
		rootView.findViewById(R.id.newmessgallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				getActivity().startActivityForResult(i, 0);
			}
		});
		rootView.findViewById(R.id.newmesscamera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The file is created fresh on each tap and passed to the camera as its output,
				// and setimg later reads the same path.
				camfile = new File(getActivity().getExternalCacheDir(), "newmessage.jpg");
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camfile));
				getActivity().startActivityForResult(i, 1);
			}
		});
		return rootView;
	}

	@Override
	public void keyClickedIndex(String path, int index) {
		// getSelectionStart returns -1 when the field has no cursor, so the emoticon then goes to
		// the start of the text.
		messbody.getText().insert(Math.max(0, messbody.getSelectionStart()), InboxmessageFrag.emoticon(context, path));
	}

	/** A picture picked from the gallery (MainActivity2.onActivityResult, request 0). */
	static void setimguri(Uri uri) {
		try {
			// The stream is opened here on the UI thread, but decoding and upload happen in the
			// background.
			new uploadimg().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context.getContentResolver().openInputStream(uri));
		} catch (Exception e) {
			Toast.makeText(context.getApplicationContext(), "The picture could not be read.", Toast.LENGTH_LONG).show();
		}
	}

	/** A picture taken with the camera (MainActivity2.onActivityResult, request 1). */
	static void setimg() {
		// Turns the camera file into a file Uri so the shot follows the same path as a gallery
		// picture.
		setimguri(Uri.fromFile(camfile));
	}

	/** Uploads the picture as a JPEG and puts it into the text as <img src="…">. */
	private static class uploadimg extends AsyncTask<InputStream, String, String> {
		@Override
		protected String doInBackground(InputStream... params) {
			// An undecodable picture returns "", which makes the JSONObject constructor throw in
			// onPostExecute and shows the "could not be sent" toast.
			Bitmap bitmap = BitmapFactory.decodeStream(params[0]);
			if (bitmap == null)
				return "";
			// Keeps the aspect ratio with integer math; for example, 3000x2000 becomes 1024 by
			// 2000*1024/3000 = 682.
			if (bitmap.getWidth() > 1024)
				bitmap = Bitmap.createScaledBitmap(bitmap, 1024, bitmap.getHeight() * 1024 / bitmap.getWidth(), true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			Hashtable<String, String> param = new Hashtable<String, String>();
			param.put("token", MainActivity2.devicetoken);
			// NO_WRAP leaves the base64 without line breaks.
			param.put("image", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
			return conhttp("/api.php?mod=objects.upload_image", param, "post", "no");
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.getString("success").equals("yes")) {
					// Inserts the tag as plain text, not as a rendered image.
					messbody.getText().insert(Math.max(0, messbody.getSelectionStart()), "<img src=\"" + json.getString("url") + "\">");
				} else {
					Toast.makeText(context.getApplicationContext(), json.getString("error"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(context.getApplicationContext(), "The picture could not be sent.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Holds the button it was started from so onPostExecute can enable it again.
	 */
	private class sendmessage extends AsyncTask<String, String, String> {
		TextView btnsend;

		sendmessage(TextView btnsend) {
			this.btnsend = btnsend;
		}

		@Override
		protected String doInBackground(String... params) {
			Hashtable<String, String> param = new Hashtable<String, String>();
			param.put("token", MainActivity2.devicetoken);
			param.put("message", params[2]);
			// A thread is sent with the forum and subject to post_thread; anything else is a
			// private message sent to the nickname.
			if (type.equals("forum")) {
				param.put("fid", fid);
				param.put("subject", params[1]);
				return conhttp("/api.php?mod=forum.post_thread", param);
			}
			param.put("tonickname", params[0]);
			return conhttp("/api.php?mod=user.send_pm_by_token", param);
		}

		@Override
		protected void onPostExecute(String result) {
			// The alpha is restored before the result is checked, so the user can retry after any
			// failure.
			btnsend.setAlpha(1.0f);
			try {
				JSONObject json = new JSONObject(result);
				if (json.getString("success").equals("yes")) {
					if (type.equals("forum")) {
						// the thread list loads again from the start and shows the new thread
						ForumthreadFrag.threadarray = new JSONArray();
						ForumthreadFrag.offset = 0;
					}
					Toast.makeText(context.getApplicationContext(), type.equals("forum") ? "Thread posted." : "Message sent.",
							Toast.LENGTH_LONG).show();
					// Leaves the compose page only after a successful send; on an error the text
					// stays for editing.
					MainActivity2.fragman.popBackStack();
				} else {
					Toast.makeText(context.getApplicationContext(), json.getString("error"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				// Covers a reply that is not JSON or has no "success" or "error" key.
				Toast.makeText(context.getApplicationContext(), "The message could not be sent.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
