/*
 * Shows the chosen photo file paths in a RecyclerView, followed by an "add" tile while fewer than
 * `MAX_SELECT_COUNT` photos are chosen. The adapter itself is the click listener on every image.
 * Each bind stores the row position in the image's tag, and `onClick` hands that position to the
 * registered `OnPhotoItemClickListener`. The path list is the caller's own list, so the caller
 * changes it and then notifies.
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renvoria.waimai.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 已选图片列表适配器
 */
public class SelectedPhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

	private Context mContext;
	private LayoutInflater inflater;
	private ArrayList<String> photoPaths = new ArrayList<String>();
	/**
	 * The photo cap; it also decides whether the trailing add tile exists in `getItemCount`.
	 */
	public static final int MAX_SELECT_COUNT = 4;// 设置最多选图片的数量

	public SelectedPhotoAdapter(Context mContext, ArrayList<String> photoList) {
		this.mContext = mContext;
		// Stores the caller's list reference, so additions made by the caller appear after a
		// notify.
		this.photoPaths = photoList;
		inflater = LayoutInflater.from(mContext);
	}

	public interface OnPhotoItemClickListener {
		void onPhotoClick(View view, int position);
	}

	private OnPhotoItemClickListener onPhotoItemClickListener;

	public void setOnPhotoItemClickListener(OnPhotoItemClickListener onPhotoItemClickListener) {
		this.onPhotoItemClickListener = onPhotoItemClickListener;
	}

	private static class PhotoViewHolder extends RecyclerView.ViewHolder {
		private final SimpleDraweeView ivPhoto;

		public PhotoViewHolder(final View itemView) {
			super(itemView);
			Log.e("+++PhotoViewHolder+++", "+++PhotoViewHolder+++");
			ivPhoto = (SimpleDraweeView) itemView.findViewById(R.id.iv_photo);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		Context context = viewGroup.getContext();
		View rowView = LayoutInflater.from(context).inflate(R.layout.item_caption_selected_photo, viewGroup, false);
		PhotoViewHolder holder = new PhotoViewHolder(rowView);
		// One shared listener serves every holder; the row is told apart only by the tag set in
		// `onBindViewHolder`.
		holder.ivPhoto.setOnClickListener(this);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
		// A position equal to the photo count is the slot after the last photo, which is the add
		// tile.
		if (position == photoPaths.size()) {
			photoViewHolder.ivPhoto.setImageResource(R.mipmap.add_photo);
			if (position == MAX_SELECT_COUNT) {
				photoViewHolder.ivPhoto.setVisibility(View.GONE);
			}
		} else {
			Uri uri = Uri.fromFile(new File(photoPaths.get(position)));
			photoViewHolder.ivPhoto.setImageURI(uri);
		}

		// Re-tagged on every bind, so a recycled holder reports its current position rather than
		// an old one.
		photoViewHolder.ivPhoto.setTag(position);
	}

	@Override
	public int getItemCount() {
		// Example: 2 paths give 3 items (two photos plus the add tile), while 4 paths give exactly
		// 4 items with no add tile.
		return photoPaths.size() == MAX_SELECT_COUNT ? photoPaths.size() : photoPaths.size() + 1;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_photo:
			if (onPhotoItemClickListener != null) {
				// The listener gets the tagged position; a value equal to `photoPaths.size()`
				// means the add tile was tapped.
				onPhotoItemClickListener.onPhotoClick(v, (Integer) v.getTag());
			}
			break;
		default:
			break;
		}
	}
}
