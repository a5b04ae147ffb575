/*
 * Feeds a ListView with content items and inserts empty placeholder items that act as ad rows.
 * setItems and appendItems build the row list and put a placeholder before every sixth entry.
 * setNativeAds and setTtAds supply ad pools. For each ad row, getView takes a random ad from the
 * pool that AdConfig.isUseTtAd selects. Content rows use a one-image or three-image layout,
 * depending on how many image URLs the item has. The adVisible flag is shared by every row, so
 * closing one TT ad hides the ad layout in ad rows bound after that.
 */
package com.lorvidor.calendar.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pomelo.weather.R;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class AdListAdapter extends BaseAdapter {
	private Context context;
	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * Holds content and placeholder items together; an index here is the adapter position.
	 */
	private List<ContentItem> items;
	/**
	 * Stored by reference from setNativeAds and stays null until then, in which case pickNativeAd
	 * returns null.
	 */
	private List<NativeExpressADView> nativeAds;
	private List<TTNativeExpressAd> ttAds;

	/**
	 * Shared by all rows; once any close button sets it to false, every ad row bound later hides
	 * its ad layout.
	 */
	private boolean adVisible = true;

	/**
	 * Calls AdConfig.init here so that getView can read AdConfig without depending on another
	 * caller.
	 */
	public AdListAdapter(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
		AdConfig.init(this.context);
		inflater = LayoutInflater.from(context);
		items = new ArrayList<ContentItem>();
	}

	/**
	 * Picks uniformly at random with a fresh Random each call; the same ad can be chosen for two
	 * rows, and then the later row takes the view away from the earlier one.
	 */
	public NativeExpressADView pickNativeAd() {
		if (nativeAds == null) {
			return null;
		}
		if (nativeAds.size() > 0) {
			Random random = new Random();
			int index = random.nextInt(nativeAds.size());
			System.err.println(index + "????????????????????????????????????????2");
			return nativeAds.get(index);
		}
		return null;
	}

	public TTNativeExpressAd pickTtAd() {
		if (ttAds == null) {
			return null;
		}
		if (ttAds.size() > 0) {
			Random random = new Random();
			int index = random.nextInt(ttAds.size());
			System.err.println(index + "????????????????????????????????????????2");
			return ttAds.get(index);
		}
		return null;
	}

	// An empty item (no images) is inserted before every sixth entry as an ad slot.
	public void appendItems(List<ContentItem> appendList) {
		// The sixth-entry count uses the index in appendList, not in items, and skipped duplicates
		// still use up an index. Example: 7 new items get placeholders before indices 0 and 6, so
		// 9 entries are added. If the item at index 0 is already present, its placeholder is
		// skipped as well. Duplicates within appendList are dropped too, because contains also
		// checks entries added earlier in this loop.
		for (int i = 0; i < appendList.size(); i++) {
			ContentItem item = appendList.get(i);
			if (!items.contains(item)) {
				if (i % 6 == 0) {
					ContentItem adItem = new ContentItem();
					items.add(adItem);
				}
				items.add(item);

			}
		}
	}

	/**
	 * Removes duplicates (by equals) before placing ads, so the sixth-entry count runs over the
	 * deduplicated list. Example: 13 unique items give placeholders at 0, 6 and 12, for 16 rows.
	 * The list passed in is not kept.
	 */
	public void setItems(List<ContentItem> items) {
		List<ContentItem> list = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			ContentItem item = items.get(i);
			if (!list.contains(item)) {
				list.add(item);
			}
		}
		this.items = new ArrayList<ContentItem>();
		for (int i = 0; i < list.size(); i++) {
			ContentItem item = list.get(i);
			if (i % 6 == 0) {
				ContentItem adItem = new ContentItem();
				this.items.add(adItem);
			}
			this.items.add(item);
		}
	}

	/**
	 * Refreshes the list so that ad rows bound next can draw from the new pool.
	 */
	public void setNativeAds(List<NativeExpressADView> nativeAds) {
		this.nativeAds = nativeAds;
		notifyDataSetChanged();
	}

	public void setTtAds(List<TTNativeExpressAd> ttAds) {
		this.ttAds = ttAds;
		notifyDataSetChanged();
	}

	/**
	 * Placeholder rows are counted, so the count can be larger than the number of content items.
	 */
	@Override
	public int getCount() {
		int size = 0;
		if (items != null) {
			size = items.size();
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private String logPrefix;

	/**
	 * Ad rows are recognised only by an empty image URL list; any content item without images is
	 * also drawn as an ad row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ContentItem item = (ContentItem) getItem(position);
		Log.d("CategoryFragment", "System.currentTimeMillis()2:" + System.currentTimeMillis());
		ViewHolder vh;
		// Reuses the ViewHolder stored as the row's tag, so findViewById runs only for newly
		// inflated rows.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recycler_view_layout, null);
			vh = new ViewHolder();

			vh.adMelonLayout = convertView.findViewById(R.id.ad_melon);
			vh.adLayout = convertView.findViewById(R.id.ad);
			vh.layoutOne = convertView.findViewById(R.id.one);
			vh.layoutThree = convertView.findViewById(R.id.three);
			vh.adImageContainer = convertView.findViewById(R.id.iv_ad);
			vh.contentText = convertView.findViewById(R.id.item_content);
			vh.bitmap = convertView.findViewById(R.id.item_bitmap);
			vh.bitmapLayout = convertView.findViewById(R.id.ll_bitmap);
			vh.authorText1 = convertView.findViewById(R.id.author_name1);
			vh.timeText1 = convertView.findViewById(R.id.publish_time1);
			vh.titleText = convertView.findViewById(R.id.new_title);
			vh.image1 = convertView.findViewById(R.id.item_bitmap_1);
			vh.image2 = convertView.findViewById(R.id.item_bitmap_2);
			vh.image3 = convertView.findViewById(R.id.item_bitmap_3);
			vh.authorText = convertView.findViewById(R.id.author_name);
			vh.timeText = convertView.findViewById(R.id.publish_time);

			vh.closeButton = convertView.findViewById(R.id.cbtn);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		int imageSize = item.getImageUrls().size();
		Log.d("CategoryRecycleAdapter", "1" + logPrefix);
		if (imageSize == 0) {
			if (adVisible) {
				vh.adLayout.setVisibility(View.VISIBLE);
			} else {
				vh.adLayout.setVisibility(View.GONE);
			}
			vh.adMelonLayout.setVisibility(View.GONE);
			vh.layoutOne.setVisibility(View.GONE);
			vh.layoutThree.setVisibility(View.GONE);
			// With ads disabled, all four layouts are hidden, so the placeholder row takes no
			// visible space.
			if (!AdConfig.isHasAd()) {
				vh.adLayout.setVisibility(View.GONE);
				vh.adMelonLayout.setVisibility(View.GONE);
				vh.layoutOne.setVisibility(View.GONE);
				vh.layoutThree.setVisibility(View.GONE);
				// 没广告，不支持
				return convertView;
			}

			View nativeAdView = null;
			TTNativeExpressAd ttAd = null;
			if (AdConfig.isUseTtAd()) {
				vh.closeButton.setVisibility(View.VISIBLE);
				// The holder is stored on the button, so one click handler can find its own row's
				// views.
				vh.closeButton.setTag(vh);
				vh.closeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ViewHolder vh = (ViewHolder) v.getTag();
						vh.adLayout.setVisibility(View.GONE);
						v.setVisibility(View.GONE);
						// Hides only this row right away; other rows see the flag only when they
						// are bound again.
						adVisible = false;
					}
				});
				ttAd = pickTtAd();
				if (ttAd != null) {
					nativeAdView = ttAd.getExpressAdView();
				}
			} else {
				nativeAdView = pickNativeAd();
			}

			// With no ad available, the row returns as it is, and its container keeps any ad view
			// left from an earlier binding.
			if (nativeAdView == null) {
				return convertView;
			}

			// If the same ad view is already in this row, it returns early, which avoids removing,
			// adding and rendering the view again.
			if (vh.adImageContainer.getChildCount() > 0 && vh.adImageContainer.getChildAt(0) == nativeAdView) {
				return convertView;
			} else if (vh.adImageContainer.getChildCount() > 0) {
				vh.adImageContainer.removeAllViews();
			}

			// A View can have only one parent, and addView throws IllegalStateException otherwise,
			// so the ad is first removed from any row that held it.
			if (nativeAdView.getParent() != null) {
				((ViewGroup) nativeAdView.getParent()).removeView(nativeAdView);
			}
			vh.adImageContainer.addView(nativeAdView);
			if (AdConfig.isUseTtAd()) {

				if (ttAd != null) {
					// The TT ad is rendered after it is attached to the container; its dislike
					// choice clears this row's container.
					ttAd.render();
					final ViewHolder finalVh = vh;
					ttAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
						@Override
						public void onSelected(int position, String value, boolean enforce) {
							// Clears the holder that was captured at bind time, which may already
							// show another item if the row has been recycled.
							finalVh.adImageContainer.removeAllViews();
						}

						@Override
						public void onCancel() {

						}

						@Override
						public void onShow() {

						}
					});
				}
			} else {
				((NativeExpressADView) nativeAdView).render();// 调用render方法后sdk才会开始展示广告
			}

		} else {

			vh.adLayout.setVisibility(View.GONE);
			// One or two URLs use the single-image layout with only the first URL; three or more
			// use the first three, and the rest are ignored.
			if (imageSize < 3) {
				vh.layoutOne.setVisibility(View.VISIBLE);
				vh.layoutThree.setVisibility(View.GONE);
				vh.adMelonLayout.setVisibility(View.GONE);
				vh.contentText.setText(item.getTitle());
				// An empty first URL hides the whole image area instead of showing the placeholder
				// drawable.
				if (TextUtils.isEmpty(item.getImageUrls().get(0))) {
					vh.bitmapLayout.setVisibility(View.GONE);
				} else {
					vh.bitmapLayout.setVisibility(View.VISIBLE);
					// The same drawable is shown while loading, for an empty URI and on failure,
					// and images are cached in memory and on disk.
					ImageLoader.getInstance().displayImage(item.getImageUrls().get(0), vh.bitmap,
							new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_item_griw_default)
									.showImageForEmptyUri(R.drawable.image_item_griw_default)
									.showImageOnFail(R.drawable.image_item_griw_default).cacheInMemory(true)
									.cacheOnDisc(true).build());
				}
				vh.authorText1.setText(item.getAuthor());
				vh.timeText1.setText(item.getPublishTime());

			} else {
				vh.layoutOne.setVisibility(View.GONE);
				vh.layoutThree.setVisibility(View.VISIBLE);
				vh.adMelonLayout.setVisibility(View.GONE);
				vh.titleText.setText(item.getTitle());
				ImageLoader.getInstance().displayImage(item.getImageUrls().get(0), vh.image1,
						new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_item_griw_default)
								.showImageForEmptyUri(R.drawable.image_item_griw_default)
								.showImageOnFail(R.drawable.image_item_griw_default).cacheInMemory(true)
								.cacheOnDisc(true).build());
				ImageLoader.getInstance().displayImage(item.getImageUrls().get(1), vh.image2,
						new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_item_griw_default)
								.showImageForEmptyUri(R.drawable.image_item_griw_default)
								.showImageOnFail(R.drawable.image_item_griw_default).cacheInMemory(true)
								.cacheOnDisc(true).build());
				ImageLoader.getInstance().displayImage(item.getImageUrls().get(2), vh.image3,
						new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_item_griw_default)
								.showImageForEmptyUri(R.drawable.image_item_griw_default)
								.showImageOnFail(R.drawable.image_item_griw_default).cacheInMemory(true)
								.cacheOnDisc(true).build());
				vh.authorText.setText(item.getAuthor());
				vh.timeText.setText(item.getPublishTime());
			}

		}

		return convertView;
	}

	/**
	 * One holder per inflated row, stored as its tag; it holds the views of all layouts, because a
	 * recycled row can switch between ad and content layouts.
	 */
	class ViewHolder {

		TextView contentText; // 新闻内容
		LinearLayout bitmapLayout;
		TextView authorText1; // 作者
		TextView timeText1; // 更新时间
		ImageView bitmap; // 内容图片
		LinearLayout adImageContainer;
		LinearLayout adMelonLayout;
		RelativeLayout adLayout;
		LinearLayout layoutThree;
		LinearLayout layoutOne;
		TextView authorText; // 作者
		TextView timeText; // 更新时间
		ImageView image1;
		ImageView image2;
		ImageView image3;
		TextView titleText; // 新闻标题
		Button closeButton; // 关闭广告
	}

}
