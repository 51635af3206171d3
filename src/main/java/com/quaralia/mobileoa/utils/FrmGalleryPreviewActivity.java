/*
 * Full-screen pager over the shared static PhotoSelection.selectedImages list. The adapter builds
 * one ImageView per page and loads it from the image's local path. The title shows position/total,
 * and on destroy the list is emptied only when the caller asked for that.
 */
package com.quaralia.mobileoa.utils;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.InjectView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaralia.frame.R;
import com.quaralia.frame.image.ImageOptionsFactory;
import com.quaralia.mobileoa.actys.MOABaseActivity;
import com.selectphotos.util.PhotoSelection;

/**
 * 图片浏览：从第ID张开始左右翻看PhotoSelection.selectedImages；clearCachAfterClose为true时关闭后清空这组图片
 */
public class FrmGalleryPreviewActivity extends MOABaseActivity implements ViewPager.OnPageChangeListener {
	@InjectView(R.id.vpGalleryPreview)
	ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.frm_gallerypreview_layout);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PhotoSelection.selectedImages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(container.getContext());
				ImageLoader.getInstance().displayImage("file://" + PhotoSelection.selectedImages.get(position).imagePath,
						imageView, ImageOptionsFactory.forResource(R.drawable.img_im_default));
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(this);
		// The start page comes from the "ID" extra, or 0 if it is absent.
		int index = getIntent().getIntExtra("ID", 0);
		viewPager.setCurrentItem(index);
		// Called by hand because ViewPager reports no page selection when the start item is
		// already 0. For example, ID 2 with 5 images titles the screen "3/5".
		onPageSelected(index);
	}

	@Override
	public void onPageSelected(int position) {
		getNbBar().setNBTitle((position + 1) + "/" + PhotoSelection.selectedImages.size());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The shared images are cleared only when clearCachAfterClose is set; otherwise the next
		// screen still sees them.
		if (getIntent().getBooleanExtra("clearCachAfterClose", false)) {
			PhotoSelection.selectedImages.clear();
		}
	}
}
