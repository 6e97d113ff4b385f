package com.vellevan.bemobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Blog editor (back stack "newblogfrag"), opened by a tap on NewBlogpreviewFrag's preview. It
 * shows the post's HTML as text with its pictures; PHOTO and CAMERA add a picture, and the header's
 * BACK and save give the edited HTML back to the preview (NewBlogpreviewFrag.cbstring).
 */
public class NewBlogFrag extends allfrag {

	/** HTML of the blog being edited, handed over by NewBlogpreviewFrag. */
	static String callbwebstr = "";
	static EditText newblogedit;
	static Context context;
	/** Where the camera puts its shot (handed to it through the FileProvider of the manifest). */
	static File photo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_newblog, container, false);
		MainActivity2.changepage("NEW BLOG", "");
		context = view.getContext();
		photo = new File(context.getCacheDir(), "newblog.jpg");
		newblogedit = (EditText) view.findViewById(R.id.newblogedit);
		newblogedit.setText(Html.fromHtml(callbwebstr, new URLImageParser(newblogedit, context), null));

		View.OnClickListener done = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the preview posts cbstring again when its page is shown
				NewBlogpreviewFrag.cbstring = Html.toHtml(newblogedit.getText());
				MainActivity2.fragman.popBackStack();
			}
		};
		MainActivity2.txtback.setOnClickListener(done);
		MainActivity2.savemenubtn.setOnClickListener(done);

		// the picture comes back through MainActivity2.onActivityResult: setimguri (0) or setimg (1)
		view.findViewById(R.id.newblogphoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
			}
		});
		view.findViewById(R.id.newblogcamera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "com.vellevan.bemobile.fileprovider", photo));
				getActivity().startActivityForResult(camera, 1);
			}
		});
		return view;
	}

	/** A picture picked from the gallery (MainActivity2.onActivityResult, request 0). */
	static void setimguri(Uri uri) {
		try {
			upload(context.getContentResolver().openInputStream(uri));
		} catch (Exception e) {
			Toast.makeText(context, "Cannot read this picture.", Toast.LENGTH_LONG).show();
		}
	}

	/** A picture taken with the camera (MainActivity2.onActivityResult, request 1). */
	static void setimg() {
		try {
			upload(new FileInputStream(photo));
		} catch (Exception e) {
			Toast.makeText(context, "Cannot read this picture.", Toast.LENGTH_LONG).show();
		}
	}

	/** Sends the picture as a JPEG at most 800 px wide; the text gets it at the cursor. */
	static void upload(InputStream in) {
		new uploadimage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jpeg(fit(in)));
	}

	/** The picture, at most 800 px wide (also EditProfileFrag's). */
	static Bitmap fit(InputStream in) {
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		if (bitmap.getWidth() > 800) {
			bitmap = Bitmap.createScaledBitmap(bitmap, 800, bitmap.getHeight() * 800 / bitmap.getWidth(), true);
		}
		return bitmap;
	}

	/** The picture as the server takes it: a JPEG, in base64. */
	static String jpeg(Bitmap bitmap) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
		return Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT);
	}

	private static class uploadimage extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... image) {
			Hashtable<String, String> pairs = new Hashtable<String, String>();
			pairs.put("token", MainActivity2.devicetoken);
			pairs.put("image", image[0]);
			return conhttp("/api.php?mod=objects.upload_image", pairs, "post", "no");
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.getString("success").equals("yes")) {
					newblogedit.getText().insert(Math.max(0, newblogedit.getSelectionStart()),
							Html.fromHtml("<img src=\"" + json.getString("url") + "\">", new URLImageParser(newblogedit, context), null));
				} else {
					Toast.makeText(context, json.getString("error"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(context, "The picture was not sent.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
