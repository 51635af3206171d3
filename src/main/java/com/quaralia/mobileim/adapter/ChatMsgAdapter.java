/*
 * Binds each chat entry (one-to-one, group or room) into a recycled list row. Each row shows an
 * avatar, a chat name, the time of the last message, a short preview and an optional unread badge.
 * The peer id is resolved first and then serves as the key for the avatar, name and unread-count
 * lookups in the local database. Person avatars load asynchronously through Universal Image
 * Loader, while group and room rows show fixed images.
 */
package com.quaralia.mobileim.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.frame.image.ImageOptionsFactory;
import com.quaralia.mobileim.action.IMChatUtil;
import com.quaralia.mobileim.model.IMChatMsgModel;
import com.quaralia.mobileim.storage.DateUtils;
import com.quaralia.mobileim.storage.IMDatabase;
import com.quaralia.mobileim.storage.IMUserHelper;
import com.quaralia.mobileim.storage.MessageTextFormatter;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.List;

/**
 * 最近聊天列表，群组聊天与多方会话列表
 */
public class ChatMsgAdapter extends BaseAdapter {
	private Context context;
	/**
	 * This is the caller's list itself, not a copy; getCount and getView read it directly.
	 */
	private List<IMChatMsgModel> msgList;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	/**
	 * Read once at construction; a later change of user is not seen by this adapter.
	 */
	private String currentUserId;
	/**
	 * The screen size bounds the target size used to build the memory-cache key when an avatar
	 * fails to load.
	 */
	private int screenWidth;
	private int screenHeight;

	/**
	 * When false, the unread badge is hidden on every row.
	 */
	private boolean showUnread;

	public ChatMsgAdapter(Context context, List<IMChatMsgModel> msgList, boolean showUnread) {
		this.context = context;
		this.msgList = msgList;
		this.showUnread = showUnread;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = ImageLoader.getInstance();
		this.currentUserId = IMUserHelper.getCurrentUserId();
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	/**
	 * function:获取当前的context
	 *
	 * @return context
	 */
	public Context getContext() {
		return context;
	}

	@Override
	public int getCount() {
		return msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id changes when items are inserted or removed before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		IMChatMsgModel model = msgList.get(position);
		String content = model.content;
		String chattype = model.chattype;
		String peerId = "";
		// In a one-to-one chat where the current user received the last message, the peer is the
		// sender. In every other case, group and room included, receiver_userid holds the peer,
		// group or room id.
		if (("0".equals(chattype)) && currentUserId.equals(model.receiver_userid)) {
			peerId = model.sender_userid;
		} else {
			peerId = model.receiver_userid;
		}
		String sendtime = model.sendtime;
		// Rows are inflated once and their child views kept in a ViewHolder tag, which recycled
		// rows reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.im_currentfriends_msgitem, null);
			holder = new ViewHolder();
			holder.avatar = (RoundedImageView) convertView.findViewById(R.id.user_img);
			holder.avatar.setImageResource(R.drawable.img_man_head_bg);
			holder.nameView = (TextView) convertView.findViewById(R.id.user_name);
			holder.lastMsgView = (TextView) convertView.findViewById(R.id.last_msg);
			holder.timeView = (TextView) convertView.findViewById(R.id.lastmsg_time);
			holder.tipsView = (TextView) convertView.findViewById(R.id.im_tvTips);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The tag records which peer the avatar belongs to for the row's current binding.
		holder.avatar.setTag(peerId);
		// 设置头像
		if ("1".equals(chattype)) {
			holder.avatar.setImageResource(R.drawable.img_im_group);
		} else if ("2".equals(chattype)) {
			holder.avatar.setImageResource(R.drawable.img_im_room);
		} else {
			// The user's guid gives the avatar URL. The default head image is shown while loading
			// and on failure.
			String userguid = IMDatabase.getUserGuid(peerId);
			String avatarUrl = AvatarUrlBuilder.getAvatarUrl(userguid);
			imageLoader.displayImage(avatarUrl, holder.avatar,
					ImageOptionsFactory.createOptions(0, R.drawable.img_man_head_bg, true, true),
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// 加载失败时把默认头像放入内存缓存
							ImageView img = (ImageView) view;
							// The key is built from the URI and the view's target size, bounded by
							// the screen size, so a later request with the same key is served the
							// default bitmap from memory.
							String memoryCacheKey = MemoryCacheUtils.generateKey(imageUri,
									ImageSizeUtils.defineTargetSizeForView(new ImageViewAware(img),
											new ImageSize(screenWidth, screenHeight)));
							Bitmap bmp = imageLoader.getMemoryCache().get(memoryCacheKey);
							// A bitmap already cached under the key is left in place; the default
							// is only decoded and stored when nothing is there.
							if (bmp == null) {
								bmp = BitmapFactory.decodeResource(context.getResources(),
										R.drawable.img_man_head_bg);
								imageLoader.getMemoryCache().put(memoryCacheKey,
										bmp);
							}
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					});
		}
		// 设置姓名
		String chatName = IMDatabase.getChatName(peerId, chattype);
		holder.nameView.setText(chatName);

		// 设置时间
		sendtime = DateUtils.formatDisplayTime(sendtime.substring(0, sendtime.length() - 3));
		holder.timeView.setText(sendtime);

		// 设置消息内容
		String senderdisplayName = "";
		// Group and room previews are prefixed with the sender's display name and a colon.
		if (!"0".equals(chattype)) {
			senderdisplayName = IMDatabase.getUserDisplayName(model.sender_userid);
			senderdisplayName += ":";
		}
		// msgtype "1" shows a voice or file label. msgtype "0" shows an image label or the
		// formatted message text.
		if ("1".equals(model.msgtype)) {
			if (IMChatUtil.isVoiceTag(content))
				holder.lastMsgView.setText(senderdisplayName + "[语音]");
			else
				holder.lastMsgView.setText(senderdisplayName + "[文件]");
		} else if ("0".equals(model.msgtype)) {
			if (IMChatUtil.hasImageTag(content))
				holder.lastMsgView.setText(senderdisplayName + "[图片]");
			else {
				MessageTextFormatter formatter = new MessageTextFormatter(this.getContext());
				formatter.setFormattedText(holder.lastMsgView, senderdisplayName + content);
			}
		}
		if (showUnread) {
			int unreadCount = IMDatabase.countUnreadForChat(peerId, chattype);
			if (unreadCount > 0) {
				// Counts from 1 to 99 are shown as they are, 100 and above as 99+, and zero hides
				// the badge.
				if (unreadCount < 100) {
					holder.tipsView.setText("" + unreadCount);
				} else {
					holder.tipsView.setText("99+");
				}
				holder.tipsView.setVisibility(View.VISIBLE);
			} else {
				holder.tipsView.setVisibility(View.GONE);
			}
		} else {
			holder.tipsView.setVisibility(View.GONE);
		}

		return convertView;
	}

	// 内部类 提高listview的效率
	static class ViewHolder {
		public RoundedImageView avatar;
		public TextView nameView;
		public TextView lastMsgView;
		public TextView timeView;
		public TextView tipsView;
	}
}
