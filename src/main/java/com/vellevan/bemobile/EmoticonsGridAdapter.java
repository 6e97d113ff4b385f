/*
 * Fills a grid with images decoded from asset files at the given paths and reports each tap to the
 * KeyClickListener with that path and its position. pageNumber is kept only so getPageNumber can
 * return it.
 */
package com.vellevan.bemobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;

public class EmoticonsGridAdapter extends BaseAdapter {

	// a context to create inflate the layouts
	Context mContext;
	KeyClickListener mListener;
	// holds the paths of files in the assets
	private ArrayList<String> paths;

	// an integer variable to determine what part of the list this adapter is
	// holding
	private int pageNumber;

	public EmoticonsGridAdapter(Context context, ArrayList<String> paths,
			int pageNumber, KeyClickListener mListener) {
		this.mContext = context;
		this.paths = paths;
		this.pageNumber = pageNumber;
		this.mListener = mListener;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled cell is reused, but its bitmap is decoded again from assets on every call.
		if (view == null) {
			LayoutInflater inflator = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflator.inflate(R.layout.emoticons_item, null);
		}
		final int index = position;
		final String path = paths.get(position);
		ImageView icon = (ImageView) view.findViewById(R.id.item);
		icon.setImageBitmap(getImage(path));

		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// index is the position in this adapter's paths list, matching getItem.
				mListener.keyClickedIndex(path, index);
			}
		});

		return view;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public String getItem(int position) {
		return paths.get(position);
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * If opening fails, in stays null. decodeStream then returns null, and close throws a
	 * NullPointerException that the empty catch absorbs, so the cell shows no image.
	 */
	private Bitmap getImage(String path) {
		AssetManager mngr = mContext.getAssets();
		InputStream in = null;
		try {
			in = mngr.open(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Bitmap temp = BitmapFactory.decodeStream(in, null, null);
		try {
			in.close();
		} catch (Exception e) {
		}
		return temp;
	}

	/**
	 * Implemented by the grid's owner to receive taps. The path and index match getItem(index).
	 */
	public interface KeyClickListener {
		public void keyClickedIndex(String path, int index);
	}
}
