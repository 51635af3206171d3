/*
 * Binds a list of chat message models to list rows, picking one of eight row layouts per message
 * from IMChatUtil.getMessageViewType and caching each row's child views in a ChatViewHolder kept
 * as the row's tag. getView fills a row from the message's msgtype, issend and filestate strings:
 * plain text, an image with optional text around it, a voice clip with its duration, or a file
 * attachment, plus avatar, sender name and timestamp. Taps go through MessageClickListener, which
 * downloads, opens, previews or plays the content. Long presses open a copy/delete/forward popup,
 * but only when a Handler was supplied. One MediaPlayer and the isPlaying flag are shared by all
 * rows, so one clip plays at a time; stopVoice ends it from outside, and updateFileState and
 * updateStatusIcons refresh a visible row without rebinding it.
 */
package com.quaralia.mobileim.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.frame.image.ImageOptionsFactory;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.utils.FileOpenUtil;
import com.quaralia.mobileim.action.IMChatUtil;
import com.quaralia.mobileim.action.MessageTags;
import com.quaralia.mobileim.actys.IMChattingActivity;
import com.quaralia.mobileim.model.IMChatMsgModel;
import com.quaralia.mobileim.storage.IMDatabase;
import com.quaralia.mobileim.storage.MessageTextFormatter;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.action.NetDiskAction;
import com.quaralia.mobileoa.actys.MOABaseActivity;
import com.quaralia.mobileoa.actys.MOAContactsDetailActivity;
import com.quaralia.mobileoa.utils.FrmGalleryPreviewActivity;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ChatAdapter extends BaseAdapter {
	private Context context;
	private List<IMChatMsgModel> messages;
	private String currentUserId;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private Handler handler;
	private NetDiskAction netDiskAction;
	/**
	 * The popup menu is never placed higher than this view's bottom edge plus the window's visible
	 * top.
	 */
	private View anchorView;

	/**
	 * Created in playVoice, then released and nulled on completion, on a failed prepare, or by
	 * stopVoice; while isPlaying is true, playVoice ignores further taps.
	 */
	private MediaPlayer mediaPlayer;
	private boolean isPlaying = false;
	private PopupWindow popupWindow;
	/**
	 * Screen size in pixels, read once in the constructor; used as the maximum target size for the
	 * avatar cache key and to scale the popup offset.
	 */
	private int screenWidth;
	private int screenHeight;


	/**
	 * Both constructors cast the context to MOABaseActivity for NetDiskAction, so it must be one
	 * or construction throws ClassCastException.
	 */
	public ChatAdapter(Context context, List<IMChatMsgModel> messages,
			String currentUserId, Handler handler, View anchorView) {
		this.context = context;
		this.messages = messages;
		this.currentUserId = currentUserId;
		this.handler = handler;
		this.anchorView = anchorView;
		inflater = LayoutInflater.from(context);

		netDiskAction = new NetDiskAction((MOABaseActivity)context);

		imageLoader = ImageLoader.getInstance();
		
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
	}

	/**
	 * Leaves handler and anchorView null, so rows get no long-press menu and no click listener on
	 * the status icon.
	 */
	public ChatAdapter(Context context, List<IMChatMsgModel> messages,
			String currentUserId) {
		this.context = context;
		this.messages = messages;
		this.currentUserId = currentUserId;
		inflater = LayoutInflater.from(context);
		
		netDiskAction = new NetDiskAction((MOABaseActivity)context);
		
		imageLoader = ImageLoader.getInstance();
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
	}

	public IMChatMsgModel getMessage(int position) {
		return messages.get(position);
	}
	

	public void refresh(){
		notifyDataSetChanged();
	}

	/**
	 * Refreshes one already-bound row after a file state change. For msgtype "1" it rewrites the
	 * state text and shows the spinner only while filestate is "4". For other types it works on
	 * the picture view: "1" starts a download, "3" loads the local file through the image loader,
	 * "2" shows the default image, and any other state leaves the view unchanged.
	 */
	public void updateFileState(View convertView, IMChatMsgModel message) {

		if ("1".equals(message.msgtype)) {
			TextView tv_fileState = (TextView) convertView
					.findViewById(R.id.tv_file_state);
			if (tv_fileState != null) {
				tv_fileState.setText(IMChatUtil.getDownloadStatusText(currentUserId,
						message.sender_userid, message.filestate));
			}
			ProgressBar pb_sending = (ProgressBar) convertView
					.findViewById(R.id.pb_sending);
			if (pb_sending != null) {
				if ("4".equals(message.filestate)) {
					pb_sending.setVisibility(View.VISIBLE);
				} else {
					pb_sending.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			ImageView iv_sendPicture = (ImageView) convertView
					.findViewById(R.id.iv_sendPicture);
			if (iv_sendPicture != null) {

				if ("1".equals(message.filestate)) {
					IMChatUtil.downloadFile(message, context);
				} else if ("3".equals(message.filestate)) {

					String localPath = IMChatUtil.resolveFilePath(message.content);
					imageLoader.displayImage("file://" + localPath, iv_sendPicture,
							ImageOptionsFactory.forResource(R.drawable.img_im_default));

				}else if ("2".equals(message.filestate)) {

					iv_sendPicture.setImageResource(R.drawable.img_im_default);

				}
			}
		}
	}

	/**
	 * Hides pb_sending, or the picture row's progressBar when there is no pb_sending, then shows
	 * the status icon for issend "0" or "2". It never hides the icon, so an icon that is already
	 * visible stays visible.
	 */
	public void updateStatusIcons(View convertView, String issend) {

		ProgressBar pb_sending = (ProgressBar) convertView
				.findViewById(R.id.pb_sending);
		if (pb_sending != null) {
			pb_sending.setVisibility(View.INVISIBLE);
		} else {
			pb_sending = (ProgressBar) convertView
					.findViewById(R.id.progressBar);
			if (pb_sending != null) {
				pb_sending.setVisibility(View.INVISIBLE);
			}
		}

		if ("0".equals(issend) || "2".equals(issend)) {

			ImageView img_msgStatus = (ImageView) convertView
					.findViewById(R.id.msg_status);
			if (img_msgStatus != null) {
				img_msgStatus.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Does nothing unless a clip is playing. Unlike the completion listener, it does not restore
	 * the voice icon or re-enable clicks on that row.
	 */
	public void stopVoice() {
		if (isPlaying && mediaPlayer != null) {
			isPlaying = false;
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

	}

	/**
	 * Meant for file rows, which hold tv_file_state.
	 */
	public void setFileStateText(View convertView, String string) {
		TextView tv_fileState = (TextView) convertView
				.findViewById(R.id.tv_file_state);
		tv_fileState.setText(string);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id shifts when messages are inserted before
		// it.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return IMChatUtil.getMessageViewType(getMessage(position), currentUserId);
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns; createItemView maps 0–3 to the received
		// text, picture, file and voice layouts and 4–7 to the sent ones.
		return 8;
	}

	/**
	 * Which fields get filled depends on the view type, and the rest stay null; that is why
	 * getView null-checks progressBar, imgMsgStatus and tvUserId.
	 */
	public static class ChatViewHolder {
		RoundedImageView imgViewHead;
		TextView tvUserId;
		TextView textContent;
		TextView fileName;
		TextView fileSize;
		TextView fileState;
		ImageView iconView;
		ProgressBar progressBar;
		ImageView imgMsgStatus;
		LinearLayout fileContainer;
		ImageView iv_unread_voice;
		TextView topText;
		TextView bottomText;
	}  

	/**
	 * A recycled convertView comes from a row of the same view type, so its cached holder matches
	 * the layout. Every listener is reassigned on each bind, so a reused row never acts on its
	 * previous message.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final IMChatMsgModel message = getMessage(position);
		final String chatType = message.chattype;
		final int viewType = getItemViewType(position);

		ChatViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new ChatViewHolder();
			convertView = createItemView(viewType);

			viewHolder.imgMsgStatus = (ImageView) convertView
					.findViewById(R.id.msg_status);

			viewHolder.imgViewHead = (RoundedImageView) convertView
					.findViewById(R.id.iv_userhead);
			// Set only when the row is created; a recycled row shows its last avatar until the
			// loader replaces it.
			viewHolder.imgViewHead.setImageResource(R.drawable.img_man_head_bg);
			viewHolder.tvUserId = (TextView) convertView
					.findViewById(R.id.tv_userid);
			if (viewType == 1 || viewType == 5) {
				viewHolder.iconView = (ImageView) convertView
						.findViewById(R.id.iv_sendPicture);
				// In picture rows textContent is the percentage label, not message text.
				viewHolder.textContent = (TextView) convertView
						.findViewById(R.id.percentage);
				viewHolder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.progressBar);
				viewHolder.topText = (TextView) convertView.findViewById(R.id.tv_recv_toptext);
				viewHolder.bottomText = (TextView) convertView.findViewById(R.id.tv_recv_bottomtext);
			} else if (viewType == 2 || viewType == 6) {
				viewHolder.iconView = (ImageView) convertView
						.findViewById(R.id.iv_file_ico);
				viewHolder.fileName = (TextView) convertView
						.findViewById(R.id.tv_file_name);
				viewHolder.fileSize = (TextView) convertView
						.findViewById(R.id.tv_file_size);
				viewHolder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.pb_sending);
				viewHolder.fileState = (TextView) convertView
						.findViewById(R.id.tv_file_state);
				viewHolder.fileContainer = (LinearLayout) convertView
						.findViewById(R.id.ll_file_container);
				// File rows also point textContent at the percentage label.
				viewHolder.textContent = (TextView) convertView
						.findViewById(R.id.percentage);
			} else if (viewType == 3 || viewType == 7) {
				viewHolder.iconView = (ImageView) convertView
						.findViewById(R.id.iv_voice);
				// In voice rows textContent is the length label that gets the duration.
				viewHolder.textContent = (TextView) convertView
						.findViewById(R.id.tv_length);
				viewHolder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.pb_sending);
				viewHolder.iv_unread_voice = (ImageView) convertView
						.findViewById(R.id.iv_unread_voice);
			} else if (viewType == 0 || viewType == 4) {
				viewHolder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.pb_sending);
				viewHolder.textContent = (TextView) convertView
						.findViewById(R.id.tv_chatcontent);
			}

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ChatViewHolder) convertView.getTag();
		}

		// Captured by the avatar click listener and also used to build the avatar URL below.
		final String userGuid = IMDatabase.getUserGuid(message.sender_userid);
		viewHolder.imgViewHead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						MOAContactsDetailActivity.class);
				intent.putExtra("userguid", userGuid);
				intent.putExtra("from", context.getClass().getName());
				intent.putExtra("type", chatType);
				context.startActivity(intent);
			}
		});

		// The tappable content view for each type; it gets a fresh click listener on every bind.
		View viewContent = null;
		if (viewType == 1 || viewType == 5) {
			viewContent = convertView.findViewById(R.id.iv_sendPicture);
		} else if (viewType == 0 || viewType == 4) {
			viewContent = convertView.findViewById(R.id.tv_chatcontent);
		} else if (viewType == 3 || viewType == 7) {
			viewContent = convertView.findViewById(R.id.iv_voice);
		} else if (viewType == 2 || viewType == 6) {
			viewContent = convertView.findViewById(R.id.ll_file_container);
		}
		if (viewContent != null) {
			viewContent.setOnClickListener(new MessageClickListener(message,
					position));
			// Long-click menus need the handler, because delete and forward report back through
			// it.
			if (handler != null) {
				viewContent
						.setOnLongClickListener(new MessageLongClickListener(
								message));
			}
		}

		boolean showProgress = false;
		// The spinner shows when issend is empty or the file is downloading ("4").
		if ("".equals(message.issend) || "4".equals(message.filestate)) {
			showProgress = true;
		}

		// For issend "0" or "2" the status icon is shown; when a handler exists, tapping it sends
		// the message with what = 2.
		boolean showStatus = false;
		if ("0".equals(message.issend) || "2".equals(message.issend)) {
			showStatus = true;
		}

		if (viewHolder.progressBar != null) {
			if (showProgress) {
				viewHolder.progressBar.setVisibility(View.VISIBLE);
			} else {
				viewHolder.progressBar.setVisibility(View.INVISIBLE);
			}
		}

		if (viewHolder.imgMsgStatus != null) {
			if (showStatus) {
				viewHolder.imgMsgStatus.setVisibility(View.VISIBLE);
				if (handler != null) {
					// This constructor leaves position at 0, but onClick returns early for this
					// view, so position is never read.
					viewHolder.imgMsgStatus.setOnClickListener(new MessageClickListener(message, viewHolder.imgMsgStatus));
				}
			} else {
				viewHolder.imgMsgStatus.setVisibility(View.INVISIBLE);
			}
		}

		// For chattype "0" the name is set to GONE; the other branch sets only the text, not the
		// visibility.
		if (viewHolder.tvUserId != null) {
			if (!"0".equals(chatType)) {
				viewHolder.tvUserId.setText(IMDatabase
						.getUserDisplayName(message.sender_userid));
			} else {
				viewHolder.tvUserId.setVisibility(View.GONE);
			}

		}

		String url = AvatarUrlBuilder.buildUrl(userGuid);

		// The default head is shown while loading and on failure; the listener acts only when
		// loading fails.
		imageLoader.displayImage(url, viewHolder.imgViewHead,
				ImageOptionsFactory.forResource(R.drawable.img_man_head_bg),
				new ImageLoadingListener() {

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

						// put the default head into the memory cache under the key the loader would use
						String cacheKey = MemoryCacheUtils.generateKey(imageUri,
								ImageSizeUtils.defineTargetSizeForView(
										new ImageViewAware(viewHolder.imgViewHead),
										new ImageSize(
												screenWidth,
												screenHeight)));

						// Only the first failure for a key decodes the default bitmap, and later
						// failures find it already cached. Later displays of the same URL at the
						// same target size can then be served from the memory cache.
						if (imageLoader.getMemoryCache().get(
								cacheKey) == null) {

							Bitmap defaultpic = BitmapFactory
									.decodeResource(
											context.getResources(),
											R.drawable.img_man_head_bg);

							imageLoader.getMemoryCache().put(cacheKey,
									defaultpic);

						}

					}

					// The other callbacks are left empty; only failure needs handling.
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}
				});

		// set time
		IMChatUtil.bindTimestamp(position, convertView, message.sendtime,
				position - 1 > -1 ? messages.get(position - 1).sendtime : "");

		if ("1".equals(message.msgtype)) {

			// In msgtype "1", content with a voice tag shows its duration in seconds (e.g.
			// 12 → 12"); any other content is shown as a file attachment.
			if (IMChatUtil.isVoiceTag(message.content)) {
				viewHolder.textContent.setText(message.duration + "\"");
				// filestate "1" starts the voice download as soon as the row is bound.
				if ("1".equals(message.filestate)) {
					IMChatUtil.downloadFile(message, context);
				}
			} else {

				String msgBody = IMChatUtil.getMsgBody(message.content);
				// Keeps the text after the last slash, e.g. "docs/a.pdf" → "a.pdf"; with no slash,
				// lastIndexOf gives -1 and the whole body is used.
				String fileName = msgBody.substring(msgBody.lastIndexOf("/") + 1);

				viewHolder.fileName.setText(fileName);

				viewHolder.iconView.setImageBitmap(netDiskAction
						.loadFileIcon(fileName));

				// filesize must hold a decimal number, because Long.parseLong throws on anything
				// else, including an empty string.
				String fileSize = NetDiskAction.formatFileSize(Long.parseLong(message.filesize));

				viewHolder.fileSize.setText(fileSize);

				String stateText = IMChatUtil.getDownloadStatusText(currentUserId,
								message.sender_userid, message.filestate);
				viewHolder.fileState.setText(stateText);
			}
		} else if ("0".equals(message.msgtype)) {
			// A new formatter is built for each text message bind.
			MessageTextFormatter formatter = new MessageTextFormatter(context);
			if (IMChatUtil.hasImageTag(message.content)) {

				// Only received images split the text around the image tag; sent rows leave
				// topText and bottomText untouched.
				if (!currentUserId.equals(message.sender_userid)) {
					// top is everything before IMAGE_START and bottom everything after IMAGE_END.
					// Writing S and E for the tags, "hiSxEbye" gives top "hi" and bottom "bye"; an
					// empty part hides its view.
					String top = message.content.substring(0,
							message.content.indexOf(MessageTags.MessageConstants.IMAGE_START));

					String bottom = message.content.substring(
							message.content.indexOf(MessageTags.MessageConstants.IMAGE_END) + MessageTags.MessageConstants.IMAGE_END.length());

					if(!TextUtils.isEmpty(top)){
						viewHolder.topText.setVisibility(View.VISIBLE);
						formatter.setFormattedText(viewHolder.topText, top);
					}else{
						viewHolder.topText.setVisibility(View.GONE);
					}
					
					if(!TextUtils.isEmpty(bottom)){
						viewHolder.bottomText.setVisibility(View.VISIBLE);
						formatter.setFormattedText(viewHolder.bottomText, bottom);
					}else{
						viewHolder.bottomText.setVisibility(View.GONE);
					}
				}
				viewHolder.iconView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				// filestate "2" shows the default image; "1" shows the placeholder and starts a
				// download; "0", "" and "4" show the placeholder only; any other value, such as
				// "3", loads the local file.
				if ("2".equals(message.filestate)) {
					viewHolder.iconView
							.setImageResource(R.drawable.img_im_default);
				} else {

					if ("1".equals(message.filestate)) {
						viewHolder.iconView.setImageResource(R.drawable.img_im_default2);
						IMChatUtil.downloadFile(message, context);
					} else if ("0".equals(message.filestate)
							|| "".equals(message.filestate)
							|| "4".equals(message.filestate)) {
						viewHolder.iconView.setImageResource(R.drawable.img_im_default2);
					} else {
						String localPath = IMChatUtil.resolveFilePath(message.content);
						imageLoader.displayImage("file://" + localPath,
								viewHolder.iconView,
								ImageOptionsFactory.forResource(R.drawable.img_im_default));
					}
				}

			} else {
				// For plain text, textContent is the same tv_chatcontent view given a
				// MessageClickListener above. Clearing its click listener means a tap does
				// nothing, while a long press still opens the menu.
				formatter.setFormattedText(viewHolder.textContent,
						message.content);
				viewHolder.textContent.setOnClickListener(null);
			}

		}

		return convertView;

	}

	/**
	 * Returns null for any type outside 0–7.
	 */
	private View createItemView(int viewType) {
		View view = null;
		switch (viewType) {
		case 0:
			view = inflater.inflate(R.layout.im_row_received_message, null);
			break;
		case 1:
			view = inflater.inflate(R.layout.im_row_received_picture, null);
			break;
		case 2:
			view = inflater.inflate(R.layout.im_row_received_file, null);
			break;
		case 3:
			view = inflater.inflate(R.layout.im_row_received_voice, null);
			break;
		case 4:
			view = inflater.inflate(R.layout.im_row_sent_message, null);
			break;
		case 5:
			view = inflater.inflate(R.layout.im_row_sent_picture, null);
			break;
		case 6:
			view = inflater.inflate(R.layout.im_row_sent_file, null);
			break;
		case 7:
			view = inflater.inflate(R.layout.im_row_sent_voice, null);
			break;
		default:
			break;
		}

		return view;
	}

	/**
	 * Holds the message for the long-pressed row and opens the popup menu for it.
	 */
	private class MessageLongClickListener implements View.OnLongClickListener {

		IMChatMsgModel message;

		MessageLongClickListener(IMChatMsgModel message) {
			this.message = message;
		}

		@Override
		public boolean onLongClick(View v) {
			showPopupMenu(v, message);
			// Consumed, so the normal click handling does not run after the long press.
			return true;
		}
	}

	/**
	 * Builds a new popup for each long press and stores it in popupWindow so the button handlers
	 * can dismiss it. Being focusable and outside-touchable with a background drawable lets a tap
	 * outside the popup close it.
	 */
	private void showPopupMenu(final View v, final IMChatMsgModel message) {
		View view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.im_chatting_pop, null, false);
		popupWindow = new PopupWindow(view, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		Button copy = (Button) view.findViewById(R.id.pop_copy);
		Button delete = (Button) view.findViewById(R.id.pop_delete);
		Button btn_forward = (Button) view.findViewById(R.id.pop_forward);

		// Copy is hidden for msgtype "1" and for image messages, and delete then gets a different
		// background.
		if ("1".equals(message.msgtype)
				|| IMChatUtil.hasImageTag(message.content)) {
			copy.setVisibility(View.GONE);
			delete.setBackgroundResource(R.drawable.im_btn_chatbtn_pop1);
		}

		copy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copies the content only for msgtype "0"; otherwise it copies an empty string.
				if (message.msgtype.equals("0")) {
					IMChatUtil.copy(message.content, context);
				} else {
					IMChatUtil.copy("", context);
				}
				popupWindow.dismiss();
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletes by rowid first and, because || short-circuits, deletes by msgid only
				// when that did not return 1. On success the handler gets what = 1 with the
				// message, through a direct handleMessage call rather than the message queue.
				if (IMDatabase.deleteMessageById(message.rowid) == 1 || IMDatabase.deleteMessagesByMsgId(message.msgid) == 1) {

					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.obj = message;
					handler.handleMessage(msg);

				} else {

					ToastUtils.show(context, "删除失败");

				}

				popupWindow.dismiss();
			}
		});

		btn_forward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IMChatUtil.forwardMessage(context, message, handler);
				popupWindow.dismiss();
			}
		});
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		// Raises the popup by 62 px scaled by screen height over 800: on a 1600 px tall screen
		// that is 124 px above the pressed view's top.
		int y = location[1] - (int) (62 * (screenHeight / 800.0));
		// never place the popup above the bottom of anchorView
		int top = anchorView.getBottom()
				+ IMChatUtil.getVisibleTop((Activity) context);
		// Example: with y = 90 and top = 150, the popup is shown at 150.
		int checkY = y < top ? top : y;

		popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0], checkY);

	}

	/**
	 * Has two modes. With a position, it acts on the message content. With a view, a tap on that
	 * exact view forwards the message to the handler.
	 */
	public class MessageClickListener implements View.OnClickListener {

		IMChatMsgModel message;
		int position;
		View anchorView;

		public MessageClickListener(IMChatMsgModel message, int position) {
			this.message = message;
			this.position = position;
		}

		public MessageClickListener(IMChatMsgModel message, View view) {
			this.message = message;
			this.anchorView = view;
		}

		@Override
		public void onClick(View v) {

			if (anchorView != null && anchorView == v) {

				sendToHandler(message);

				return;

			}

			// Reads filestate fresh from the database by rowid, because the model's copy may be
			// stale.
			String fileState = IMDatabase.getFileState(message.rowid);

			// State "4" means the file is downloading, so the tap only shows a toast.
			if ("4".equals(fileState)) {

				ToastUtils.show(context,
						"正在下载文件");
				return;
			}

			// File messages not yet downloaded ("1"/"2") start a download, but only inside
			// IMChattingActivity.
			if (IMChatUtil.isFileTag(message.content)
					&& ("1".equals(fileState) || "2".equals(fileState))
					&& context.getClass().getName()
							.equals(IMChattingActivity.class.getName())) {
				IMChatUtil.downloadFile(message, context);

				return;
			}

			// Used by both voice and file messages; for an image message it is only resolved, not
			// used.
			String path = IMChatUtil.resolveFilePath(message.content);

			File file = new File(path);

			// A voice clip plays only if its local file exists; otherwise a not-found toast
			// appears.
			if (IMChatUtil.isVoiceTag(message.content)) {
				if (file.exists()) {
					playVoice(path, v, message.sender_userid);
				} else {
					ToastUtils.show(context,
							"文件未找到");
				}

			} else if (IMChatUtil.isFileTag(message.content)) {
				FileOpenUtil.openFile(context,
						file);
			} else {
				if (IMChatUtil.hasImageTag(message.content)) {

					// prepareImageBrowse returns the index to open, or a negative value, which
					// falls through to the not-found toast.
					int targetPosition = IMChatUtil.prepareImageBrowse(messages, position);
					if (targetPosition >= 0) {
						Intent intent = new Intent(context,
								FrmGalleryPreviewActivity.class);
						intent.putExtra("clearCachAfterClose", true);
						intent.putExtra("showOperationBtn", false);
						intent.putExtra("ID", targetPosition);
						context.startActivity(intent);
						return;
					}
				}

				ToastUtils.show(context, "文件未找到");

			}
		}
	}

	/**
	 * Needs a non-null handler; it is reached only through status-icon listeners, which are
	 * attached only when a handler exists.
	 */
	private void sendToHandler(IMChatMsgModel message) {
		Message msg = handler.obtainMessage();
		msg.what = 2;
		msg.obj = message;
		handler.handleMessage(msg);
	}

	/**
	 * Ignored while a clip is already playing; prepare() runs on the calling thread. During
	 * playback the tapped icon cannot be clicked or long-pressed, and its image is swapped for a
	 * per-direction drawable that is cast to AnimationDrawable and started.
	 */
	private void playVoice(String filePath, final View anchorView, final String voiceUid) {
		if (!isPlaying) {
			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.prepare();
				mediaPlayer.start();

				isPlaying = true;

				anchorView.setClickable(false);
				anchorView.setLongClickable(false);

				// The direction depends on the sender: the current user's own clips use the "to"
				// icons, all others the "from" icons.
				if (currentUserId.equals(voiceUid)) {
					((ImageView) anchorView)
							.setImageResource(R.drawable.im_voice_to_icon);
				} else {
					((ImageView) anchorView)
							.setImageResource(R.drawable.im_voice_from_icon);
				}
				final AnimationDrawable animationDrawable = (AnimationDrawable) ((ImageView) anchorView)
						.getDrawable();
				animationDrawable.start();

				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								// Playback state is reset only on completion; an IOException
								// releases the unprepared player and leaves isPlaying false.
								mediaPlayer.release();
								mediaPlayer = null;

								anchorView.setClickable(true);
								anchorView.setLongClickable(true);

								animationDrawable.stop();

								int resId;
								if (currentUserId.equals(voiceUid)) {
									resId = R.drawable.img_im_chatto_voice_playing;
								} else {
									resId = R.drawable.img_im_chatfrom_voice_playing;
								}
								((ImageView) anchorView).setImageResource(resId);

								isPlaying = false;
							}
						});

			} catch (IOException e) {
				e.printStackTrace();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
}
