/*
 * Helper routines for the instant-messaging screens. They parse tagged message content (image,
 * file and voice markers) into file names, local paths and download URLs. They build outgoing
 * message models, upload attachments as multipart form data, queue attachment downloads with state
 * written back to IMDatabase and broadcast through ChatMessageSender, and handle UI chores such as
 * clipboard, keyboard, notification, timestamp rows and the main tab set. Content parsing runs
 * through hasImageTag, isFileTag and isVoiceTag into getMsgBody and resolveFilePath, which most
 * other methods build on. Download tasks are tied to message rows by storing the row id under the
 * task id in ConfigManager, and the listener callbacks look it up there. All methods are static;
 * the only shared state they write is PhotoSelection.selectedImages and
 * MOAChoosePersonActivity.singleCheckCallBack.
 */
package com.quaralia.mobileim.action;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.controls.tab.Tab;
import com.quaralia.frame.core.download.DownloadListener;
import com.quaralia.frame.core.download.DownloadManager;
import com.quaralia.frame.core.download.DownloadTask;
import com.quaralia.frame.core.file.FileUtils;
import com.quaralia.frame.core.task.MessageDispatcher.MessageListener;
import com.quaralia.mobileim.actys.IMChattingActivity;
import com.quaralia.mobileim.frgs.IMChatFragment;
import com.quaralia.mobileim.model.IMChatMsgModel;
import com.quaralia.mobileim.storage.DateUtils;
import com.quaralia.mobileim.storage.IMDatabase;
import com.quaralia.mobileim.storage.IMUserHelper;
import com.quaralia.mobileim.task.LoginStatusTask;
import com.quaralia.mobileoa.action.FileDownloadAction;
import com.quaralia.mobileoa.action.MOAPushSettingsManager;
import com.quaralia.mobileoa.actys.MOAChoosePersonActivity;
import com.quaralia.mobileoa.actys.MOAMainActivity;
import com.quaralia.mobileoa.frgs.FrmContactsFragment;
import com.quaralia.mobileoa.frgs.FrmMainAppFragment;
import com.quaralia.mobileoa.frgs.FrmMessage2AlertsFragment;
import com.quaralia.mobileoa.model.MOASetMessagePushModel;
import com.quaralia.mobileoa.model.MOAUserModel;
import com.selectphotos.model.ImageItem;
import com.selectphotos.util.PhotoSelection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 即使通讯辅助类
 * 
 */
public class IMChatUtil
{

    /**
     * Collects every image message whose local file exists into the shared PhotoSelection list and
     * returns the clicked image's position in that list. index starts at -1 and rises once for
     * each existing image at or before clickPosition, so if items 0, 2 and 5 are existing images
     * and item 2 is clicked, index ends at 1. If the clicked item is not an image, index points at
     * the last existing image before it.
     */
    public static int prepareImageBrowse(List<IMChatMsgModel> mList, int clickPosition)
    {
        List<ImageItem> images = new ArrayList<ImageItem>();
        int index = -1;
        for (int i = 0; i < mList.size(); i++)
        {
            IMChatMsgModel chat = mList.get(i);
            String content = chat.content;
            if (IMChatUtil.hasImageTag(content))
            {
                // resolveFilePath strips the image markers and prefixes the per-user IM directory
                // when the path is relative.
                String fileName = IMChatUtil.resolveFilePath(content);
                File file = new File(fileName);
                if (file.exists())
                {
                    if (i <= clickPosition)
                    {
                        index++;
                    }
                    ImageItem imageItem = new ImageItem();
                    imageItem.imagePath = fileName;
                    imageItem.type = 1;
                    images.add(imageItem);
                }
                else
                {
                    // A clicked image whose file is gone aborts the whole scan, so nothing is
                    // shown.
                    if (i == clickPosition)
                    {
                        index = -1;
                        break;
                    }
                }
            }
        }

        // -1 means nothing to show; the local list is discarded and the shared selection keeps its
        // previous contents.
        if (index == -1)
        {
            images.clear();
        }
        else
        {
            // Replaces the shared selection wholesale; the returned index is only meaningful
            // against this list.
            PhotoSelection.selectedImages.clear();
            PhotoSelection.selectedImages.addAll(images);
        }

        return index;
    }

    /**
     * 创建聊天基本信息
     * 
     * @param sender_userid
     * @param receiver_userid
     * @param chattype
     * @return
     */
    public static IMChatMsgModel createChatMessage(String sender_userid, String receiver_userid, String chattype)
    {
        // Builds a fresh outgoing model; content, msgtype and the remaining fields stay unset for
        // the caller to fill.
        IMChatMsgModel entity = new IMChatMsgModel();

        java.util.UUID uuid = java.util.UUID.randomUUID();
        // msgid is a random UUID with its hyphens removed, giving 32 hex characters; it is later
        // used as the sid upload field and inside file download URLs.
        entity.msgid = uuid.toString().replace("-", "");
        entity.sender_userid = sender_userid;
        entity.sendtime = DateUtils.getCurrentTime(); // 发送时间
        entity.receiver_userid = receiver_userid;
        entity.isshow = "1"; // 是否显示
        entity.issend = ""; // 是否发送
        // filestate 3 is the value getDownloadStatusText shows as 下载成功, so a new message starts as
        // if its file were already local.
        entity.filestate = "3"; // 文件状态
        entity.chattype = chattype; // 聊天类型

        return entity;
    }

    /**
     * 获取剪切板中的文字
     * 
     * @param context
     * @return
     */
    public static String getClipboardText(Context context)
    {
        // Concatenates the text form of every item in the primary clip with no separator; returns
        // an empty string when there is no clip.
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // 从剪贴板取出数据来
        ClipData clipData = cmb.getPrimaryClip();

        String text = "";
        for (int i = 0; clipData != null && i < clipData.getItemCount(); i++)
        {
            text += clipData.getItemAt(i).coerceToText(context);

        }

        return text;
    }

    /**
     * 复制文字到剪切板
     * 
     * @param content
     * @param context
     */
    public static void copy(String content, Context context)
    {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The content is trimmed before copying, and a null content throws NullPointerException.
        cmb.setPrimaryClip(ClipData.newPlainText("simple text", content.trim()));
    }

    /**
     * 获取下载路径
     * 
     * @param context
     * @param imModel
     * @return
     */
    public static String getDownloadUrl(Context context, IMChatMsgModel imModel)
    {
        // Builds the attachment URL from the server base plus a string resource chosen by msgtype
        // and chattype. File messages (msgtype 1) use a path keyed by sender id in private chat or
        // by receiver id otherwise, then append msgid and the encoded name. For example, a private
        // file report.pdf becomes base + file path + senderId + /msgid/report.pdf. Any other
        // msgtype is treated as an image.
        String content = imModel.content;
        String fileName = IMChatUtil.getMsgBody(content); // 文件名
        String url = IMUserHelper.getServerUrl();
        String msgtype = imModel.msgtype; // 是否是文件消息，0:图文，1:文件
        String chattype = imModel.chattype; // 聊天类型，0：私聊，1：讨论组,2:聊天室

        if ("1".equals(msgtype))
        {
            if ("0".equals(chattype))
                url = url + context.getString(R.string.im_downloadFileURL) + imModel.sender_userid;
            else
            {
                // Any chattype other than 0 or 1 falls through to the room resource.
                int resid = R.string.im_downloadRoomFileURL;
                if ("1".equals(imModel.chattype))
                {
                    resid = R.string.im_downloadGroupFileURL;
                }
                url = url + context.getString(resid) + imModel.receiver_userid;
            }
            // Uri.encode percent-encodes the file name so spaces and non-ASCII characters survive
            // in the path.
            url += "/" + imModel.msgid + "/" + Uri.encode(fileName); // 中文UTF8编码
        }
        else
        {
            if ("0".equals(chattype))
                url = url + context.getString(R.string.im_downloadPhotoURL);
            else
            {
                int resid = R.string.im_downloadRoomPhotoURL;
                if ("1".equals(imModel.chattype))
                {
                    resid = R.string.im_downloadGroupPhotoURL;
                }
                // Group and room images put the receiver id and a slash before the name; private
                // images append the name directly.
                url = url + context.getString(resid) + imModel.receiver_userid + "/";
            }
            url += Uri.encode(fileName); // 中文UTF8编码
        }

        return url;
    }

    /**
     * 文件名称
     * 
     * @param content
     * @return
     */
    public static String getMsgBody(String content)
    {
        // Extracts the file name from tagged content. Content shaped like [Msg_X]a.txt[/Msg_X]
        // yields the text between the first ] and the last [, here a.txt. Otherwise image-marked
        // content yields the text between IMAGE_START and the first IMAGE_END. Anything else
        // returns an empty string, and a null content throws.
        String fileName = "";
        if (content.startsWith("[Msg_") && content.endsWith("]"))
        {
            fileName = content.substring(content.indexOf("]") + 1, content.lastIndexOf("["));
        }
        else if (hasImageTag(content))
        {
            fileName = content.substring(content.indexOf(MessageTags.MessageConstants.IMAGE_START)
                    + MessageTags.MessageConstants.IMAGE_START.length(),
                    content.indexOf(MessageTags.MessageConstants.IMAGE_END));
        }

        return fileName;
    }

    /**
     * 将标签转为【】模式
     * 
     * @param content
     * @param tag
     * @return
     */
    public static String highlightTags(String content, String tag)
    {
        // Rewrites a bracketed tag pair such as [b]...[/b] into full-width 【b】...【/b】. tag must
        // include its brackets, since its first and last characters are dropped to get the bare
        // name. Any exception, for instance from a tag shorter than two characters, is printed and
        // the content is returned unchanged.
        try
        {
            String tagNoBrace = tag.substring(1, tag.length() - 1);
            // The swap happens only when the opening tag's first occurrence precedes the closing
            // tag's; every occurrence of both is then replaced.
            if (content.indexOf(tag) < content.indexOf("[/" + tagNoBrace + "]"))
            {
                // Needed because indexOf returns -1 for an absent opening tag, which would
                // otherwise pass the order test whenever a closing tag exists.
                if (content.contains(tag))
                {
                    content = content.replace(tag, "【" + tagNoBrace + "】");
                    content = content.replace("[/" + tagNoBrace + "]", "【/" + tagNoBrace + "】");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * 利用url连接直接使用multipart协议上传文件
     * 
     * @param url
     *            服务器地址
     * @param params
     *            数据参数
     * @param file
     *            需要上传的文件
     * @return 响应码为200时返回服务器响应内容；否则，返回null。
     */
    public static String postMultipart(String url, Map<String, String> params, File file) throws IOException
    {
        // Writes a multipart/form-data POST by hand. It sends one text part for each params entry,
        // then an upfile part streaming the file's bytes if the file exists, then the closing
        // boundary. A random UUID serves as the boundary.
        final String boundary = UUID.randomUUID().toString();
        final String PREFIX = "--";
        final String LINEND = "\r\n";
        final String MULTIPART_FROM_DATA = "multipart/form-data";
        final String CHARSET = "UTF-8";

        URL uri = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
        // Connect and read both time out after 20 seconds, which reaches the caller as an
        // IOException.
        conn.setReadTimeout(20 * 1000); // 读取超时时间
        conn.setConnectTimeout(20 * 1000);
        conn.setDoInput(true); // 允许输入
        conn.setDoOutput(true); // 允许输出
        conn.setUseCaches(false); // 不允许使用缓存
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Charsert", CHARSET);
        // The boundary in this header must match the one written between the parts below.
        conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + boundary);

        // 首先组拼文本类型的参数
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            sb.append(PREFIX);
            sb.append(boundary);
            sb.append(LINEND);
            // Each text part is --boundary CRLF, its headers, a blank line, the value and CRLF;
            // keys and values are written without escaping.
            sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINEND);
            sb.append("Content-Type: text/plain; charset=" + CHARSET + LINEND);
            sb.append("Content-Transfer-Encoding: 8bit" + LINEND);
            sb.append(LINEND);
            sb.append(entry.getValue());
            sb.append(LINEND);

        }

        // Obtaining the output stream connects and sends the headers, so all setRequestProperty
        // calls must come before it.
        DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
        // getBytes uses the platform default charset, which is UTF-8 on Android and matches the
        // declared charset.
        outStream.write(sb.toString().getBytes());

        // 发送文件数据
        if (file.exists())
        {
            StringBuilder sf = new StringBuilder();
            sf.append(PREFIX);
            sf.append(boundary);
            sf.append(LINEND);
            sf.append("Content-Disposition: form-data; name=\"upfile\"; filename=\"" + file.getName() + "\"" + LINEND);
            sf.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINEND);
            sf.append(LINEND);
            outStream.write(sf.toString().getBytes());

            // Streams the file in 1 KB chunks so it is never fully held in memory; the finally
            // block closes the file even if a write fails.
            InputStream is = new FileInputStream(file);
            try
            {
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1)
                {
                    outStream.write(buffer, 0, len);
                }
            }
            finally
            {
                is.close();
            }
            // Terminates the file part before the closing boundary.
            outStream.write(LINEND.getBytes());
        }

        // 请求结束标志
        byte[] end_data = (PREFIX + boundary + PREFIX + LINEND).getBytes();
        outStream.write(end_data);
        outStream.flush();

        // 得到响应码
        String response = null;
        // Only HTTP 200 reads a body; any other status returns null, and IOExceptions from the
        // connection propagate to the caller.
        if (conn.getResponseCode() == 200)
        {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int len = 0;
            byte buf[] = new byte[256];
            while ((len = in.read(buf)) >= 0)
            {
                out.write(buf, 0, len);
            }
            byte result[] = out.toByteArray(); // 网页的二进制数据
            in.close();
            // Decoded with the platform default charset.
            response = new String(result);
        }
        outStream.close();
        conn.disconnect();
        return response;
    }

    /**
     * Thin wrapper over IMDatabase.loadRecentMessages for up to count messages of the given
     * conversation and type.
     */
    public static List<IMChatMsgModel> getChatMessages(String fromId, int count, String fromType)
    {
        return IMDatabase.loadRecentMessages(fromId, "", count, false, fromType);
    }

    /**
     * 显示、隐藏日期
     * 
     * @param position
     * @param convertView
     * @param currentTime
     * @param previousTime
     */
    public static void bindTimestamp(int position, View convertView, String currentTime, String previousTime)
    {
        TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);

        // Shows the timestamp on the first row and whenever DateUtils judges the gap from the
        // previous message large enough. Otherwise it is hidden, so runs of close messages share
        // one header.
        if (position == 0 || DateUtils.isOutsideWindow(currentTime, previousTime))
        {
            // Drops the last three characters of currentTime before formatting; a string shorter
            // than three characters throws.
            timestamp.setText(DateUtils.formatDisplayTime(currentTime.substring(0, currentTime.length() - 3)));
            timestamp.setVisibility(View.VISIBLE);
        }
        else
        {
            // GONE rather than INVISIBLE, so a recycled row gives back the header's space.
            timestamp.setVisibility(View.GONE);
        }
    }

    public static void showNewMessageNotification()
    {
        // Posts one generic new-message notification only when the push settings enable it; sound
        // and vibration follow two separate switches.
        MOASetMessagePushModel pushset = MOAPushSettingsManager.getPushSettings();
        if (pushset.isNotifhyEnable())
        {
            // app上通知
            Context cxt = AppUtil.getApplicationContext();
            Intent intent = new Intent();
            intent.setClass(cxt, MOAMainActivity.class);
            // 触发通知栏
            intent.setAction("" + System.currentTimeMillis());
            NotificationManager manager =
                    (NotificationManager) cxt.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            // Request code 3 with flags 0; together with the unique action, a new PendingIntent is
            // created on every call.
            PendingIntent pintent = PendingIntent.getActivity(cxt, 3, intent, 0);
            // 生成通知对象
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(cxt);
            Notification notification =
                    builder.setAutoCancel(true).setContentTitle("您有新的未读消息").setContentIntent(pintent).setContentText("打开应用查看").setTicker("您有新的未读消息")
                            .setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.img_icon_chat)
                            .setLargeIcon(BitmapFactory.decodeResource(cxt.getResources(), R.drawable.ic_launcher))
                            .getNotification();
            // Both switches on gives DEFAULT_ALL, which also includes default lights; with neither
            // on, defaults is left untouched.
            if (pushset.isSoundEnable() && pushset.isVibaEnable())
            {
                notification.defaults = Notification.DEFAULT_ALL;
            }
            else if (pushset.isSoundEnable())
            {
                notification.defaults = Notification.DEFAULT_SOUND;
            }
            else if (pushset.isVibaEnable())
            {
                notification.defaults = Notification.DEFAULT_VIBRATE;
            }
            // Assigning flags directly replaces whatever flags the builder set, leaving only
            // auto-cancel.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // The fixed id 1 makes each new notification replace the previous one rather than
            // stack.
            manager.notify(1, notification);
        }
    }

    /**
     * Opens the private chat screen for the contact in map. map must contain UserGuid and
     * DisplayName, or a NullPointerException results. The guid is mapped to a sequence id: an
     * empty result shows an error toast, and the user's own id shows a self-chat toast. The
     * calling activity is finished only when its intent carries a non-empty from extra.
     */
    public static void openPrivateChat(final Activity activity, Intent intent, HashMap<String, Object> map)
    {
        String fromSId = IMDatabase.getSequenceId(map.get("UserGuid").toString());
        String fromName = map.get("DisplayName").toString();

        if (TextUtils.isEmpty(fromSId))
        {
            ToastUtils.show(activity, "数据异常!");
        }
        else
        {
            if (fromSId.equals(ConfigManager.getConfigValue("MOAConfigKeys_SequenceId")))
            {
                ToastUtils.show(activity, "您无法与自己聊天!");
            }
            else
            {
                Intent chat = new Intent(activity, IMChattingActivity.class);
                chat.putExtra("fromSequenceId", fromSId);
                chat.putExtra("fromName", fromName);
                chat.putExtra("type", "0"); // 0：私聊，1：讨论组
                activity.startActivity(chat);
                if (!TextUtils.isEmpty(intent.getStringExtra("from")))
                {
                    activity.finish();
                }
            }
        }
    }

    public static void hideKeyboard(Context cxt, View view)
    {
        // Uses the view's window token, so the view must be attached to a window for the keyboard
        // to be hidden.
        InputMethodManager imm = (InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 转发消息
     * 
     * @param context
     * @param msg
     * @param handler
     */
    public static void forwardMessage(final Context context, final IMChatMsgModel msg, final Handler handler)
    {
        // Normalises the message into a forward type and content, opens the contact picker, and
        // installs a static callback that builds the new private message and hands it to handler.
        // Type 0 is text, 1 a message that is one image and nothing else, 2 a file and 3 a voice
        // clip.
        String content = msg.content;
        int msgtype = 0; // 0,文本消息,1,选中图片消息
        if ("0".equals(msg.msgtype) && hasImageTag(content))
        {
            // A message counts as a pure image only when it ends with IMAGE_END and its last
            // IMAGE_START is at index 0; content then becomes the resolved local path.
            if (content.endsWith(MessageTags.MessageConstants.IMAGE_END)
                    && 0 == content.lastIndexOf(MessageTags.MessageConstants.IMAGE_START))
            {
                msgtype = 1;
                content = IMChatUtil.resolveFilePath(content);

            }
            else
            {
                // Mixed text and image is forwarded as text. The first image tag's substring is
                // computed, and replace then swaps every identical copy of it for the placeholder
                // [图片].
                int imgStart = content.indexOf(MessageTags.MessageConstants.IMAGE_START);
                int imgEnd = content.indexOf(MessageTags.MessageConstants.IMAGE_END)
                        + MessageTags.MessageConstants.IMAGE_END.length();
                content = content.replace(content.substring(imgStart, imgEnd), "[图片]");
            }
        }
        else if ("1".equals(msg.msgtype))
        { // 文件消息
            // For files and voice, content becomes the bare file name; an empty duration selects
            // file (2), otherwise voice (3).
            content = IMChatUtil.getMsgBody(content);
            if (TextUtils.isEmpty(msg.duration))
                msgtype = 2; // 文件
            else
                msgtype = 3; // 语音
        }

        // 跳转至选择联系人界面
        final int finalType = msgtype;
        final String finalContent = content;
        Intent intent = new Intent(context, MOAChoosePersonActivity.class);
        intent.putExtra("Choose_Tag_Single", content);
        intent.putExtra("MsgType", msgtype);
        // The callback lives in a static field of the picker, so a later forward overwrites it;
        // until then it holds the context, handler and msg.
        MOAChoosePersonActivity.singleCheckCallBack =
                new MOAChoosePersonActivity.SingleCheckCallBack()
                {
                    @Override
                    public void singleCheckCallBack(String label, MOAUserModel user)
                    {
                        // 发送信息
                        String curUserId = IMUserHelper.getCurrentUserId();
                        String toUserId = user.SequenceId;

                        // Forwarding to oneself is refused with a toast, and nothing is sent.
                        if (curUserId.equals(toUserId))
                        {
                            ToastUtils.show(context, "您无法与自己聊天");
                            return;
                        }
                        Message handlerMessage = handler.obtainMessage();
                        // Forwarded messages are always private chat (chattype 0) with a new msgid
                        // and keep the source msgtype.
                        IMChatMsgModel model = createChatMessage(curUserId, toUserId, "0");
                        model.msgtype = msg.msgtype;
                        if (finalType == 0) // 文本消息
                        {
                            model.content = finalContent;
                            handlerMessage.obj = model;
                            handlerMessage.what = 7;
                        }
                        else if (finalType == 1)
                        { // 图片消息
                            // The path is wrapped back in image markers so the handler receives
                            // image-tagged content.
                            model.content = MessageTags.MessageConstants.IMAGE_START + finalContent
                                    + MessageTags.MessageConstants.IMAGE_END;
                            handlerMessage.obj = model;
                            handlerMessage.what = 8;
                        }
                        else
                        { // 语音，文件消息
                            model.duration = msg.duration; // 录音时间长度
                            model.filesize = msg.filesize; // 文件大小
                            // The voice or file markers are chosen from the copied duration,
                            // mirroring the type 2 and 3 split above.
                            if (TextUtils.isEmpty(model.duration))
                                model.content = MessageTags.MessageConstants.FILE_START + finalContent
                                        + MessageTags.MessageConstants.FILE_END;
                            else
                                model.content = MessageTags.MessageConstants.VOICE_START + finalContent
                                        + MessageTags.MessageConstants.VOICE_END;
                            handlerMessage.obj = model;
                            handlerMessage.what = 9;
                        }
                        // handleMessage is called directly on the current thread rather than
                        // queued; what codes 7, 8 and 9 separate text, image, and file or voice.
                        handler.handleMessage(handlerMessage);
                    }
                };
        context.startActivity(intent);
    }

    /**
     * 发送音量变化
     * 
     * @param mRecorder
     * @param handler
     * @param delay
     */
    public static void sendVolumeLevel(MediaRecorder mRecorder, Handler handler, int delay)
    {
        // 发送音量动画
        if (mRecorder != null)
        {
            // Maps the recorder's peak amplitude since the previous call to a level: decibels
            // times 14 divided by 100, rounded. A peak of 32767 gives about 90.3 dB and level 13;
            // silence gives 0 dB, which is raised to 1.
            int level =
                    (int) Math.rint(14 * getMicrophoneDecibels(mRecorder.getMaxAmplitude()) / 100);
            if (level < 1)
            {
                level = 1;
            }
            // Posts what code 4 with the level in arg1 after delay milliseconds; a null recorder
            // posts nothing.
            Message message = handler.obtainMessage();
            message.what = 4;
            message.arg1 = level;
            handler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * 获取麦克风的分贝
     * 
     * @return
     */
    private static double getMicrophoneDecibels(int value)
    {
        // Values of 0 or 1 map to 0 dB, so log10 never sees zero and the result is never negative.
        return value > 1 ? 20 * Math.log10(value) : 0;
    }

    /**
     * 注册广播接收器
     */
    public static void registerUIReceiver(UIDataReceiver uiDataReceiver, Context context)
    {
        // Sets owner before registering so the receiver has its context when the first broadcast
        // arrives; only UIDataReceiver.ACTION is received. A null receiver does nothing.
        if (uiDataReceiver != null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UIDataReceiver.ACTION);
            uiDataReceiver.owner = context;
            context.registerReceiver(uiDataReceiver, intentFilter);

        }
    }

    /**
     * 退出广播
     * 
     * @param uiDataReceiver
     */
    public static void unregisterUIReceiver(UIDataReceiver uiDataReceiver, Context context)
    {
        // 退出广播
        if (uiDataReceiver != null)
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is caught here, so a second call only prints a stack trace.
            try
            {
                context.unregisterReceiver(uiDataReceiver);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public static String getImStoragePath()
    {
        // A per-user directory under the app storage path, keyed by the configured user guid and
        // ending in a slash; createDir runs on every call so the directory exists before use.
        String storagePath = AppUtil.getStoragePath() + "/im/" + ConfigManager.getConfigValue("MOA_KEY_UserGuid") + "/";
        FileUtils.createDir(storagePath);
        return storagePath;
    }

    /**
     * 获取指定文件路径
     * 
     * @param fileName
     * @return
     */
    public static String getStoragePathFor(String fileName)
    {
        return FileUtils.getStoragePath(fileName);
    }

    /**
     * 下载附件
     * 
     * @param chat_message
     * @param mContext
     */
    public static void downloadFile(final IMChatMsgModel chat_message, final Context mContext)
    {
        // Queues the attachment with the DownloadManager and records the task id to rowid mapping
        // in ConfigManager so the listener can find the message row. Each callback updates the
        // file state in IMDatabase (by row id for msgtype 0, by msgid otherwise), mirrors it on
        // the model and broadcasts the row id. Finish and error then remove the mapping.
        String filename = IMChatUtil.getMsgBody(chat_message.content); // 文件名
        String downFileURL = IMChatUtil.getDownloadUrl(mContext, chat_message); // 下载服务器地址
        String storagePath = IMChatUtil.getImStoragePath();
        final ChatMessageSender sender = new ChatMessageSender(mContext);

        final DownloadTask taskInfo = new DownloadTask();
        // fileNameWithin keeps the name only if it resolves inside storagePath; otherwise only its
        // last path segment is used.
        taskInfo.fileName = fileNameWithin(storagePath, filename);
        taskInfo.url = downFileURL;
        taskInfo.category = "微消息";
        taskInfo.status = 0;
        // saveDir is stored without the trailing slash that getImStoragePath adds.
        taskInfo.saveDir =
                storagePath.endsWith("/") ? storagePath.substring(0, storagePath.length() - 1) : storagePath;
        taskInfo.fileSize = chat_message.filesize;

        DownloadManager downloadManager = DownloadManager.getInstance(mContext);
        downloadManager.setListener(new DownloadListener()
            {
                @Override
                public void onStart(long taskId, int fileLength)
                {
                    // The row id is looked up by task id; an empty value means no mapping is
                    // recorded for this task, and the callback does nothing.
                    String rowId = ConfigManager.getConfigValue(taskId + "");
                    if (!TextUtils.isEmpty(rowId))
                    {
                        if ("0".equals(chat_message.msgtype))
                            IMDatabase.updateFileStateById(rowId, "4"); // 正在下载
                        else
                            IMDatabase.updateFileState(chat_message.msgid, "4");
                        chat_message.filestate = "4";
                        // Integer.parseInt relies on the stored value being the numeric rowid
                        // written at the end of downloadFile.
                        sender.broadcastId(Integer.parseInt(rowId));
                    }
                }

                @Override
                public void onPause(long taskId)
                {
                }

                @Override
                public void onFinish(long taskId, String savePath)
                {
                    String rowId = ConfigManager.getConfigValue(taskId + "");
                    if (!TextUtils.isEmpty(rowId))
                    {
                        // Only file-tagged messages get a local download record and, in private
                        // chat, a report to the sender; images and voice skip this.
                        if (IMChatUtil.isFileTag(chat_message.content))
                        {
                            FileDownloadAction downloader = new FileDownloadAction(mContext);
                            taskInfo.taskId = taskId;
                            taskInfo.status = 4;
                            taskInfo.savePath = savePath;
                            taskInfo.fileType = downloader.getFileType(taskInfo.fileName);
                            downloader.saveRecord(taskInfo); // 记录本地下载记录
                            if ("0".equals(chat_message.chattype))
                                sender.sendReport(chat_message.chattype, chat_message.msgid,
                                        chat_message.sender_userid, "", "", "");
                        }
                        if ("0".equals(chat_message.msgtype))
                            IMDatabase.updateFileStateById(rowId, "3"); // 下载成功
                        else
                            IMDatabase.updateFileState(chat_message.msgid, "3");
                        chat_message.filestate = "3";
                        sender.broadcastId(Integer.parseInt(rowId));
                        // Removing the mapping ends tracking for this task, so later callbacks for
                        // the same id are ignored.
                        ConfigManager.removeConfigValue(taskId + "");
                    }
                }

                @Override
                public void onError(long taskId, String message)
                {
                    String rowId = ConfigManager.getConfigValue(taskId + "");
                    if (!TextUtils.isEmpty(rowId))
                    {
                        if ("0".equals(chat_message.msgtype))
                            IMDatabase.updateFileStateById(rowId, "2"); // 下载失败
                        else
                            IMDatabase.updateFileState(chat_message.msgid, "2");
                        chat_message.filestate = "2";
                        sender.broadcastId(Integer.parseInt(rowId));
                        ConfigManager.removeConfigValue(taskId + "");
                    }
                }

                @Override
                public void onPercent(long taskId, int completeSize, int fileSize)
                {
                }
            });
        // taskInfo.taskId is read right after addTask to key the mapping, so the mapping needs the
        // id to be set by then.
        downloadManager.addTask(taskInfo, true);
        int rowId = chat_message.rowid;
        // The mapping is written after the task is queued; each callback acts only once this entry
        // exists.
        ConfigManager.setConfigValue(taskInfo.taskId + "", rowId + "");
    }

    /**
     * 保证文件名在指定目录之内，否则只取文件名部分
     * 
     * @param dir
     * @param fileName
     * @return
     */
    private static String fileNameWithin(String dir, String fileName)
    {
        try
        {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            // Appending the separator stops a sibling directory such as base2 from matching base
            // as a prefix.
            if (target.getPath().startsWith(base.getPath() + File.separator))
            {
                return fileName;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Reached both on an IOException and when the path falls outside base.
        return new File(fileName).getName();
    }

    /**
     * 上传附件
     * 
     * @param chatType
     * 
     * @param chat_message
     * @param fromId
     * @param mContext
     */
    public static void uploadFile(final IMChatMsgModel chat_message, final String fromId,
            final Context mContext, String chatType)
    {
        // When the stored row exists, refreshes content, send state, chat type and message type
        // from it, then uploads the resolved local file to the URL for chatType. A missing file
        // shows a toast and broadcasts the send state.
        Map<String, Object> info = IMDatabase.getMessageInfo(chat_message.msgid);
        if (!info.isEmpty())
        {
            chat_message.content = info.get("Content").toString();
            chat_message.issend = info.get("IsSend").toString();
            chat_message.chattype = info.get("ChatType").toString();
            chat_message.msgtype = info.get("MsgType").toString();
        }
        String filepath = IMChatUtil.resolveFilePath(chat_message.content);
        File file = new File(filepath);
        if (file.exists())
        {
            // A chatType other than 0, 1 or 2 leaves the URL as the bare server base.
            String url = IMUserHelper.getServerUrl();
            // 上传地址
            if ("0".equals(chatType))
            {
                url = url + mContext.getString(R.string.im_uploadfileURL);
            }
            else if ("1".equals(chatType))
            {
                url = url + mContext.getString(R.string.im_uploadGroupfileURL);
            }
            else if ("2".equals(chatType))
            {
                url = url + mContext.getString(R.string.im_uploadRoomfileURL);
            }

            // Image messages (msgtype 0) pass no uid, which uploadFileAsync turns into uptype 0;
            // other messages pass fromId and get uptype 1.
            String sendId = "0".equals(chat_message.msgtype) ? null : fromId;
            try
            {
                uploadFileAsync(url, file, sendId, chat_message.msgid, mContext, chat_message, chatType);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            ToastUtils.show(mContext, "您上传的文件不存在");
            final ChatMessageSender sender = new ChatMessageSender(mContext);
            sender.broadcastSendState(chat_message.msgid, chat_message.msgtype);
        }
    }

    /**
     * 未显示的消息置为显示并发送状态报告
     * 
     * @param chat_message
     * @param userId
     * @param sender
     */
    public static void markAsRead(IMChatMsgModel chat_message, String userId, ChatMessageSender sender)
    {
        // Acts only on messages with isshow 0. It sets isshow to 1 on the model and sends report
        // type 2 with the message's sendtime, to the sender in private chat or to the receiver id
        // otherwise. Shown messages are skipped, so repeated calls send one report per message.
        if ("0".equals(chat_message.isshow))
        {
            chat_message.isshow = "1";
            String targetId =
                    "0".equals(chat_message.chattype) ? chat_message.sender_userid : chat_message.receiver_userid;
            sender.sendReport(chat_message.chattype, chat_message.msgid, targetId, userId, "2",
                    chat_message.sendtime);
        }
    }

    /**
     * 批量将未显示的消息置为显示并发送状态报告
     * 
     * @param messages
     * @param userId
     * @param sender
     */
    public static void markAllAsRead(List<IMChatMsgModel> messages, String userId, ChatMessageSender sender)
    {
        // Each message is handled on its own; an empty list sends nothing.
        for (IMChatMsgModel chat_message : messages)
        {
            markAsRead(chat_message, userId, sender);
        }
    }

    /**
     * 异步上传文件
     * 
     * @param url
     * @param file
     * @param uid
     * @param msgId
     * @param context
     * @param chat_message
     * @param chatType
     */
    public static void uploadFileAsync(final String url, final File file, String uid, final String msgId,
            final Context context, final IMChatMsgModel chat_message, String chatType)
    {

        // Builds the form fields (sid, optional uid, groupid or roomid by chatType, and uptype)
        // and posts them with the file on a new thread. A response body of exactly 0 counts as
        // success and calls sendMessage, with 3 for image messages and 2 otherwise. Any other
        // response, including null from a non-200 status, or an IOException, broadcasts the send
        // state instead. A missing file does nothing.
        if (file.exists())
        {
            final ChatMessageSender sender = new ChatMessageSender(context);
            final Map<String, String> params = new HashMap<String, String>();
            params.put("sid", msgId);
            String uptype = "0";
            if (uid != null)
            {
                params.put("uid", uid);
                uptype = "1";
            }
            if ("1".equals(chatType))
            {
                params.put("groupid", chat_message.receiver_userid);
            }
            else if ("2".equals(chatType))
            {
                params.put("roomid", chat_message.receiver_userid);
            }
            params.put("uptype", uptype);
            new Thread()
            {
                @Override
                public void run()
                {
                    super.run();
                    try
                    {
                        String result = postMultipart(url, params, file);
                        if ("0".equals(result))
                        {
                            sender.sendMessage(chat_message, "0".equals(chat_message.msgtype) ? 3 : 2);
                        }
                        else
                        {
                            sender.broadcastSendState(chat_message.msgid, chat_message.msgtype);
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        sender.broadcastSendState(chat_message.msgid, chat_message.msgtype);
                    }
                }
            }.start();
        }
    }

    /**
     * 是否带语音消息标签
     * 
     * @param content
     * @return
     */
    public static boolean isVoiceTag(String content)
    {
        // Content must both start and end with the voice markers; a null content throws.
        if (content.startsWith(MessageTags.MessageConstants.VOICE_START)
                && content.endsWith(MessageTags.MessageConstants.VOICE_END))
            return true;
        return false;
    }

    /**
     * 是否带文件消息标签
     * 
     * @param content
     * @return
     */
    public static boolean isFileTag(String content)
    {
        // Either of two marker pairs identifies file content.
        if ((content.startsWith(MessageTags.MessageConstants.FILE_START) && content
                .endsWith(MessageTags.MessageConstants.FILE_END))
                || (content.startsWith(MessageTags.MessageConstants.ALT_FILE_START) && content
                        .endsWith(MessageTags.MessageConstants.ALT_FILE_END)))
            return true;
        return false;
    }

    /**
     * 是否是文件消息
     * 
     * @param content
     */
    public static String getMsgTypeFlag(String content)
    {
        // 1 for voice or file content and 0 for everything else, images included, matching the
        // msgtype values checked elsewhere.
        return isVoiceTag(content) || isFileTag(content) ? "1" : "0";
    }

    /**
     * Takes the text between the last underscore and the last dot of the voice file name, so
     * name_12.amr gives 12. With no underscore the whole name before the dot is returned. With no
     * dot, or a dot before the last underscore, substring throws; hasDuration checks for this
     * first.
     */
    public static String getVoiceDuration(String content)
    {
        String duration = "";
        if (isVoiceTag(content))
        {
            String msgBody = content.substring(content.indexOf("]") + 1, content.lastIndexOf("["));
            // 去掉UUID和 后缀
            duration = msgBody.substring(msgBody.lastIndexOf("_") + 1, msgBody.lastIndexOf("."));
        }

        return duration;
    }

    /**
     * 语音文件名是否带时长（名称_时长.后缀）
     * 
     * @param content
     * @return
     */
    public static boolean hasDuration(String content)
    {
        if (!isVoiceTag(content))
            return false;
        String msgBody = getMsgBody(content);
        // True only when an underscore exists and the last one sits before the last dot: a_5.amr
        // passes, while a.b_5 and a_5 fail.
        return msgBody.contains("_") && msgBody.lastIndexOf("_") < msgBody.lastIndexOf(".");
    }

    /**
     * 根据用户ID获取对应下载状态
     * 
     * @param currentUserId
     * @param senderId
     * @return
     */
    public static String getDownloadStatusText(String currentUserId, String senderId, String filestatus)
    {
        // Messages sent by the current user get no status text. For received ones, file states 1
        // to 4 map to not downloaded, failed, succeeded and downloading, and any other value gives
        // an empty string.
        String downloadText = "";
        if (!currentUserId.equals(senderId))
        {
            if ("1".equals(filestatus))
                downloadText = "　未下载";
            else if ("2".equals(filestatus))
                downloadText = "下载失败";
            else if ("3".equals(filestatus))
                downloadText = "下载成功";
            else if ("4".equals(filestatus))
                downloadText = "正在下载";
        }
        return downloadText;
    }

    /**
     * 检查文件路径，并在必要的时候自动拼接
     * 
     * @param filepath
     *            文件路径
     * @return
     */
    public static String resolveFilePath(String filepath)
    {
        // Takes the image path between the markers when present, otherwise the tagged file name. A
        // path not starting with / is taken as relative to the user's IM directory. Content with
        // neither tag yields an empty name, so the result is the bare directory.
        String imgPath = "";
        if (hasImageTag(filepath))
            imgPath =
                    filepath
                            .substring(
                                    filepath.indexOf(MessageTags.MessageConstants.IMAGE_START)
                                            + MessageTags.MessageConstants.IMAGE_START.length(),
                                    filepath.indexOf(MessageTags.MessageConstants.IMAGE_END));
        else
            imgPath = IMChatUtil.getMsgBody(filepath);
        if (!imgPath.startsWith("/"))
            imgPath = IMChatUtil.getImStoragePath() + imgPath;
        return imgPath;
    }

    /**
     * 是否有图片标签（是否是文件路径）
     * 
     * @param content
     * @return
     */
    public static boolean hasImageTag(String content)
    {
        // Requires an IMAGE_START before the first IMAGE_END; a missing end marker makes indexOf
        // return -1, which fails the comparison.
        return content.contains(MessageTags.MessageConstants.IMAGE_START)
                && content.indexOf(MessageTags.MessageConstants.IMAGE_START) < content
                        .indexOf(MessageTags.MessageConstants.IMAGE_END);
    }

    /**
     * 获取消息显示view的类型
     * 
     * @param chat_message
     * @param userId
     * @return
     */
    public static int getMessageViewType(IMChatMsgModel chat_message, String userId)
    {
        // Returns one of eight view types: 0 to 3 for received text, image, file and voice, and 4
        // to 7 for the same kinds sent by userId. An image needs msgtype 0 plus an image tag, and
        // a file or voice clip needs msgtype 1 plus its tag; everything else is text.
        String content = chat_message.content;
        String msgTypeFlag = chat_message.msgtype;
        boolean isReceived = !userId.equals(chat_message.sender_userid);
        if ("0".equals(msgTypeFlag) && hasImageTag(content))
            return isReceived ? 1 : 5;
        else if ("1".equals(msgTypeFlag) && isFileTag(content))
            return isReceived ? 2 : 6;
        else if ("1".equals(msgTypeFlag) && isVoiceTag(content))
            return isReceived ? 3 : 7;
        else
            return isReceived ? 0 : 4;// 声明来自接受与发送两类消息
    }

    public static Tab[] getTabItems()
    {
        // Builds four tabs in display order, each with normal and selected icons and a newly
        // created fragment, so every call yields new fragment instances.
        return new Tab[] {
                new Tab("提醒",
                        R.drawable.moa_tab_remind_normal,
                        R.drawable.moa_tab_remind_selected,
                        new FrmMessage2AlertsFragment()),
                new Tab("应用",
                        R.drawable.moa_tab_app_normal,
                        R.drawable.moa_tab_app_selected,
                        new FrmMainAppFragment()),
                new Tab("通讯录", R.drawable.moa_tabbar_contacts_normal, R.drawable.moa_tabbar_contacts_selected,
                        new FrmContactsFragment()),
                new Tab("微消息",
                        R.drawable.moa_tab_dialog_normal,
                        R.drawable.moa_tab_dialog_selected,
                        new IMChatFragment()) };
    }

    /**
     * 启动请求任务
     * 
     * @param taskId
     * @param userId
     * @param messageListener
     */
    public static void startRequest(int taskId, String userId, MessageListener messageListener)
    {
        // taskId and messageListener go to the task's constructor, and userId is set before start
        // so the task has it when it runs.
        LoginStatusTask request = new LoginStatusTask(taskId, messageListener);
        request.userId = userId;
        request.start();
    }

    /**
     * 获取可视区域顶部
     * 
     * @param mainAct
     * @return
     */
    public static int getVisibleTop(Activity mainAct)
    {
        // Returns the top edge of the window's visible display frame, which lies below the status
        // bar when the bar is shown.
        Rect r = new Rect();
        View decorView = mainAct.getWindow().getDecorView();
        decorView.getWindowVisibleDisplayFrame(r);
        return r.top;
    }
}
