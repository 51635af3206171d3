/*
 * Runs one chat screen for a single peer id and chat type. It loads stored messages from
 * IMDatabase in pages of pageSize, shows them through ChatAdapter, and sends text, photos, files
 * and recorded voice clips. Each outgoing message is built by IMChatUtil.createChatMessage and
 * stored and appended by updateUI, then handed to ChatMessageSender or IMChatUtil.uploadFile.
 * Broadcasts reaching receiveMessageAction update send states, upload progress and file states in
 * place, or pull newer rows from the database. A UI-thread Handler, shared with the adapter,
 * carries delete, resend and send requests plus recording volume ticks, and IMConfigKeys_IsChatTo
 * names the open chat while the screen is visible.
 */
package com.quaralia.mobileim.actys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.frame.app.config.AppConfig;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.controls.IMSideMenu;
import com.quaralia.frame.core.controls.IconClickListener;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.file.FileUtils;
import com.quaralia.frame.core.res.ResManager;
import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.frame.core.utils.ChatNotifyHelper;
import com.quaralia.frame.core.utils.PhotoSelector;
import com.quaralia.frame.service.FrmMqttService;
import com.quaralia.mobileim.adapter.ChatAdapter;
import com.quaralia.mobileim.action.UIDataReceiver;
import com.quaralia.mobileim.action.IMChatUtil;
import com.quaralia.mobileim.action.ChatMessageSender;
import com.quaralia.mobileim.action.MessageTags.MessageConstants;
import com.quaralia.mobileim.action.ReceiveMessageListener;
import com.quaralia.mobileim.commonview.IMEmoteInputView;
import com.quaralia.mobileim.commonview.IMEmoticonsEditText;
import com.quaralia.mobileim.storage.IMDatabase;
import com.quaralia.mobileim.storage.DateUtils;
import com.quaralia.mobileim.model.IMChatMsgModel;
import com.quaralia.mobileim.task.ChatMessageTask;
import com.quaralia.mobileoa.actys.MOABaseActivity;
import com.quaralia.mobileoa.actys.MOADownloadAttachManagerActivity;
import com.filechoose.FileChooseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.selectphotos.util.PhotoSelectHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click, long-click and touch listener for its own views, the callback for the
 * login-status request, and the ReceiveMessageListener for chat broadcasts, so each callback
 * dispatches on the view or intent it gets.
 */
public class IMChattingActivity extends MOABaseActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, MessageDispatcher.MessageListener, ReceiveMessageListener {

    /**
     * Registered in initEvent and unregistered in onDestroy; broadcasts it receives end up in
     * receiveMessageAction.
     */
    private UIDataReceiver dataReceiver = new UIDataReceiver();

    private ListView mListView;
    private SwipeRefreshLayout mSwipeLayout;
    private ChatAdapter mAdapter;
    /**
     * The list backing ChatAdapter, oldest message first. Paging prepends to it, and new messages
     * append, so index 0 always holds the oldest loaded row.
     */
    private List<IMChatMsgModel> mDataArrays = new ArrayList<IMChatMsgModel>();

    private View tvSpeak;
    private ImageView btnTakephoto, btnImage, btnFile, btnAttachs;

    private RelativeLayout recording_container;
    private TextView recording_warn;
    private ImageView ivMic;

    private IMEmoticonsEditText etContent;
    private Button btnSend;
    private Button btnSetVoiceMode;
    private LinearLayout llEmoji, llMore, llMoreBtns;
    private Button btnMore;

    private ImageView ivEmoji; // 表情显示入口

    private String fromName;
    // 发送状态服务
    private ChatMessageSender sendMsg;

    // 拍照保存路径
    private String folderPath;
    // 录音文件名称
    private String voiceFileName;

    /**
     * Y position of the finger when it touched the speak button; an upward move of more than 20 px
     * from here cancels the recording.
     */
    private float pointY;
    /**
     * Wall-clock start of the current recording in ms; 0 means no recording, which stops the
     * volume-tick loop in the handler.
     */
    private long startRecordTime;
    // MediaRecorder 实例
    private MediaRecorder mRecorder = null;
    // 是否开始录音
    private boolean isStartRecord = false;
    // 录音时长(秒)
    private int duration = 0;
    // 更新录音图标间隔时长
    private int updateRecordDelay = 100;
    // 右上角弹出菜单
    private IMSideMenu popupWindow;
    // 每页聊天记录条数
    private int pageSize = 20;
    /**
     * Remembers the camera output path between takePhoto and onActivityResult, so the same
     * instance must serve both calls.
     */
    private PhotoSelector photoSelector;
    private String fromSequenceId;
    private String type = "";
    /**
     * Id passed to IMChatUtil.startRequest and matched in refresh(taskId, args) to recognise the
     * login-status answer.
     */
    private int GetUserLoginStatus_TaskId = 0;
    private String mySequenceId;

    /**
     * Runs a ChatMessageTask for this peer and type; with an empty anchor it loads the newest
     * page, otherwise up to pageSize rows older than the given rowid. The callback runs with the
     * loaded list and either replaces the list or prepends to it.
     */
    private void getLocalChatData(final boolean isRefresh, String anchorRowid) {
        ChatMessageTask task = new ChatMessageTask();
        task.chatType = type;
        task.peerId = fromSequenceId;
        task.mySequenceId = mySequenceId;
        task.notifier = sendMsg;
        task.pageSize = pageSize;
        task.anchorRowid = anchorRowid;
        task.callback = new BaseTask.RequestCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void refresh(Object args) {
                hideLoading();
                mSwipeLayout.setRefreshing(false);
                // A full refresh replaces everything and scrolls to the newest message at the
                // bottom.
                if (isRefresh) {
                    mDataArrays.clear();
                    mDataArrays.addAll((List<IMChatMsgModel>) args);
                    mAdapter.refresh();
                    mListView.setSelection(mListView.getCount() - 1);
                }
                else {
                    List<IMChatMsgModel> data = (List<IMChatMsgModel>) args;
                    if (data.size() > 0) {
                        // Transcript mode is turned off while rows are prepended so the list does
                        // not jump to the bottom, then restored so new messages scroll into view
                        // again.
                        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                        int currentCount = mDataArrays.size();
                        mDataArrays.addAll(0, data);
                        mAdapter.refresh();
                        // Keeps the previously oldest row in place: with 20 rows shown and 20
                        // older ones added, the count is 40 and the selection is 40 - 20 = 20, the
                        // row that was at index 0 before.
                        mListView.setSelection(mListView.getCount() - currentCount);
                        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                    }
                }
            }
        };
        task.start();
    }

    /**
     * Called from onCreate and again from onNewIntent, so every per-chat field, the adapter and
     * the first page are rebuilt for the chat named in the intent.
     */
    private void initData(Intent intent) {
        folderPath = IMChatUtil.getImStoragePath();
        photoSelector = new PhotoSelector();
        photoSelector.setFolderPath(folderPath);

        sendMsg = new ChatMessageSender(this);

        // The intent must carry type and fromSequenceId; fromSequenceId is dereferenced right away
        // in the comparison below.
        type = intent.getStringExtra("type");
        fromSequenceId = intent.getStringExtra("fromSequenceId");
        fromName = intent.getStringExtra("fromName");
        mySequenceId = ConfigManager.getConfigValue("MOAConfigKeys_SequenceId");
        if (fromSequenceId.equals(mySequenceId)) {
            finish();
        }

        // For type "0" the open-chat key is the bare peer id and the peer's login status is
        // requested; other types store peerId_type, e.g. "g12" with type "1" gives "g12_1".
        // onResume writes the same values.
        if ("0".equals(type)) {
            ConfigManager.setConfigValue("IMConfigKeys_IsChatTo", fromSequenceId);
            IMChatUtil.startRequest(GetUserLoginStatus_TaskId, fromSequenceId, this);
        }
        else {
            ConfigManager.setConfigValue("IMConfigKeys_IsChatTo", fromSequenceId + "_" + type);
        }
        // Shows the name with no status yet; for type "0" this falls to the offline branch until
        // refresh delivers a status.
        refreshTitle("");

        // The adapter gets the shared handler, which lets it post the delete, resend and send
        // messages handled below.
        mAdapter = new ChatAdapter(this, mDataArrays, mySequenceId, handler, getNbBar().root);
        mListView.setAdapter(mAdapter);

        showLoading();
        // An empty anchor asks for the newest page; the loading indicator is hidden in the task
        // callback.
        getLocalChatData(true, "");
    }

    /**
     * Needs initViews to have run, since every listener is attached to a view found there.
     */
    private void initEvent() {
        btnSend.setOnClickListener(this);
        btnSetVoiceMode.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        ivEmoji.setOnClickListener(this);
        btnTakephoto.setOnClickListener(this);
        btnImage.setOnClickListener(this);
        btnFile.setOnClickListener(this);
        btnAttachs.setOnClickListener(this);

        tvSpeak.setOnLongClickListener(this);
        tvSpeak.setOnTouchListener(this);
        mListView.setOnTouchListener(this);
        // 点击文本框的时候
        etContent.setOnTouchListener(this);

        etContent.requestFocus();

        // Swaps the send button and the voice-mode button: any text shows send, an empty box shows
        // voice mode.
        etContent.addTextChangedListener(new TextWatcher() {
            // Caret position computed before each edit and restored after it.
            int cursor = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 根据文字判断是否显示发送按钮
                if (!TextUtils.isEmpty(s)) {
                    btnSend.setVisibility(View.VISIBLE);
                    btnSetVoiceMode.setVisibility(View.GONE);
                }
                else {
                    btnSend.setVisibility(View.GONE);
                    btnSetVoiceMode.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The caret goes to the end of the inserted text: inserting 2 characters at index
                // 5 gives 7.
                cursor = start + after;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Puts the caret back at the computed position once the text has changed.
                etContent.setSelection(cursor);
            }
        });

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Older history is only requested when at least a full page is loaded. A shorter
                // list means everything is already shown. The rowid of the oldest loaded row is
                // passed as the paging anchor.
                if (mDataArrays.size() >= pageSize)
                    getLocalChatData(false, String.valueOf(mDataArrays.get(0).rowid));
                else {
                    mSwipeLayout.setRefreshing(false);
                }
            }
        });

        // Pauses image loading while the list scrolls or flings.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        IMChatUtil.registerUIReceiver(dataReceiver, getContext());

    }

    /**
     * Looks up every view and seeds the toggle buttons with tag 0, which onClick reads as the
     * closed state.
     */
    private void initViews() {
        getNbBar().nbRight.setImageResource(R.drawable.frm_nav_bulb);
        getNbBar().nbRight.setVisibility(View.VISIBLE);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mListView = (ListView) findViewById(R.id.lv);
        tvSpeak = findViewById(R.id.btn_press_to_speak);

        btnTakephoto = (ImageView) findViewById(R.id.btn_takephoto);
        btnImage = (ImageView) findViewById(R.id.btn_image);
        btnFile = (ImageView) findViewById(R.id.btn_file);
        btnAttachs = (ImageView) findViewById(R.id.btn_attach);

        recording_container = (RelativeLayout) findViewById(R.id.recording_container);
        ivMic = (ImageView) findViewById(R.id.mic_image);
        recording_warn = (TextView) findViewById(R.id.recording_warn);
        btnSend = (Button) findViewById(R.id.btn_send);

        etContent = (IMEmoticonsEditText) findViewById(R.id.imet_sendmessage);
        // The edit text is given the bottom input bar layout.
        etContent.setBottomLayout((LinearLayout) findViewById(R.id.rl_bottom));

        IMEmoteInputView emoteInputView = (IMEmoteInputView) findViewById(R.id.vPager);
        // Emoticons picked in the pager are written into etContent.
        emoteInputView.setEditText(etContent);

        btnSetVoiceMode = (Button) findViewById(R.id.btn_set_mode_voice);
        btnSetVoiceMode.setTag(0);
        btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setTag(0);
        ivEmoji = (ImageView) findViewById(R.id.iv_emoticons);
        ivEmoji.setTag(0);
        llMore = (LinearLayout) findViewById(R.id.more);
        llEmoji = (LinearLayout) findViewById(R.id.ll_face_container);
        llMoreBtns = (LinearLayout) findViewById(R.id.ll_btn_container);
    }

    /**
     * Runs on the UI thread; the adapter and IMChatUtil.sendVolumeLevel post to it, so each case
     * touches views and mDataArrays directly.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Removes the given message object from the list shown on screen.
                case 1:
                    final IMChatMsgModel entity = (IMChatMsgModel) msg.obj;
                    mDataArrays.remove(entity);
                    mAdapter.refresh();
                    break;
                // Shows and stores the message if it is addressed to the open peer, otherwise only
                // stores it, then sends it with flag 0 as text messages are sent.
                case 7: {
                    IMChatMsgModel chatMessage = (IMChatMsgModel) msg.obj;
                    if (chatMessage.receiver_userid.equals(fromSequenceId)) {
                        updateUI(chatMessage);
                    }
                    else {
                        IMDatabase.saveMessage(chatMessage, mySequenceId);
                    }
                    sendMsg.sendMessage(chatMessage, 0);
                }
                break;
                // Same as the case above, but sends with flag 1 as photos are sent.
                case 8: {
                    IMChatMsgModel chatMessage = (IMChatMsgModel) msg.obj;
                    if (chatMessage.receiver_userid.equals(fromSequenceId)) {
                        updateUI(chatMessage);
                    }
                    else {
                        IMDatabase.saveMessage(chatMessage, mySequenceId);
                    }
                    sendMsg.sendMessage(chatMessage, 1);
                }
                break;
                // Same storing rule, but the message is uploaded as a file instead of being sent.
                case 9: {
                    IMChatMsgModel chatMessage = (IMChatMsgModel) msg.obj;
                    if (chatMessage.receiver_userid.equals(fromSequenceId)) {
                        updateUI(chatMessage);
                    }
                    else {
                        IMDatabase.saveMessage(chatMessage, mySequenceId);
                    }
                    IMChatUtil.uploadFile(chatMessage, mySequenceId,getContext(),type);
                }
                break;
                // Resend of a message already in the list: plain text is sent with flag 0, an
                // image message is uploaded when issend is "2" or sent with flag 1 when issend is
                // "0", and a file message (msgtype "1") is always uploaded.
                case 2: {
                    final IMChatMsgModel chatMessage = (IMChatMsgModel) msg.obj;
                    int position = mDataArrays.indexOf(chatMessage);
                    if (chatMessage.msgtype.equals("0")) {
                        if (!(chatMessage.content.startsWith(MessageConstants.IMAGE_START) && chatMessage.content.endsWith(MessageConstants.IMAGE_END))) {
                            sendMsg.sendMessage(chatMessage, 0);
                        }
                        else {
                            if ("2".equals(chatMessage.issend)) {
                                IMChatUtil.uploadFile(chatMessage, mySequenceId,getContext(),type);
                            }
                            else if ("0".equals(chatMessage.issend)) {
                                sendMsg.sendMessage(chatMessage, 1);
                            }
                        }
                    }
                    else if (chatMessage.msgtype.equals("1")) {
                        IMChatUtil.uploadFile(chatMessage, mySequenceId,getContext(),type);
                    }
                    // Clears the stored send state and its icon on the visible row; later
                    // broadcasts in receiveMessageAction set the new state.
                    mDataArrays.get(position).issend = "";
                    View v = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    mAdapter.updateStatusIcons(v, "");
                    mAdapter.refresh();
                }
                break;
                // Volume tick of an ongoing recording; ticks stop once startRecordTime is reset to
                // 0 by stopRecord.
                case 4:
                    if (startRecordTime != 0) {
                        int times = (int) ((System.currentTimeMillis() - startRecordTime) / 1000);
                        // From 50 s on, the mic image gives way to a countdown that starts at 10
                        // and drops by one on each tick, now posted every 1000 ms.
                        if (times >= 50) {
                            if (recording_warn.getTag() == null) {
                                ivMic.setVisibility(View.INVISIBLE);
                                recording_warn.setVisibility(View.VISIBLE);
                                recording_warn.setTag(10);
                                recording_warn.setText("10");
                            }
                            else {
                                int count = (int) recording_warn.getTag();
                                recording_warn.setText("" + (count - 1));
                                recording_warn.setTag(count - 1);
                                // When the count reaches 0 the recording is stopped and sent,
                                // about 60 s after it began; returning here stops further ticks.
                                if (count - 1 < 1) {
                                    stopRecord();
                                    return;
                                }
                            }
                            IMChatUtil.sendVolumeLevel(mRecorder, handler, 1000);
                        }
                        else {
                            // arg1 carries the volume level, padded to two digits to name the
                            // animation frame: 7 gives img_im_record_animate_07, 12 gives
                            // img_im_record_animate_12.
                            int level = msg.arg1;
                            String frame = level < 10 ? ("0" + level) : ("" + level);
                            int resId = ResManager.getDrawableId("img_im_record_animate_" + frame);

                            ivMic.setImageResource(resId);
                            IMChatUtil.sendVolumeLevel(mRecorder, handler, updateRecordDelay);
                        }
                    }
                    break;
                // 表情
                case 5:
                    // Posted 100 ms after the emoticon button hid the keyboard.
                    showBottomLL(true);
                    break;
                // 图片和文档
                case 6:
                    // Posted 100 ms after the more button hid the keyboard.
                    showBottomLL(false);
                    break;
                default:
                    break;
            }
        }
    };

    // 新消息来了更新
    private void refreshChatList(String sender) {
        // With nothing loaded, the newest page is read instead of only the newer rows.
        if (mDataArrays.isEmpty()) {
            mDataArrays.addAll(IMChatUtil.getChatMessages(fromSequenceId, pageSize, type));
        }
        else {
            // Reads only rows after the last loaded one; a negative rowid is first resolved to a
            // database id by the message's msgid and content.
            int rowid = mDataArrays.get(mDataArrays.size() - 1).rowid;
            List<IMChatMsgModel> newer = IMDatabase.loadRecentMessages(
                    sender,
                    rowid < 0 ? ("" + IMDatabase.findMessageId(mDataArrays.get(mDataArrays.size() - 1).msgid,mDataArrays.get(mDataArrays.size() - 1).content)) : ("" + rowid), 1,
                    true,
                    type
                );
            if (newer != null) {
                for (IMChatMsgModel m : newer) {
                    mDataArrays.add(m);
                }
            }
        }
        mAdapter.refresh();
        if (mListView.getCount() > 0)
            mListView.setSelection(mListView.getCount() - 1);
        // Reports state "2" for the newest message if someone else sent it; for type "0" the
        // sender is passed as the peer, for other types the receiver.
        int pos = mDataArrays.size() - 1;
        // 更新收到消息同步状态
        if (!mySequenceId.equals(mDataArrays.get(pos).sender_userid)) {
            sendMsg.sendReport(type, mDataArrays.get(pos).msgid, type.equals("0") ? mDataArrays.get(pos).sender_userid : mDataArrays.get(pos).receiver_userid,
                    mySequenceId, "2", mDataArrays.get(pos).sendtime);
        }
    }

    /**
     * Builds the title from fromName; for type "0" it appends a status label for status "1", "2"
     * or "3", and otherwise an offline label with grey text.
     */
    private void refreshTitle(String currentstatus) {
        String title = fromName;
        // 判断用户是否是否登录
        if ("0".equals(type)) {
            getNbBar().nbTitle.setTextColor(getResources().getColor(R.color.white));
            if ("1".equals(currentstatus)) {
                title += "(电脑在线)";
            }
            else if ("2".equals(currentstatus)) {
                title += "(手机在线)";
            }
            else if ("3".equals(currentstatus)) {
                title += "(OA在线)";
            }
            else {
                title += "(离线)";
                getNbBar().nbTitle.setTextColor(getResources().getColor(R.color.title_grey));
            }
        }
        getNbBar().nbTitle.setText(title);
    }

    /**
     * Sends a picked file or a recorded clip; a duration of at least 1 second marks it as voice,
     * otherwise it is wrapped in the file markers.
     */
    private void sendFile(File file) {
        String filePath = file.getAbsolutePath();
        IMChatMsgModel entity = IMChatUtil.createChatMessage(mySequenceId, fromSequenceId, type);
        entity.msgtype = "1";
        entity.duration = duration < 1 ? "" : ("" + duration);
        // Resets the duration right away so a later picked file is not sent as voice.
        duration = 0;
        entity.filesize = ("" + file.length());
        if (TextUtils.isEmpty(entity.duration)) {
            entity.content = MessageConstants.FILE_START + filePath + MessageConstants.FILE_END;
        }
        else {
            entity.content = MessageConstants.VOICE_START + filePath + MessageConstants.VOICE_END;
        }

        // Without a broker connection the message is stored with issend "0", which the resend case
        // can retry; otherwise the upload starts at once.
        if (!FrmMqttService.isConnected()) {
            entity.issend = "0";
        }
        else {
            IMChatUtil.uploadFile(entity, mySequenceId,getContext(),type);
        }
        updateUI(entity);
    }

    /**
     * Sends a photo path wrapped in the image markers as a plain message with flag 1, without a
     * connection check.
     */
    private void sendPhoto(String path) {
        IMChatMsgModel entity = IMChatUtil.createChatMessage(mySequenceId, fromSequenceId, type);
        entity.msgtype = "0";
        entity.content = MessageConstants.IMAGE_START + path + MessageConstants.IMAGE_END;
        updateUI(entity);
        sendMsg.sendMessage(entity, 1);
    }

    /**
     * Sends the trimmed text; whitespace only shows a toast and sends nothing.
     */
    private void sendText() {
        String text = etContent.getText().toString().trim();
        if (text.length() > 0) {
            IMChatMsgModel entity = IMChatUtil.createChatMessage(mySequenceId, fromSequenceId, type);
            // highlightTags is applied for the image, file and voice start markers in turn, each
            // pass working on the result of the one before.
            entity.content = IMChatUtil.highlightTags(
                    IMChatUtil.highlightTags(
                            IMChatUtil.highlightTags(text, MessageConstants.IMAGE_START),
                            MessageConstants.FILE_START),
                    MessageConstants.VOICE_START);

            entity.msgtype = "0";
            // Clearing the box also brings back the voice-mode button through the text watcher.
            etContent.setText("");
            updateUI(entity);
            sendMsg.sendMessage(entity, 0);
        }
        else {
            ToastUtils.show(this, "不能发送空白消息");
        }
    }

    /**
     * Opens the bottom panel on the emoticon grid (true) or on the attachment buttons (false),
     * resets the other toggle to closed and switches input back from voice mode to text.
     */
    private void showBottomLL(boolean showFace) {
        if (showFace) {
            btnMore.setTag(0);
            btnMore.setBackgroundResource(R.drawable.im_type_select_btn);
            llMoreBtns.setVisibility(View.GONE);
            llEmoji.setVisibility(View.VISIBLE);
        }
        else {
            ivEmoji.setTag(0);
            ivEmoji.setBackgroundResource(R.drawable.im_emoj_select_btn);
            llMoreBtns.setVisibility(View.VISIBLE);
            llEmoji.setVisibility(View.GONE);
        }
        btnSetVoiceMode.setBackgroundResource(R.drawable.im_chatting_setmode_voice_btn);
        btnSetVoiceMode.setTag(0);
        tvSpeak.setVisibility(View.GONE);
        etContent.setVisibility(View.VISIBLE);
        llMore.setVisibility(View.VISIBLE);
    }

    /**
     * Any recorder left from before is released first, then a new AMR narrowband, 8 kHz mono
     * recorder writes to the given path.
     */
    private void startRecord(String path) {
        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
        }
        mRecorder = new MediaRecorder();
        // 音频源需要在setOutputFormat之前设置
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mRecorder.setAudioSamplingRate(8000);
        mRecorder.setAudioChannels(1);
        mRecorder.setOutputFile(path);
        // 设置音频编码格式
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // If prepare throws, the recording is dropped (as a release of the speak button would)
        // and start is not called.
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            isStartRecord = false;
            stopRecord();
            ToastUtils.show(getActivity(), "无法录音");
            return;
        }
        // Recording runs from here; the first volume tick follows after updateRecordDelay ms.
        mRecorder.start();
        // 开启定时器，每隔一段时间获取设备录音所采集的声音幅度，以此来改变录音显示图标
        IMChatUtil.sendVolumeLevel(mRecorder, handler, updateRecordDelay);
        recording_container.setVisibility(View.VISIBLE);
    }

    /**
     * Ends any recording and resets the recording UI; the clip is sent only if recording was still
     * active, lasted at least 1 s and a recorder exists, otherwise its file is deleted.
     */
    private void stopRecord() {
        recording_container.setVisibility(View.GONE);
        recording_warn.setVisibility(View.GONE);
        recording_warn.setTag(null);
        ivMic.setVisibility(View.VISIBLE);
        tvSpeak.setBackgroundResource(R.drawable.im_chat_normal_speak_btn);
        tvSpeak.setPressed(false);
        long endTime = System.currentTimeMillis();
        if (isStartRecord) {
            if (endTime - startRecordTime >= 1000L && startRecordTime != 0 && mRecorder != null) {
                mRecorder.stop();
                // Whole seconds, truncated: 1.9 s gives 1, which sendFile reads as voice.
                duration = (int) ((endTime - startRecordTime) / 1000);
                File file = new File(folderPath + voiceFileName);
                sendFile(file);
            }
            else { // 如果说话时间过短，取消录音
                ToastUtils.show(getActivity(), "录音时间过短");
                FileUtils.deleteFile(new File(folderPath + voiceFileName));
            }
        }
        else {
            FileUtils.deleteFile(new File(folderPath + voiceFileName));
        }
        // Clearing both flags ends the volume ticks and makes a second call harmless for the send
        // path.
        startRecordTime = 0;
        isStartRecord = false;
        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
        // The speak button stops getting touch events until the next long press adds the listener
        // again.
        tvSpeak.setOnTouchListener(null);
    }

    /**
     * Stores the message first, then appends it and scrolls to the bottom.
     */
    private void updateUI(IMChatMsgModel entity) {
        IMDatabase.saveMessage(entity, mySequenceId);
        mDataArrays.add(entity);
        mAdapter.refresh();
        mListView.setSelection(mListView.getCount() - 1);
    }

    /**
     * Shared by the file chooser and the attachment manager; both return the chosen path in the
     * "path" extra.
     */
    private final int ChooseFile_RC = 1003;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Matches takePhoto's request code; the photo is read from the path photoSelector
            // recorded when the camera was started.
            case 4098:
                if (resultCode == Activity.RESULT_OK) {
                    String path = photoSelector.getCameraPhotoPath();
                    sendPhoto(path);
                }
                break;
            // Matches pickPhoto's request code; the path is resolved from the returned data and
            // checked on disk before sending.
            case 4097:
                if (resultCode == Activity.RESULT_OK) {
                    String path = photoSelector.getPhotoPath(getActivity(), data);
                    File file = new File(path);
                    if (file.exists()) {
                        sendPhoto(path);
                    }
                    else {
                        ToastUtils.show(getContext(), "您选择的图片不存在");
                    }
                }
                break;
            case ChooseFile_RC:
                if (resultCode == Activity.RESULT_OK) {
                    String filePath = data.getStringExtra("path");
                    File file = new File(filePath);
                    if (file.exists()) {
                        sendFile(file);
                    }
                    else {
                        ToastUtils.show(getContext(), "您选择的文件不存在");
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Toggle buttons keep their state in the view tag: 0 means closed, 1 means open.
        if (v == btnSend) {
            // 点击发送按钮(文字和表情)
            sendText();
        }
        else if (v == btnSetVoiceMode) {
            // 语音文字切换按钮
            if (((int) v.getTag()) == 0) {
                // Entering voice mode hides the keyboard, the edit box and the bottom panel, and
                // resets the emoticon and more toggles.
                v.setBackgroundResource(R.drawable.im_chatting_setmode_keyboard_btn);
                v.setTag(1);
                IMChatUtil.hideKeyboard(getContext(), etContent);
                tvSpeak.setVisibility(View.VISIBLE);
                etContent.setVisibility(View.GONE);
                llMore.setVisibility(View.GONE);

                ivEmoji.setTag(0);
                ivEmoji.setBackgroundResource(R.drawable.im_emoj_select_btn);
                btnMore.setTag(0);
                btnMore.setBackgroundResource(R.drawable.im_type_select_btn);
            }
            else {
                v.setTag(0);
                v.setBackgroundResource(R.drawable.im_chatting_setmode_voice_btn);
                tvSpeak.setVisibility(View.GONE);
                etContent.setVisibility(View.VISIBLE);
            }
        }
        else if (v == ivEmoji) {
            // A second tap closes the panel; a first tap hides the keyboard and opens the emoticon
            // grid through handler case 5 after 100 ms.
            if ((int) v.getTag() == 1) {
                v.setTag(0);
                v.setBackgroundResource(R.drawable.im_emoj_select_btn);
                llMore.setVisibility(View.GONE);
            }
            else {
                v.setTag(1);
                v.setBackgroundResource(R.drawable.im_chatting_setmode_keyboard_btn);
                IMChatUtil.hideKeyboard(getContext(), etContent);
                handler.sendEmptyMessageDelayed(5, 100L);
            }
        }
        else if (v == btnMore) {
            // Same toggle as the emoticon button, but opens the attachment buttons through case 6.
            if ((int) v.getTag() == 1) {
                v.setTag(0);
                v.setBackgroundResource(R.drawable.im_type_select_btn);
                llMore.setVisibility(View.GONE);
            }
            else {
                v.setTag(1);
                v.setBackgroundResource(R.drawable.im_chatting_setmode_keyboard_btn);
                IMChatUtil.hideKeyboard(getContext(), etContent);
                handler.sendEmptyMessageDelayed(6, 100L);
            }
        }
        else if (v == btnTakephoto) {
            // The result comes back in onActivityResult with request code 4098.
            photoSelector.takePhoto(getActivity(), 4098);
        }
        else if (v == btnImage) {
            photoSelector.pickPhoto(getActivity(), 4097);
        }
        else if (v == btnFile) {
            FileChooseActivity.startForResult(getActivity(), ChooseFile_RC,
                    AppConfig.getInstance().fileChooserRoot, AppConfig.getInstance().fileChooserFilter);
        }
        else if (v == btnAttachs) {
            // Lets the user pick an already downloaded attachment; the result arrives under
            // ChooseFile_RC like a chosen file.
            Intent intent = new Intent(this, MOADownloadAttachManagerActivity.class);
            intent.putExtra("from", IMChattingActivity.class.getName());
            startActivityForResult(intent, ChooseFile_RC);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initData comes last because it creates the adapter and the sender that the list and the
        // loading task need.
        super.onCreate(savedInstanceState);
        setLayout(R.layout.im_chatting_activity);
        initViews();
        initEvent();
        initData(getIntent());
    }

    /**
     * Stops voice playback, releases a recorder still recording and unregisters the receiver that
     * was registered in initEvent.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapter.stopVoice();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        IMChatUtil.unregisterUIReceiver(dataReceiver, getContext());
        PhotoSelectHelper.release();
    }

    /**
     * A long press on the speak button starts recording into a timestamp-named .amr file in
     * folderPath.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v == tvSpeak) {
            isStartRecord = true;
            startRecordTime = System.currentTimeMillis();
            tvSpeak.setBackgroundResource(R.drawable.im_chat_press_speak_btn);
            voiceFileName = DateUtils.getCompactTimestamp() + ".amr";
            startRecord(folderPath + voiceFileName);
            // Adds the touch listener again because stopRecord removes it.
            tvSpeak.setOnTouchListener(this);
        }
        // Returning false lets the touch events go on to onTouch.
        return false;
    }

    /**
     * The side menu is built once per chat; type "0" shows records and delete, other types add a
     * members entry in front.
     */
    @Override
    public void onNBRight() {
        super.onNBRight();
        IMChatUtil.hideKeyboard(getContext(), etContent);
        if (popupWindow == null) {
            String[] items;
            int[] icons;
            if ("0".equals(type)) {
                items = new String[] { "查看记录", "删除记录" };
                icons = new int[] { R.drawable.img_im_recordsearch, R.drawable.img_im_clearsql };
            }
            else {
                items = new String[] { "1".equals(type) ? "群成员" : "讨论组成员", "查看记录", "删除记录" };
                icons = new int[] { R.drawable.img_im_person, R.drawable.img_im_recordsearch, R.drawable.img_im_clearsql };
            }
            popupWindow = new IMSideMenu(getActivity(), getNbBar().nbRight, items, icons, new IconClickListener() {
                @Override
                public void iconClick(int pos) {
                    // Index 2, or index 1 for type "0", is the delete entry: it removes the stored
                    // chat and empties the list.
                    if (pos == 2 || ("0".equals(type) && pos == 1)) {
                        IMDatabase.deleteChatMessages(fromSequenceId, type);
                        mDataArrays.clear();
                        mAdapter.refresh();
                    }
                    else if (pos == 0 && !"0".equals(type)) {
                        Intent intent = new Intent(getContext(), IMGroupsMemberActivity.class);
                        intent.putExtra("groupId", fromSequenceId);
                        intent.putExtra("type", type);
                        startActivity(intent);
                    }
                    else if (pos == 0 && "0".equals(type)
                            || pos == 1 && !"0".equals(type)) {
                        // Index 0 for type "0", or index 1 for other types, opens the record
                        // viewer.
                        Intent intent = new Intent(getContext(), IMChatRecordActivity.class);
                        intent.putExtra("fromSequenceId", fromSequenceId);
                        intent.putExtra("fromName", fromName);
                        intent.putExtra("type", type);
                        startActivity(intent);
                    }
                }
            });
        }
        popupWindow.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The menu's items depend on the chat type; it is built again for the new chat.
        popupWindow = null;
        // Reloads this screen for the chat in the new intent.
        initData(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this chat as open again, with the same key format as initData, and clears its
        // notifications.
        if ("0".equals(type)) {
            ConfigManager.setConfigValue("IMConfigKeys_IsChatTo", fromSequenceId);
        }
        else {
            ConfigManager.setConfigValue("IMConfigKeys_IsChatTo", fromSequenceId + "_" + type);
        }
        ChatNotifyHelper.clearNotification(fromSequenceId, type, getContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An empty value means no chat is open while the screen is not visible.
        ConfigManager.setConfigValue("IMConfigKeys_IsChatTo", "");
    }

    /**
     * While recording, lifting the finger sends the clip and an upward move of more than 20 px
     * cancels it; other events are consumed. Touching the list or the edit box closes the bottom
     * panel and resets both toggles.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        if (v == tvSpeak) {
            if (isStartRecord) {
                // The touch-down point is stored for the swipe check below.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pointY = event.getY();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopRecord();
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE && pointY - event.getY() > 20) {
                    // 上滑取消录音（录音太短时stop会抛出异常，文件随后删除）
                    try {
                        mRecorder.stop();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    // Clearing the flag first makes stopRecord delete the file instead of sending
                    // it.
                    isStartRecord = false;
                    stopRecord();
                }
                else {
                    // Consumed so the button keeps getting the rest of the gesture.
                    result = true;
                }
            }
        }
        else if (v == mListView) {
            // Touching the list also hides the keyboard; the edit box keeps it.
            IMChatUtil.hideKeyboard(getContext(), etContent);
            llMore.setVisibility(View.GONE);

            btnMore.setTag(0);
            btnMore.setBackgroundResource(R.drawable.im_type_select_btn);
            ivEmoji.setTag(0);
            ivEmoji.setBackgroundResource(R.drawable.im_emoj_select_btn);
        }
        else if (v == etContent) {
            llMore.setVisibility(View.GONE);
            ivEmoji.setTag(0);
            ivEmoji.setBackgroundResource(R.drawable.im_emoj_select_btn);
            btnMore.setTag(0);
            btnMore.setBackgroundResource(R.drawable.im_type_select_btn);
        }
        return result;
    }

    @Override
    public void receiveMessageAction(Context context, Intent intent) {
        // Chooses one of five cases by the extras present: close, send state, upload progress, new
        // message or file state, or upload of a carried message.
        String notifi_reflag = intent.getStringExtra("NOTIFI_REFLAG");
        // 判断是当前聊天组
        if (("03".equals(notifi_reflag) || "04".equals(notifi_reflag))
                && fromSequenceId.equals(intent.getStringExtra("groupid")) && type.equals(intent.getStringExtra("type"))) {
            finish();
            return;
        }
        // Only rows on screen are redrawn; the model is updated either way.
        String sendState = intent.getStringExtra("sendState");
        if (sendState != null) {// 更新发送状态
            String id = intent.getStringExtra("msgId");
            // getChildAt works on visible positions, so list indexes are shifted by the first
            // visible position; off-screen rows give null.
            int firstItemPos = mListView.getFirstVisiblePosition();
            for (int i = 0; i < mDataArrays.size(); i++) {
                if (mDataArrays.get(i).msgid.equals(id)) {
                    mDataArrays.get(i).issend = sendState;
                    View v = mListView.getChildAt(i - firstItemPos);
                    if (v != null) {
                        mAdapter.updateStatusIcons(v, sendState);
                    }
                    break;
                }
            }
            return;
        }
        // Writes the upload percentage into the visible row of the matching message.
        String percent = intent.getStringExtra("percent");
        if (percent != null) {// 更新发送文件进度
            String id = intent.getStringExtra("msgId");
            int firstItemPos = mListView.getFirstVisiblePosition();
            for (int i = 0; i < mDataArrays.size(); i++) {
                if (mDataArrays.get(i).msgid.equals(id)) {
                    View v = mListView.getChildAt(i - firstItemPos);
                    if (v != null) {
                        mAdapter.setFileStateText(v, percent);
                    }
                    break;
                }
            }
            return;
        }

        // A message from the open peer pulls the newer rows from the database.
        String senderId = intent.getStringExtra("fromSequenceId");
        if (fromSequenceId.equals(senderId)) {
            refreshChatList(fromSequenceId);
        }
        else {
            // The id extra is a database rowid; the search runs from the newest message backwards
            // and stops at the first match.
            if (intent.hasExtra("id")) {
                int id = intent.getIntExtra("id", 0);
                for (int i = 0; i < mDataArrays.size(); i++) {
                    // i = 0 maps to the last index, e.g. size 5 gives index 4.
                    int index = mDataArrays.size() - (i + 1);
                    IMChatMsgModel msg = mDataArrays.get(index);
                    if (msg.rowid == id) {
                        msg.filestate = IMDatabase.getFileState(id);
                        View v = mListView.getChildAt(index - mListView.getFirstVisiblePosition());
                        if (v != null) {
                            mAdapter.updateFileState(v, msg);
                        }
                        return;
                    }
                }
            }
            else {
                // Otherwise an entity carried in the intent is uploaded.
                IMChatMsgModel entity = (IMChatMsgModel) intent.getSerializableExtra("entity");
                if (entity != null) {
                    IMChatUtil.uploadFile(entity, mySequenceId,context,type);
                }
            }
        }
    }

    // 接口获取状态刷新UI
    @Override
    public void refresh(int taskId, Object args) {
        // Only the login-status request is handled; a null result leaves the title unchanged.
        if (GetUserLoginStatus_TaskId == taskId) {
            if (args == null) {
                return;
            }
            String status = (String) args;
            refreshTitle(status);

        }
    }

}
