/*
 * Builds the signing toolbar shown over a PDF view and turns taps on it into numbered events for
 * the hosting Activity through DJOperateListener. The constructor inflates the layout, copies
 * bundled asset files to external storage, shows only the mode menus named in the static writeMode
 * string, and routes every button to onClick. A second drawing pad for area handwriting is created
 * on the first pre-draw pass of its container. Its handler reads the written strokes, clears the
 * pad and reports the result as an event. Sealing goes through a confirm dialog, and a message
 * with code 10001 from the PDF view relabels the seal menu so that the next tap clears instead.
 */
package com.quaralia.mobileoa.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianju.showpdf.DJContentView;
import com.quaralia.frame.R;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.utils.DensityHelper;
import com.quaralia.mobileoa.utils.MOABaseInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;

/**
 * <p>
 * Title:点聚签章操作View
 * </p>
 * <p>
 * Description:实现点聚签章的基本操作。
 * </p>
 */
public class DianjuSealView implements View.OnClickListener {
	/**
	 * Read only in the constructor, through contains(), so it must be set before construction. For
	 * example, "areawrite,gaizhang" shows the area-write and seal menus, and a string naming no
	 * mode leaves all four menus at their layout visibility.
	 */
	public static String writeMode = ""; 
	public String nodeName;
	/**
	 * Cleared after the first pre-draw pass adds drawView to writeAreaLayout, so the pad is added
	 * only once.
	 */
	private boolean needInit = true;
	/**
	 * Created on the first pre-draw pass of writeAreaLayout, not in the constructor.
	 */
	private DJContentView drawView = null;
	/**
	 * Handed to pdfView in the constructor, so the PDF view's messages reach MessageHandler.
	 */
	MessageHandler handler = new MessageHandler();
	public String fontDir = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/fonts/";
	/**
	 * Both paths point into the external dianju directory that copyAssets fills from the bundled
	 * assets; addSeal reads them together with sealPassword.
	 */
	String selPath = Environment.getExternalStorageDirectory() + "/dianju/djtest.sel";
	String pfxPath = Environment.getExternalStorageDirectory() + "/dianju/djseal.pfx";
	String sealPassword = "1111";
	// 屏幕高度
	private int screenHeight = 0;
	// 区域高度，为屏幕高度的三分之一
	private int sectionHeight = 0;
	/**
	 * Installed on drawView, so every message the pad posts lands here, whatever its what code.
	 * getNodes is read before undoAll(true) clears the pad. A value of "-1" is reported as a space
	 * event, "-2" as a delete-node event, and anything else goes out under the key "node" with
	 * DJ_EVENT_AREAWRITEOK.
	 */
	private Handler drawHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String nodeValue = drawView.getNodes();
			HashMap<String, Object> eventData = new HashMap<String, Object>();
			drawView.undoAll(true);
			if (nodeValue.equals("-1")) {
				callback.OperatedjContentView(DJ_EVENT_WRITESPACENODE,
						eventData);
			} else if (nodeValue.equals("-2")) {
				callback.OperatedjContentView(DJ_EVENT_WRITEDELETENODE,
						eventData);
			} else {
				eventData.put("node", nodeValue);
				callback.OperatedjContentView(DJ_EVENT_AREAWRITEOK, eventData);
			}
			super.handleMessage(msg);
		}
	};
	// 事件操作静态定义。
	public final static int DJ_EVENT_AREAWRITEINIT = 0;
	/**
	 * Each event code is a distinct int from 0 to 15, and the listener tells events apart by this
	 * value alone.
	 */
	public final static int DJ_EVENT_AREAWRITEOK = 1;

	public final static int DJ_EVENT_WRITESPACENODE = 2;
	public final static int DJ_EVENT_WRITEDELETENODE = 3;
	public final static int DJ_EVENT_CREATEBUTTONCLICK = 4;

	public final static int DJ_EVENT_DELETEONECHAR = 5;
	public final static int DJ_EVENT_CATCLICK = 6;
	public final static int DJ_EVENT_SETTINGCLICK = 7;
	public final static int DJ_EVENT_BACKCLICK = 8;
	public final static int DJ_EVENT_CLEARALLCLICK = 9;
	public final static int DJ_EVENT_KEYCODENODE = 10;
	public final static int DJ_EVENT_KEYCODEINIT = 11;
	public final static int DJ_EVENT_VALIDATEOK = 12;
	public final static int DJ_EVENT_ADDSEALCOMPLEATE = 13;
	//翻页事件
	public final static int DJ_EVENT_NEXTPAGECLICK = 14;
	public final static int DJ_EVENT_PREPAGECLICK = 15;

	// 回调接口
	public interface DJOperateListener {
		/**
		 * eventData is null for the menu, clear, delete, enter, space, seal and page events sent
		 * from onClick. Otherwise it is a map keyed by write_nodename, write_nodevalue or node, or
		 * an empty map, so implementations must check it before reading.
		 */
		public void OperatedjContentView(int eventType,
				HashMap<String, Object> eventData);
	}

	// 点聚显示层
	DJContentView pdfView;

	/**
	 * Set by casting the constructor's context, so the Activity passed in must implement
	 * DJOperateListener or construction throws ClassCastException.
	 */
	public DJOperateListener callback;// 点聚操作事件回调接口
	public View rootView;// 根View
	Context context;
	LinearLayout signTypeLayout;// 签字类型
	LinearLayout nextPageLayout;// 下一页按钮
	LinearLayout prePageLayout;// 上一页按钮
	/**
	 * Made visible only in full-screen signing mode and hidden by the other writing modes.
	 */
	public LinearLayout fullWriteBackLayout;
	LinearLayout catLayout;// 猫的按钮
	LinearLayout areaWriteLayout;// 片写手写签名
	LinearLayout settingLayout;// 设置按钮
	LinearLayout fullScreenWriteLayout;// 全屏签字
	LinearLayout gaiZhangLayout;// 盖章按钮

	Button backButton;// 后退按钮
	Button cleanButton;// 清空按钮
	TextView writeText;
	TextView catText;
	TextView settingText;

	ImageView writeIcon;
	ImageView catIcon;
	Button createButton;// 新增节点按钮
	Button cleanAllButton;// 清空全部按钮
	Button enterButton;// 换行按钮
	Button spaceButton;// 空格键
	Button deleteButton;// 删除按钮
	LinearLayout keyCodeLayout;// 键盘赋值按钮
	public EditText keyCodeInput;// 赋值编辑框
	/**
	 * Refers to the same EditText as keyCodeInput, so text set through either field shows in both.
	 */
	public EditText editTextNote;// 文本域录入框(即赋值编辑框)
	
	// 片写手写签字旁的写字板Layout
	LinearLayout writeAreaLayout;
	// 操作区域
	LinearLayout operateAreaLayout;
	// 操作按钮区域
	LinearLayout operateBtnsLayout;

	/**
	 * 
	 * @param context
	 *            Activity
	 * @param pdfView
	 *            DJContentView pdf显示View
	 */
	@SuppressLint("InflateParams")
	public DianjuSealView(Context context, DJContentView pdfView) {
		this.pdfView = pdfView;
		this.pdfView.setMyhandler(handler);
		// 点聚回调事件设置
		callback = (DJOperateListener) context;
		// Inflated with no parent; callers attach it through getView.
		rootView = LayoutInflater.from(context).inflate(
				R.layout.moa_todo_dianju_layout, null);
		this.context = context;
		// 复制assets资源到sd卡
		try {
			String dir = Environment.getExternalStorageDirectory()
					+ File.separator + "dianju";
			File fileDir = new File(dir);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}

			// list returns the names directly under the assets dianju folder. copyAssets rewrites
			// same-named files in the external directory each time the view is built.
			String[] list = this.context.getAssets().list("dianju");
			copyAssets(list);

		} catch (IOException e1) {
			// 复制失败只影响盖章，写字板照常初始化
			e1.printStackTrace();
			Log.d("dianju", "获取assets资源错误！");
		}

		// The cast requires the context to be an Activity. sectionHeight is a third of the height
		// in integer division, so 1920 gives 640 and 1000 gives 333.
		screenHeight = ((Activity) this.context).getWindowManager()
				.getDefaultDisplay().getHeight();
		sectionHeight = screenHeight / 3;
		rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// 布局变化时刷新PDF显示
				pdfView.freshPDF();
			}
		});

		signTypeLayout = (LinearLayout) rootView
				.findViewById(R.id.lin_signtype);// 签字类型
		nextPageLayout = (LinearLayout) rootView.findViewById(R.id.lin_nextPage); 
		prePageLayout = (LinearLayout) rootView.findViewById(R.id.lin_propage);
		fullWriteBackLayout = (LinearLayout) rootView
				.findViewById(R.id.linfullwritebackBtn);
		catLayout = (LinearLayout) rootView.findViewById(R.id.linCat);
		areaWriteLayout = (LinearLayout) rootView.findViewById(R.id.linAreaWrite);
		settingLayout = (LinearLayout) rootView.findViewById(R.id.linSetting);
		fullScreenWriteLayout = (LinearLayout) rootView
				.findViewById(R.id.linfullscrWrite);
		gaiZhangLayout = (LinearLayout) rootView.findViewById(R.id.lingaizhang);
		keyCodeLayout = (LinearLayout) rootView.findViewById(R.id.linKeyCode);

		// 根据writeMode设置显示哪些盖章方式
		if (writeMode.contains("areawrite")) {
			areaWriteLayout.setVisibility(View.VISIBLE);
		}
		if (writeMode.contains("fullwrite")) {
			fullScreenWriteLayout.setVisibility(View.VISIBLE);
		}
		if (writeMode.contains("gaizhang")) {
			gaiZhangLayout.setVisibility(View.VISIBLE);
		}
		if (writeMode.contains("keycodewrite")) {
			keyCodeLayout.setVisibility(View.VISIBLE);
		}

		prePageLayout.setOnClickListener(this);
		nextPageLayout.setOnClickListener(this);
		
		backButton = (Button) rootView.findViewById(R.id.btn_back);
		cleanButton = (Button) rootView.findViewById(R.id.btn_clean);
		cleanButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		writeText = (TextView) rootView.findViewById(R.id.tvWrite);
		catText = (TextView) rootView.findViewById(R.id.tvCat);
		settingText = (TextView) rootView.findViewById(R.id.tvSetting);
		writeIcon = (ImageView) rootView.findViewById(R.id.ivWrite);
		catIcon = (ImageView) rootView.findViewById(R.id.ivCat);
		createButton = (Button) rootView.findViewById(R.id.btncreate);
		cleanAllButton = (Button) rootView.findViewById(R.id.btnClean);
		enterButton = (Button) rootView.findViewById(R.id.btnEnter);
		spaceButton = (Button) rootView.findViewById(R.id.btnSpace);
		deleteButton = (Button) rootView.findViewById(R.id.btnDelete);
		keyCodeInput = (EditText) rootView.findViewById(R.id.et_KeyCode);
		// Aliases the field instead of looking up a second view.
		editTextNote = keyCodeInput;
		writeAreaLayout = (LinearLayout) rootView.findViewById(R.id.linWriteArea);
		operateAreaLayout = (LinearLayout) rootView
				.findViewById(R.id.linOperateArea);
		// Stays hidden until one of the writing modes is chosen in onClick.
		operateAreaLayout.setVisibility(View.GONE);
		operateBtnsLayout = (LinearLayout) rootView
				.findViewById(R.id.linOperateBtns);

		cleanAllButton.setOnClickListener(this);
		createButton.setOnClickListener(this);
		enterButton.setOnClickListener(this);
		spaceButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		areaWriteLayout.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
		catLayout.setOnClickListener(this);
		keyCodeLayout.setOnClickListener(this);
		gaiZhangLayout.setOnClickListener(this);
		fullScreenWriteLayout.setOnClickListener(this);
		keyCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Fires on the IME Done action or on an Enter key event. The text is sent as
				// write_nodevalue and then cleared, so the next entry starts empty. Returning
				// false lets the default editor handling continue.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String nodeValue = keyCodeInput.getText().toString();
					HashMap<String, Object> eventData = new HashMap<String, Object>();
					eventData.put("write_nodevalue", nodeValue);
					callback.OperatedjContentView(DJ_EVENT_KEYCODENODE,
							eventData);
					keyCodeInput.setText("");
				}
				return false;
			}
		});
		writeAreaLayout.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// onPreDraw runs before every frame, but needInit limits the setup to the
						// first call; returning true lets the frame draw.
						if (needInit) {
							// 片写区域初始化
							if (drawView == null) {
								WindowManager wm = (WindowManager) context
										.getSystemService(Context.WINDOW_SERVICE);
								int width = wm.getDefaultDisplay().getWidth();

								drawView = new DJContentView(context, true,
										width, DensityHelper.dip2px(
												DianjuSealView.this.context,
												200.0F) - 20, 0);
								// An alpha of 0 makes the pad's background fully transparent, so
								// the layout beneath shows through.
								drawView.setBackgroundColor(Color.argb(0, 255,
										250, 227));
								// 画笔粗细，颜色
								drawView.setPenProp(8, 0);
								String licOK;
								// A failed licence request is only printed; the pad is still
								// configured, logged in and added.
								try {
									// 获取写字板授权
									licOK = drawView
											.getLicOnline("http://www.dianju.cn:9239", MOABaseInfo.getDJUserId());
									System.out.println("licOK:" + licOK);
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								// Routes this pad's messages to drawHandler rather than to
								// MessageHandler, which serves pdfView.
								drawView.setMyhandler(drawHandler);
								drawView.login(
										ConfigManager.getConfigValue("MOA_KEY_LoginId"),
										2, "");
							}
							writeAreaLayout.addView(drawView);
							needInit = false;
						}
						return true;
					}
				});
		// canSeal returns true, so the new-node button is made visible.
		if (canSeal()) {
			createButton.setVisibility(View.VISIBLE);
		} else {
			createButton.setVisibility(View.GONE);
		}
	}
	
	/** 
	 * 显示确认盖章对话框
	 * @param context
	 * @param title
	 * @param msg
	 * @param btnName
	 */
	private void showConfirmDialog(Context context, String title,String msg,String btnName) {
		// The dialog has only a positive button. Tapping it disables the seal menu, adds the seal
		// from the copied seal and certificate files, reports DJ_EVENT_ADDSEALCOMPLEATE with null
		// data and hides the operate area. The message text is parsed as HTML.
		new AlertDialog.Builder(context).setTitle(title)
				.setPositiveButton(btnName, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 设置标志为无法再盖章的标志
						setMenuEnabled(gaiZhangLayout);
						// 添加签章
						pdfView.addSeal(selPath, pfxPath,
								sealPassword, 2);
						callback.OperatedjContentView(DJ_EVENT_ADDSEALCOMPLEATE, null); 
						operateAreaLayout.setVisibility(View.GONE);
					}
				}).setMessage(Html.fromHtml(msg)).create()
				.show();
	}
	/**
	 * 设置菜单状态 view:当前选中选项,禁用
	 * 
	 * @param view
	 */
	private void setMenuEnabled(View view) {
		// Re-enables all five mode menus and only then disables the one passed in, so the single
		// disabled item marks the active mode. Every caller passes one of these five, which is why
		// the re-enable must come first.
		fullScreenWriteLayout.setEnabled(true);
		areaWriteLayout.setEnabled(true);
		keyCodeLayout.setEnabled(true);
		gaiZhangLayout.setEnabled(true);
		catLayout.setEnabled(true);
		view.setEnabled(false);
	}

	/**
	 * 复制流并输出到文件path
	 * 
	 * @param is
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public static boolean copyStream(InputStream is, String path)
			throws IOException {
		// Copies in 1024-byte chunks until read returns -1, writing only the count actually read
		// each time. An existing file at the path is overwritten. Both streams are closed in
		// finally even when a read or write throws, so true is returned only after a complete
		// copy.
		File saveFile = new File(path);

		OutputStream os = new FileOutputStream(saveFile);
		try {
			byte[] buffer = new byte[1024];
			int count = -1;
			while ((count = is.read(buffer)) != -1)
				os.write(buffer, 0, count);
			os.flush();
		} finally {
			is.close();
			os.close();
		}
		return true;
	}

	/**
	 * 判断当前是否可以盖章
	 * 
	 * @return
	 */
	private boolean canSeal() {
		// 返回盖章的前提条件---用户权限，节点状态，等等
		return true;
	}

	/**
	 * 获取写字板View
	 * 
	 * @return
	 */
	public View getView() {
		return rootView;
	}

	/**
	 * 画笔属性设置
	 * 
	 * @param actionType
	 * @param actionValue
	 */
	public void setPen(int actionType, int actionValue) {
		// Applies the same attribute to the pad and to the PDF view, each only when non-null, so
		// it can be called before the pad exists.
		if (drawView != null) {
			drawView.setPenAttr(actionType, actionValue);
		}
		if (pdfView != null)
			pdfView.setPenAttr(actionType, actionValue);
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		// Shows the pad and its buttons, hides keyboard input and the full-screen back panel, then
		// asks the host to create a node named "Hand" followed by a 14-digit yyyyMMddHHmmss
		// timestamp.
		if (v == areaWriteLayout) {// 片写手写盖章点击
			operateAreaLayout.setVisibility(View.VISIBLE);
			writeAreaLayout.setVisibility(View.VISIBLE);
			drawView.setVisibility(View.VISIBLE);
			operateBtnsLayout.setVisibility(View.VISIBLE);
			fullWriteBackLayout.setVisibility(View.GONE);
			keyCodeInput.setVisibility(View.GONE);
			Date curDate = new Date();
			String dateStr = "Hand" + new SimpleDateFormat("yyyyMMddHHmmss").format(curDate);
			HashMap<String, Object> eventData = new HashMap<String, Object>();
			eventData.put("write_nodename", dateStr);
			callback.OperatedjContentView(DJ_EVENT_CREATEBUTTONCLICK, eventData);
			setMenuEnabled(v);
		} else if (v == keyCodeLayout) {// 键盘赋值菜单点击
			operateAreaLayout.setVisibility(View.VISIBLE);
			writeAreaLayout.setVisibility(View.GONE);
			fullWriteBackLayout.setVisibility(View.GONE);
			operateBtnsLayout.setVisibility(View.GONE);
			keyCodeInput.setVisibility(View.VISIBLE);
			drawView.setVisibility(View.GONE);
			Date curDate = new Date();
			// Kept in the public field so the host can read the current keyboard node name; it
			// uses the "Edit" prefix rather than "Hand".
			nodeName = "Edit"
					+ new SimpleDateFormat("yyyyMMddHHmmss").format(curDate);
			HashMap<String, Object> eventData = new HashMap<String, Object>();
			eventData.put("write_nodename", nodeName);
			callback.OperatedjContentView(DJ_EVENT_KEYCODEINIT, eventData);
			pdfView.freshPDF();
			// Focuses the field so typed text goes straight into the node.
			keyCodeInput.requestFocus();
			setMenuEnabled(v);
		} else if (v == catLayout) {// 猫的菜单点击
			operateAreaLayout.setVisibility(View.GONE);
			drawView.setVisibility(View.GONE);
			callback.OperatedjContentView(DJ_EVENT_CATCLICK, null);
			setMenuEnabled(v);
		} else if (v == settingLayout) {// 设置菜单点击
			callback.OperatedjContentView(DJ_EVENT_SETTINGCLICK, null);
		} else if (v == createButton) {// 新增节点按钮点击
			Date curDate = new Date();
			String dateStr = "Hand" + new SimpleDateFormat("yyyyMMddHHmmss").format(curDate);
			HashMap<String, Object> eventData = new HashMap<String, Object>();
			eventData.put("write_nodename", dateStr);
			callback.OperatedjContentView(DJ_EVENT_CREATEBUTTONCLICK, eventData);
		} else if (v == cleanAllButton) {// 清空全部按钮点击
			callback.OperatedjContentView(DJ_EVENT_CLEARALLCLICK, null);
		} else if (v == deleteButton) {// 删除按钮点击
			callback.OperatedjContentView(DJ_EVENT_DELETEONECHAR, null);
		} else if (v == enterButton) {// 换行按钮点击
			// Sends the same code that drawHandler sends when the pad returns "-2".
			callback.OperatedjContentView(DJ_EVENT_WRITEDELETENODE, null);
		} else if (v == spaceButton) {// 空格按钮点击
			// Sends the same code that drawHandler sends when the pad returns "-1".
			callback.OperatedjContentView(DJ_EVENT_WRITESPACENODE, null);
		} else if (v == gaiZhangLayout) {// 盖章按钮点击
			TextView gaizhangTv = (TextView) gaiZhangLayout
					.findViewById(R.id.tvgaizhang);
			// PDF全屏盖章
			if (gaizhangTv.getText().toString().equals("撤销")) {//盖章的撤销操作
				callback.OperatedjContentView(DJ_EVENT_CLEARALLCLICK,null);
				// 修改菜单标签为"盖章"
				gaizhangTv.setText("盖章");
			} else {//盖章操作
				showConfirmDialog(context, "提示","请先签批意见,再盖章,否则意见无效!","知道了");
				drawView.setVisibility(View.GONE);
			}
		} else if (v == fullScreenWriteLayout) {// 全屏签字点击
			operateAreaLayout.setVisibility(View.VISIBLE);
			fullWriteBackLayout.setVisibility(View.VISIBLE);
			operateBtnsLayout.setVisibility(View.GONE);
			writeAreaLayout.setVisibility(View.GONE);
			keyCodeInput.setVisibility(View.GONE);
			drawView.setVisibility(View.GONE);
			pdfView.freshPDF();
			// The action is set to 4 only when pdfView is not already in it.
			if (pdfView.getCurrAction() != 4) {
				pdfView.setCurrAction(4);
			}
			setMenuEnabled(v);
		} else if (v == backButton) {// 后退按钮点击(手写签名)
			// Back and clear act on pdfView only while full-screen signing is the active mode,
			// which setMenuEnabled marks by disabling that menu. Back passes false to undoAll and
			// clear passes true.
			if (!fullScreenWriteLayout.isEnabled())
				pdfView.undoAll(false);
		} else if (v == cleanButton) {// 清空按钮点击(手写签名)
			if (!fullScreenWriteLayout.isEnabled())
				pdfView.undoAll(true);
		}else if(v == nextPageLayout){//翻到下一页
			callback.OperatedjContentView(DJ_EVENT_NEXTPAGECLICK, null);
		}else if(v == prePageLayout){//翻到上一页
			callback.OperatedjContentView(DJ_EVENT_PREPAGECLICK, null);
		}
	}

	// 消息处理。
	class MessageHandler extends Handler {
		/**
		 * The super call still runs handleMessage first. Then code 10001 re-enables the seal menu,
		 * relabels it with the undo text and resets pdfView's action to 0. All other codes are
		 * ignored here.
		 */
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 10001:
				if (gaiZhangLayout != null) {
					gaiZhangLayout.setEnabled(true);
					((TextView) gaiZhangLayout.findViewById(R.id.tvgaizhang))
							.setText("撤销");
				}
				pdfView.setCurrAction(0);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 拷贝本地资源到SD目录
	 * 
	 * @param list
	 * @throws IOException
	 */
	void copyAssets(String[] list) throws IOException {
		String ASSETS_NAME = "dianju";// 需要拷贝的assets文件夹名称
		// Each name is opened under the assets dianju folder and copied to the same name in the
		// external dianju directory. The first failing open or copy throws, which ends the loop,
		// so later files are not copied.
		for (String fileName : list) {
			InputStream is = context.getAssets().open(
					ASSETS_NAME + File.separator + fileName);
			String path = Environment.getExternalStorageDirectory() + "/dianju/" + fileName;
			copyStream(is, path);
		}
	}
}
