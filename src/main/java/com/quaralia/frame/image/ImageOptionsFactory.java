/*
 * Builds Universal Image Loader display options; forResource uses one image for loading, empty URI
 * and failure, with memory and disk caching on.
 */
package com.quaralia.frame.image;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 图片加载参数
 */
public class ImageOptionsFactory {

	/**
	 * loadingRes 为加载中的图片，failRes 为地址为空或加载失败时的图片（0 为不显示）
	 */
	public static DisplayImageOptions createOptions(int loadingRes, int failRes,
			boolean cacheInMemory, boolean cacheOnDisk) {
		return new DisplayImageOptions.Builder().showImageOnLoading(loadingRes)
				.showImageForEmptyUri(failRes).showImageOnFail(failRes)
				.cacheInMemory(cacheInMemory).cacheOnDisk(cacheOnDisk).build();
	}

	public static DisplayImageOptions forResource(int res) {
		return createOptions(res, res, true, true);
	}
}
