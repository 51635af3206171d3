package com.quaralia.mobileoa.actys;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.core.date.DateUtil;
import com.quaralia.mobileoa.action.TodoAction;
import com.quaralia.mobileoa.model.MOAFlowInfoModel;

/**
 * 待办详情步骤
 */
public class MOATodoStepActivity extends MOABaseActivity {
	@InjectView(R.id.webStep)
	WebView webStep;
	String htmlpage = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">"
			+ "<html xmlns=\"http://www.w3.org/1999/xhtml\">"
			+ "    <head>"
			+ "        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
			+ "        <title>时间轴 </title>"
			+ "        <script src=\"file:///android_asset/js/modernizr.custom.js\"></script>"
			+ "        <link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/css/default.css\" />"
			+ "        <!--必要样式-->"
			+ "        <link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/css/component.css\" />"
			+ "    </head>"
			+ "    <body>"
			+ "        <div class=\"container\">"
			+ "             <div class=\"main\">"
			+ "                 <ul id=\"ul\" class=\"cbp_tmtimeline\"> %s"
			+ "                </ul>"
			+ "             </div>"
			+ "         </div>"
			+ "     </body>"
			+ " </html>";

	/**
	 * Five placeholders in order: the raw datetime attribute, the date span, the time span, the h2
	 * heading and the paragraph.
	 */
	String StepItem = "<li style=\"margin-bottom:5em;\"><time class=\"cbp_tmtime\" datetime=\"%s\"><span>%s</span><span>%s</span></time><div class=\"cbp_tmicon cbp_tmicon-screen\"></div><div class=\"cbp_tmlabel\"><h2>%s</h2><p style=\"font-size: 2.5em;margin-bottom: -0.2em;margin-top: -0.8em;\">%s</p></div></li>";

	int StepSize;
	TodoAction moaTodoAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		moaTodoAction = new TodoAction(this);
		setLayout(R.layout.moa_todo_step);
		getNbBar().setNBTitle("步骤");
		setWebView();
		setStepView();
		webStep.loadDataWithBaseURL(null, htmlpage, "text/html", "utf-8", null);
	}

	/**
	 * Iterates from the last list entry to the first, so the last entry is rendered at the top. It
	 * overwrites htmlpage in place, so the template's placeholder is used up by the first call.
	 */
	public void setStepView() {
		if (TodoAction.flowInfoList != null) {
			int Size = TodoAction.flowInfoList.size() - 1;
			String htmlstr = "";
			for (int k = Size; k >= 0; k--) {
				MOAFlowInfoModel flowinfo = TodoAction.flowInfoList.get(k);
				// A null or empty HandleDateTime gives empty date and time text without calling
				// DateUtil.
				String handleDate = TextUtils.isEmpty(flowinfo.HandleDateTime) ? "" : DateUtil
						.getDate(flowinfo.HandleDateTime);
				// Keeps only the text before the first space.
				handleDate = handleDate.split(" ")[0];
				String handleTime = TextUtils.isEmpty(flowinfo.HandleDateTime) ? "" : DateUtil
						.getTime(flowinfo.HandleDateTime);
				String content = flowinfo.Opinion;
				String titile = flowinfo.HandleUserName;
				titile += "[" + flowinfo.ActivityName + "]";
				// Argument order puts the opinion in the h2 slot and the "name[activity]" title in
				// the paragraph slot.
				htmlstr += String.format(StepItem, htmlEncode(flowinfo.HandleDateTime),
						htmlEncode(handleDate), htmlEncode(handleTime), htmlEncode(content),
						htmlEncode(titile));
			}
			htmlpage = String.format(htmlpage, htmlstr);
			// Runs after encoding, so line breaks inside opinions or names become HTML breaks
			// instead of being collapsed by the browser.
			htmlpage = htmlpage.replace("\n", "<br>");
		}

	}

	private static String htmlEncode(String text) {
		// String.valueOf turns a null field into the text "null" rather than throwing.
		return TextUtils.htmlEncode(String.valueOf(text));
	}

	public void setWebView() {
		WebSettings mwebSettings = webStep.getSettings();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int mDensity = metrics.densityDpi;
		// Default zoom follows screen density: low uses CLOSE, medium MEDIUM and high FAR, and any
		// other density keeps the WebView's default.
		if (mDensity == DisplayMetrics.DENSITY_LOW) {
			mwebSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		} else if (mDensity == DisplayMetrics.DENSITY_MEDIUM) {
			mwebSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		} else if (mDensity == DisplayMetrics.DENSITY_HIGH) {
			mwebSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}
		// 支持JavaSCript
		mwebSettings.setJavaScriptEnabled(true);
		// 隐藏Zoom按钮
		mwebSettings.setDisplayZoomControls(false);

		mwebSettings.setUseWideViewPort(true);
		mwebSettings.setLoadWithOverviewMode(true);
		webStep.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every clicked link is loaded inside this same WebView instead of being handed to
				// another app.
				view.loadUrl(url);
				return true;
			}
		});
	}
}
