/*
 * Lazily built singleton holding emote code lists and a code-to-drawable map; the constructor
 * fills in the 74 default codes.
 */
package com.quaralia.mobileim.storage;

import com.quaralia.frame.core.res.ResManager;
import com.quaralia.mobileim.action.MessageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表情代码与表情图片
 */
public class EmoticonData {

	private static EmoticonData instance;

	// 默认表情 [EM]1[/EM] ~ [EM]74[/EM]
	public List<String> defaultEmoteCodes = new ArrayList<String>();
	/**
	 * Nothing in this class fills it.
	 */
	public List<String> emojiCodes = new ArrayList<String>();
	public List<String> allEmoteCodes = new ArrayList<String>();
	// 表情代码 -> 图片资源ID
	public Map<String, Integer> emoteResourceIds = new HashMap<String, Integer>();

	private EmoticonData() {
		for (int i = 1; i <= 74; i++) {
			String code = "[EM]" + i + "[/EM]";
			defaultEmoteCodes.add(code);
			// Code 5 maps to the drawable named img_im_face_5.
			emoteResourceIds.put(code, ResManager.getDrawableId("img_im_face_" + i));
		}
		allEmoteCodes.addAll(defaultEmoteCodes);
		// addAll copies, so codes added to either list later do not appear in allEmoteCodes; here
		// it equals the defaults.
		allEmoteCodes.addAll(emojiCodes);
	}

	public static synchronized EmoticonData getInstance() {
		if (instance == null) {
			instance = new EmoticonData();
		}
		return instance;
	}

	/**
	 * 启用微消息：表情已加载，启动IM
	 */
	public void start() {
		MessageManager.startIm();
	}
}
