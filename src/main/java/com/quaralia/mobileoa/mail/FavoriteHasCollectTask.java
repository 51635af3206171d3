/*
 * Asks whether an item is already in the user's favorites by sending the config user GUID and
 * relationGuid to Favorite_HasCollect_V6 through AvatarUrlBuilder.callService, returning that
 * call's result.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 判断是否已经收藏
 * 
 */
public class FavoriteHasCollectTask extends MessageDispatcher {
	/**
	 * This is the same relation key that is sent when a favorite is added or deleted.
	 */
	public String relationGuid;
	public FavoriteHasCollectTask(int type,MessageListener listener) {
		super(type, listener);
	}

	@Override
	public Object execute() {
		JsonObject object = new JsonObject();
		object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
		object.addProperty("RelationGuid", relationGuid);
		return AvatarUrlBuilder.callService(object, "Favorite_HasCollect_V6");
	}
}
