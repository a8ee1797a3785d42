/*
 * Shows an endless carousel of banner images. getCount reports Integer.MAX_VALUE, and getView
 * folds each position back onto the parallel arrays with a modulo, so scrolling never reaches an
 * end. When the first image entry holds a value, the image is loaded through the shared
 * ImageLoader. A tap then starts the Activity class named in the matching activity entry, passing
 * url, name, size and iconurl as extras. Otherwise the local placeholder drawables are shown.
 */
package com.dalvanor.cjy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.task.cache.ImageLoader;
import com.valrovo.yeyuzhuan.utils.Utils;

public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	/**
	 * The six arrays are parallel: index i of each describes one banner. Each must be at least as
	 * long as image, since taps index them with position % image.length.
	 */
	private String[] image;
	private String[] name;
	private String[] size;
	private String[] iconurl;
	private String[] url;
	private String[] activity;

	/**
	 * Placeholder drawables, five entries, cycled with position % ids.length when no image URLs
	 * are usable.
	 */
	private int[] ids = { R.drawable.bannerloading, R.drawable.bannerloading,
			R.drawable.bannerloading, R.drawable.bannerloading,
			R.drawable.bannerloading };

	public ImageAdapter(Context context, String[] image, String[] name,
			String[] size, String[] iconurl, String[] url, String[] activity) {
		this.mContext = context;
		this.image = image;
		this.name = name;
		this.size = size;
		this.iconurl = iconurl;
		this.url = url;
		this.activity = activity;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mImageLoader = new ImageLoader(context);
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	@Override
	public int getCount() {
		// Reports an unbounded count so the carousel wraps; getView maps every position back into
		// range with modulo.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.home_image_item, null);
		}
		/** 判断字段是否为空或是null */
		if (!image[0].equals("") && !image[0].equals("null")) {
			ImageView imgView = (ImageView) convertView
					.findViewById(R.id.imgView);
			mImageLoader.DisplayImage(image[position % image.length], imgView,
					false);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					/** 判断字段是否为空或是null */
					if (!activity[0].equals("") && !activity[0]
							.equals("null")) {
						// For example, position 7 with 3 images gives index 1, the same banner
						// getView displayed.
						int position_size = position % image.length;
						try {
							// Passing false loads the class without running its static
							// initializers. The isAssignableFrom check means only Activity
							// subclasses are started, and any other class is ignored.
							Class<?> target = Class.forName(
									activity[position_size], false,
									mContext.getClassLoader());
							if (Activity.class.isAssignableFrom(target)) {
								Intent mintent = new Intent(mContext, target);
								mintent.putExtra("url", url[position_size]);
								mintent.putExtra("name", name[position_size]);
								mintent.putExtra("size", size[position_size]);
								mintent.putExtra("iconurl",
										iconurl[position_size]);
								mContext.startActivity(mintent);
							}
						} catch (ClassNotFoundException e) {
							// An unknown class name is only logged, and the tap does nothing.
							e.printStackTrace();
						}
					}
				}
			});

		} else {
			Bitmap bm = Utils.readBitMap(mContext, ids[position % ids.length]);
			ImageView imgView = (ImageView) convertView
					.findViewById(R.id.imgView);
			imgView.setImageBitmap(bm);
		}
		return convertView;
	}
}
