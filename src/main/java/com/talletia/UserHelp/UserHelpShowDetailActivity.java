package com.talletia.UserHelp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows one help topic: a gallery of its GIF pages with page dots and the selected page's head and
 * intro, or, for a topic without pictures, its first head and intro alone.
 */
public class UserHelpShowDetailActivity extends Activity implements AdapterView.OnItemSelectedListener {
	private UserHelpShowListFragment.DataBlock mData;
	private ArrayList<GIFView> mGifViews = new ArrayList<GIFView>();
	private CountIndicatorView mIndicator;
	private TextView mHead;
	private TextView mIntro;
	private UserHelpTextViewImageUtils mImageUtils;

	/**
	 * The extras are those of UserHelpShowListFragment.showDetail: a childPosition of -1 opens the
	 * row at groupPosition itself.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int groupPosition = intent.getIntExtra("groupPosition", 0);
		int childPosition = intent.getIntExtra("childPosition", -1);
		Log.d("HelpDebug", "detail groupPosition=" + groupPosition + " childPosition=" + childPosition);
		setTitle(intent.getIntExtra("title", 0));
		mData = UserHelpShowListFragment.getDisplayContent().get(groupPosition);
		if (childPosition != -1) {
			mData = mData.childs.get(childPosition);
		}
		setContentView(R.layout.show_detail_main);
		ViewGroup frame = (ViewGroup) findViewById(R.id.showDetailFrg);
		mImageUtils = new UserHelpTextViewImageUtils(this);
		if (mData.showPic != 0) {
			getLayoutInflater().inflate(R.layout.user_help_show_detail_fragment, frame);
			// Each item of the picture array is an array that names the page's raw GIF.
			TypedArray pics = getResources().obtainTypedArray(mData.showPic);
			for (int i = 0; i < pics.length(); i++) {
				TypedArray pic = getResources().obtainTypedArray(pics.getResourceId(i, 0));
				mGifViews.add(new GIFView(this, pic.getResourceId(0, 0)));
				pic.recycle();
			}
			pics.recycle();
			mIndicator = (CountIndicatorView) findViewById(R.id.count_indicator);
			mIndicator.init(mGifViews.size());
			Gallery gallery = (Gallery) findViewById(R.id.gallery);
			gallery.setAdapter(new GalleryAdapter());
			gallery.setOnItemSelectedListener(this);
		} else {
			getLayoutInflater().inflate(R.layout.user_help_show_detail_fragment_no_gallery, frame);
		}
		mHead = (TextView) findViewById(R.id.head);
		mIntro = (TextView) findViewById(R.id.intro);
		showPage(0);
	}

	/**
	 * A topic without head or intro arrays (a group found by search) shows its title alone.
	 */
	private void showPage(int page) {
		if (mData.showHead != 0) {
			mHead.setText(pageText(mData.showHead, page));
		}
		if (mData.showIntro != 0) {
			mIntro.setText(mImageUtils.replaceWithImage(pageText(mData.showIntro, page), R.drawable.dot_start_line));
		}
	}

	private String pageText(int arrayId, int page) {
		TypedArray array = getResources().obtainTypedArray(arrayId);
		String text = array.getString(page);
		array.recycle();
		return text;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		mIndicator.setPos(position);
		showPage(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	protected void onDestroy() {
		for (GIFView gifView : mGifViews) {
			gifView.destroyGifView();
		}
		super.onDestroy();
	}

	private class GalleryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mGifViews.size();
		}

		@Override
		public Object getItem(int position) {
			return mGifViews.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GIFView gifView = mGifViews.get(position);
			gifView.startGIF();
			return gifView;
		}
	}
}
