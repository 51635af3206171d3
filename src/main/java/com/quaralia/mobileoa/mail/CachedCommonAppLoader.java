/*
 * Reads the cached common-app JSON from CommonAppCache's path and parses it into a
 * MOACommonAppModel; it returns null when readText yields null, so callers must treat null as no
 * cache.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.file.FileUtils;
import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.frame.core.parse.JsonUtils;
import com.quaralia.mobileoa.action.CommonAppCache;
import com.quaralia.mobileoa.model.MOACommonAppModel;

/**
 * 从缓存加载常用应用
 * */

public class CachedCommonAppLoader extends BaseTask {

	@Override
	public Object execute() {
		String responeValue = FileUtils.readText(CommonAppCache.getCachePath());
		if (responeValue == null) {
			return null;
		}
		return JsonUtils.fromJson(responeValue, MOACommonAppModel.class);
	}

}
