package com.vellevan.bemobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Edit profile page (back stack "editpro"), opened by the own profile's "EDIT PROFILE". It shows the
 * profile that ProfileFrag loaded last (jsonObjstat): nickname, Facebook, Instagram and Weibo links,
 * avatar and cover. A tap on the avatar or the cover picks a new one from the gallery or the camera;
 * the header's save sends everything and goes back to the profile, which loads it again.
 */
public class EditProfileFrag extends allfrag {

	static Context context;
	static ImageView editpropic, editcoverpic;
	static EditText editnickname, editfacebook, editinstagram, editweibo;
	/** The picture the gallery or camera is for: "profile_pic" or "cover_pic". */
	static String picfor = "";
	/** The new pictures, base64 JPEG, by "profile_pic" / "cover_pic". */
	static Hashtable<String, String> newpics = new Hashtable<String, String>();
	/** Where the camera puts its shot (handed to it through the FileProvider of the manifest). */
	static File photo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_editprofile, container, false);
		MainActivity2.changepage("editpro", "");
		context = view.getContext();
		photo = new File(context.getCacheDir(), "editprofile.jpg");
		newpics = new Hashtable<String, String>();
		editpropic = (ImageView) view.findViewById(R.id.editpropic);
		editcoverpic = (ImageView) view.findViewById(R.id.editcoverpic);
		editnickname = (EditText) view.findViewById(R.id.editnickname);
		editfacebook = (EditText) view.findViewById(R.id.editfacebook);
		editinstagram = (EditText) view.findViewById(R.id.editinstagram);
		editweibo = (EditText) view.findViewById(R.id.editweibo);
		try {
			editnickname.setText(ProfileFrag.jsonObjstat.getString("nickname"));
			editfacebook.setText(ProfileFrag.jsonObjstat.getString("facebook"));
			editinstagram.setText(ProfileFrag.jsonObjstat.getString("instagram"));
			editweibo.setText(ProfileFrag.jsonObjstat.getString("weibo"));
			new downloadprofilepic(editpropic).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getResources().getString(R.string.server_add)
					+ "/api.php?mod=user.show_profile_pic&uid=" + ProfileFrag.jsonObjstat.getString("uid"));
			Picasso.with(context).load(getResources().getString(R.string.server_add) + ProfileFrag.jsonObjstat.getString("cover_pic"))
					.skipMemoryCache().placeholder(R.drawable.coverbannerprofile).into(editcoverpic);
		} catch (Exception e) {
		}

		editpropic.setOnClickListener(new pick("profile_pic"));
		editcoverpic.setOnClickListener(new pick("cover_pic"));
		MainActivity2.txtsave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new saveprofile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		return view;
	}

	/** Asks gallery or camera; the picture comes back through MainActivity2.onActivityResult: setimguri (0) or setimg (1). */
	private class pick implements View.OnClickListener {
		String name;

		pick(String name) {
			this.name = name;
		}

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(context).setItems(new String[] { "Gallery", "Camera" }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					picfor = name;
					if (which == 0) {
						getActivity().startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
					} else {
						Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "com.vellevan.bemobile.fileprovider", photo));
						getActivity().startActivityForResult(camera, 1);
					}
				}
			}).show();
		}
	}

	/** A picture picked from the gallery (MainActivity2.onActivityResult, request 0). */
	static void setimguri(Uri uri) {
		try {
			setpic(context.getContentResolver().openInputStream(uri));
		} catch (Exception e) {
			Toast.makeText(context, "Cannot read this picture.", Toast.LENGTH_LONG).show();
		}
	}

	/** A picture taken with the camera (MainActivity2.onActivityResult, request 1). */
	static void setimg() {
		try {
			setpic(new FileInputStream(photo));
		} catch (Exception e) {
			Toast.makeText(context, "Cannot read this picture.", Toast.LENGTH_LONG).show();
		}
	}

	/** Shows the picture and keeps it, as a JPEG at most 800 px wide, for the save. */
	static void setpic(InputStream in) {
		Bitmap bitmap = NewBlogFrag.fit(in);
		newpics.put(picfor, NewBlogFrag.jpeg(bitmap));
		(picfor.equals("profile_pic") ? editpropic : editcoverpic).setImageBitmap(bitmap);
	}

	private static class saveprofile extends AsyncTask<String, String, String> {
		Hashtable<String, String> pairs = new Hashtable<String, String>(newpics);

		@Override
		protected void onPreExecute() {
			pairs.put("token", MainActivity2.devicetoken);
			pairs.put("nickname", editnickname.getText().toString());
			pairs.put("facebook", editfacebook.getText().toString());
			pairs.put("instagram", editinstagram.getText().toString());
			pairs.put("weibo", editweibo.getText().toString());
		}

		@Override
		protected String doInBackground(String... params) {
			return conhttp("/api.php?mod=user.edit_profile_by_token", pairs, "post", "no");
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.getString("success").equals("yes")) {
					// the profile page is built again and loads the profile (and the side menu's name and avatar)
					MainActivity2.fragman.popBackStack();
				} else {
					Toast.makeText(context, json.getString("error"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(context, "The profile was not saved.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
