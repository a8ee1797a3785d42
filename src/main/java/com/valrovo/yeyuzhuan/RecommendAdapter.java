/*
 * List adapter for recommended tasks, built from parallel lists indexed by row position: icon
 * address, name, size, coin reward, short detail, detail address and visited flag. getView
 * inflates home_tuijian_item once per recycled view and keeps its children in a ViewHolder. It
 * fills the texts, shows a "new" badge when the flag is "0" and loads the icon through
 * ImageLoader. Clicking a row opens TJTaskActivity_Info with that row's fields, writes "1" into
 * the flag list and calls refresh so the list rebinds.
 */
package com.valrovo.yeyuzhuan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.task.cache.ImageLoader;
import com.valrovo.yeyuzhuan.task.tuijian.myappinfo.TJTaskActivity_Info;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.util.List;

public class RecommendAdapter extends BaseAdapter {

	private Context mContext;

	private boolean mBusy = false;
	/**
	 * The row count reported to the list, kept apart from the list sizes. Every list except
	 * urlArrays is read directly at position, so each must hold at least mCount elements.
	 */
	private int mCount;
	private ImageLoader mImageLoader;
	private List<String> urlArrays;
	private List<String> name;
	private List<String> size;
	private List<String> canget;
	private List<String> minidetail;
	private List<String> detailurl;
	/**
	 * "0" means not yet opened and shows the badge. The click handler writes "1" into this same
	 * list object, which is the one the caller passed in.
	 */
	private List<String> isvisited;
	String url;

	ViewHolder viewHolder = null;

	public RecommendAdapter(int count, Context context, 
			List<String> url,
			List<String> allDetails_name,
			List<String> allDetails_size,
			List<String> allDetails_canget,
			List<String> allDetails_minidetail,
			List<String> detail_url,
			List<String> detail_visit) {
		mCount = count;

		mContext = context;
		urlArrays = url;
		name = allDetails_name;
		size = allDetails_size;
		canget = allDetails_canget;
		minidetail = allDetails_minidetail;
		detailurl = detail_url;
		isvisited = detail_visit;
		mImageLoader = new ImageLoader(context);
	}

	public void setFlagBusy(boolean busy) {
		mBusy = busy;
	}
	
	/**
	 * Replaces every list reference and the ImageLoader, then notifyDataSetChanged makes the list
	 * call getView again for the visible rows.
	 */
	public void refresh(int count, Context context, 
			List<String> url,
			List<String> allDetails_name,
			List<String> allDetails_size,
			List<String> allDetails_canget,
			List<String> allDetails_minidetail,
			List<String> detail_url,
			List<String> detail_visit) {
		mCount = count;
		mContext = context;
		urlArrays = url;
		name = allDetails_name;
		size = allDetails_size;
		canget = allDetails_canget;
		minidetail = allDetails_minidetail;
		detailurl = detail_url;
		isvisited = detail_visit;
		mImageLoader = new ImageLoader(context);
		notifyDataSetChanged();
	}
	
	/**
	 * Nulls four of the lists; getView would then fail on name.get, so refresh must run before the
	 * list draws again.
	 */
	public void clear() {
		name = null;
		size = null;
		canget = null;
		minidetail = null;
	}
	
	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the row's data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Once any row has been clicked, getView stops resetting the icon to the placeholder, so a
	 * recycled row keeps its old image until ImageLoader replaces it.
	 */
	private boolean clicked = false;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.home_tuijian_item, null);
			viewHolder = new ViewHolder();
			viewHolder.NameView = (TextView) convertView.findViewById(R.id.NameView);
			viewHolder.CanGetView = (TextView) convertView.findViewById(R.id.CanGetView);
			viewHolder.MiniDetailView = (TextView) convertView.findViewById(R.id.MiniDetailView);	
			viewHolder.MiniDetailView.setEllipsize(TextUtils.TruncateAt.END);
			viewHolder.mImageView = (ImageView) convertView
					.findViewById(R.id.iv_image);
			viewHolder.new_image = (ImageView) convertView.findViewById(R.id.new_image);
			viewHolder.newimage_layout = (LinearLayout) convertView.findViewById(R.id.newimage_layout);
			
			// Set only when the view is inflated, so a recycled row keeps the position it was
			// first created for.
			viewHolder.newimage_layout.setTag("layout"+position);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		url = "";
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getWidth();
		wm.getDefaultDisplay().getHeight();
		
		// Wraps around the icon list, for example with 3 addresses, position 4 uses index 1; an
		// empty list makes the modulo throw.
		url = urlArrays.get(position % urlArrays.size());
		
		if (!clicked) {
			Bitmap bm = Utils.readBitMap(mContext, R.drawable.task_tuijian_itemicon);
	        viewHolder.mImageView.setImageDrawable(new BitmapDrawable(bm));
		}
		
        if (isvisited.get(position).equals("0")) {
        	Bitmap bm2 = Utils.readBitMap(mContext, R.drawable.task_tuijian_new);
            viewHolder.new_image.setImageDrawable(new BitmapDrawable(bm2));
            viewHolder.newimage_layout.setVisibility(View.VISIBLE);
		}else {
			viewHolder.newimage_layout.setVisibility(View.GONE);
		}
        
        viewHolder.NameView.setText(name.get(position));
        viewHolder.CanGetView.setText("+"+canget.get(position)+"金币");
        viewHolder.MiniDetailView.setText(minidetail.get(position));
        
		if (!mBusy) {
			mImageLoader.DisplayImage(url, viewHolder.mImageView,false);
		}else {
			mImageLoader.DisplayImage(url, viewHolder.mImageView,false);
		}
		
		convertView.setBackgroundColor(Color.WHITE);
		
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(mContext, TJTaskActivity_Info.class);
				intent.putExtra("url", detailurl.get(position));
				intent.putExtra("name", name.get(position));
				intent.putExtra("size", size.get(position));
				intent.putExtra("iconurl", urlArrays.get(position));
				mContext.startActivity(intent);
				
				// Marked before refresh so the rebind hides this row's badge.
				isvisited.set(position, "1");
				
				refresh(mCount, mContext, urlArrays, name, size, canget, minidetail, detailurl, isvisited);
				clicked = true;
				
				viewHolder.new_image.setImageDrawable(null);
				
				if (viewHolder.newimage_layout.getId() == position) {
					if (viewHolder.newimage_layout.getVisibility() == View.VISIBLE) {
						viewHolder.newimage_layout.setVisibility(View.GONE);
					}else {
						viewHolder.newimage_layout.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		return convertView;
	}

	class ViewHolder {
		TextView NameView,CanGetView,MiniDetailView;
		ImageView mImageView,new_image;
		LinearLayout newimage_layout;
	}
}
