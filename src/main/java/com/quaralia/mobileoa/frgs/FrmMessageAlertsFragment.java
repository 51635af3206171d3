/*
 * Shows the user's system alerts as a generated HTML page in a WebView, one page of 15 at a time,
 * and talks with that page through a JavaScript bridge registered as "moa". onActivityCreated and
 * the bridge methods (previous page, next page, no-remind) send requests through
 * MessageCountAction, and refresh receives the results and branches on an event code. The alert
 * total stored under SYS_ALERT_MESSAGE is shared state: the count result writes it, the no-remind
 * result lowers it, and getMaxPage reads it to bound paging. The guid of the first alert on page 1
 * is also stored, and a later sync result compares its newest guid against it to decide whether to
 * reload.
 */
package com.quaralia.mobileoa.frgs;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.common.resource.AppResources;
import com.quaralia.frame.core.app.BaseActivity;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.frame.core.utils.AlertUtil;
import com.quaralia.mobileoa.action.MessageCountAction;
import com.quaralia.mobileoa.actys.MOABaseFragment;
import com.quaralia.mobileoa.actys.MOAMailDetailActivity;
import com.quaralia.mobileoa.model.MOAMessageInfoModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class FrmMessageAlertsFragment extends MOABaseFragment implements MessageDispatcher.MessageListener {
    /**
     * Sends every request this screen makes; it is created in onActivityCreated and must exist
     * before any bridge method or onVisible uses it.
     */
    MessageCountAction notificationAction;
    @InjectView(R.id.moa_message_alert_webview)
    WebView webView;
    /**
     * The last list parsed for display; the sync error callbacks check whether it is empty to
     * choose between a full status screen and a toast.
     */
    ArrayList<MOAMessageInfoModel> data;
    /**
     * Page size kept as a string, sent unchanged with each list request and parsed for the page
     * arithmetic in getMaxPage.
     */
    String PgeSize = "15";
    /**
     * The 1-based page on screen; the bridge methods change it before their request has returned.
     */
    int currentPage;
    /**
     * Upper bound for nextPage; it holds 1024 until getMaxPage first runs during rendering, then
     * holds the computed page count.
     */
    int maxPage = 1024;
    boolean isCurrentFragment;
    /**
     * Number of ids sent in the last no-remind request; the success handler subtracts it from the
     * stored total.
     */
    int noRemindCount;
    /**
     * The value onNBRight last passed to showWarn, so each tap sends the opposite.
     */
    boolean isWarn;

    /**
     * String.valueOf turns a null field into the text "null" instead of failing, and htmlEncode
     * escapes characters such as <, >, & and quotes, so model values cannot close a tag or a
     * quoted attribute early.
     */
    private static String htmlText(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Builds the whole document as one string. The head loads styles and scripts from the app's
     * assets, each alert becomes a section whose title carries the mail guid and whose edit icon
     * carries the alert guid, and a pager footer follows. The pager's onclick handlers call
     * window.moa, which reaches lastPage and nextPage through the bridge. Calling getMaxPage here
     * also updates maxPage as a side effect.
     */
    String getHtmlContent(ArrayList<MOAMessageInfoModel> messages) {
        StringBuffer str = new StringBuffer();
        str.append("<html lang='zh-CN'>" +
                "<head>" +
                "<meta charset='UTF-8'>" +
                "<meta http-equiv='X-UA-Compatible' content='IE=Edge'>" +
                "<meta name='renderer' content='webkit'>" +
                "<meta content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0' name='viewport' />" +
                "<title>消息中心-系统提醒</title>" +
                "<link rel='stylesheet' href='file:///android_asset/css/common.css'>" +
                "<link rel='stylesheet' href='file:///android_asset/css/message.css'>" +
                "<script type='text/javascript' src='file:///android_asset/js/zepto.min.js'>" + "</script>" +
                "<script type='text/javascript' src='file:///android_asset/js/touch.js'></script>" +
                "</head>" +
                "<body>" +
                "<div class='message' id='msg-list'>");
        for (MOAMessageInfoModel msgModel : messages) {
            // The subject is escaped here, so this text is appended below without a second encode.
            String content = "来自邮件《" + htmlText(msgModel.Subject) + "》的反馈";
            str.append("<section class='message-block edit'>" +
                    "<h3 class='message-title' data-mailid='" + htmlText(msgModel.MailGuid) + "'><a class='unread' >" +
                    "<i class='messtage-ticon'></i>");
            str.append(htmlText(msgModel.Content));
            str.append(
                    "</a></h3>" +
                            "<p class='message-con'>");
            str.append(content);
            str.append(
                    "</p>" +
                            "<div class='message-note'>" +
                            "<span class='message-from'>");
            str.append(htmlText(msgModel.DisplayName));
            str.append("</span>" +
                    "<i class='message-time'>");
            str.append(htmlText(msgModel.FeedBackTime));
            str.append(
                    "</i>" +
                            "</div>" +
                            "<div class='select-area'>" +
                            "<span class='edit-icon' data-id='" + htmlText(msgModel.InfoGuid) + "'></span>" +
                            "</div>" +
                            "</section>");
        }
        // The counter shows currentPage over the page count getMaxPage derives from the stored
        // total, not from the size of this list.
        str.append(
                " <div class='mui-content-padded'>" +
                        "<ul class='mui-pager'>" +
                        "<li class='mui-previous'><a href='#' onclick='window.moa.lastPage();'>上一页</a></li>" +
                        "<li class='mui-pagination'><span class='mui-active'>" + currentPage + "</span>/" + getMaxPage() + "</li>" +
                        "<li class='mui-next'><a href='#' onclick='window.moa.nextPage();'>下一页</a></li>" +
                        "</ul>" +
                        "</div>" +
                        "</div>" +
                        "<a href='#' class='noremind-btn hidden' id='noremind-btn'>不再提醒</a>" +
                        "<script>var targetUrl = 'demo.html'</script>" +
                        "<script src='file:///android_asset/js/msg.js'></script>" +
                        "<script type='text/javascript'>function showWarn(flag){showPage(flag);}</script>" +
                        "</body>" +
                        "</html>");
        return str.toString();
    }

    // Page count derived from the stored total number of alerts
    int getMaxPage() {
        String total = ConfigManager.getConfigValue("SYS_ALERT_MESSAGE");
        // A missing or empty stored total counts as zero alerts.
        if (total == null || "".equals(total)) {
            total = "0";
        }
        // Integer division rounds down, and the branches below adjust it: total 31 with size 15
        // gives 2, and the remainder 1 raises it to 3; total 30 stays 2; total 10 or 0 gives 0 and
        // is raised to 1, so a short or empty list still shows one page.
        int pageCount = Integer.parseInt(total) / Integer.parseInt(PgeSize);
        if (Integer.parseInt(total) % Integer.parseInt(PgeSize) != 0 && Integer.parseInt(total) > Integer.parseInt(PgeSize)) {
            pageCount += 1;
        } else if (Integer.parseInt(total) < Integer.parseInt(PgeSize)) {
            pageCount = 1;
        }
        maxPage = pageCount;
        return pageCount;
    }

    @JavascriptInterface
    public void itemClick(String guid) {
        Intent intent = new Intent(getContext(), MOAMailDetailActivity.class);
        intent.putExtra("MAILGUID", guid);
        startActivity(intent);
    }

    @JavascriptInterface
    public void lastPage() {
        // Decrements first and checks afterwards: on page 1 the value becomes 0, is set back to 1,
        // and only a toast appears, with no request sent.
        currentPage = currentPage - 1;
        if (currentPage < 1) {
            currentPage = 1;
            AlertUtil.showToast(getContext(), "已经是第一页");
        } else {
            // Methods annotated with JavascriptInterface run on a WebView background thread, so
            // the loading indicator is posted to the UI thread while the request itself is sent
            // from this thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            });

            notificationAction.requestAlertList(PgeSize, String.valueOf(currentPage));
        }
    }

    @JavascriptInterface
    public void nextPage() {
        // On the last page the increment goes past maxPage, is set back, and only a toast appears;
        // maxPage is whatever the last rendered page computed.
        currentPage = currentPage + 1;
        if (currentPage > maxPage) {
            currentPage = maxPage;
            AlertUtil.showToast(getContext(), "已经是最后一页");
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            });
            notificationAction.requestAlertList(PgeSize, String.valueOf(currentPage));
        }
    }

    @JavascriptInterface
    public void noReMind(String strGuids) {
        // The page sends guids joined by ';', and the number of pieces is kept for the success
        // handler, so "a;b;c" gives 3. String.split drops trailing empty pieces, so "a;b;" gives
        // 2.
        String[] guids = strGuids.split(";");
        noRemindCount = guids.length;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
            }
        });
        // The stored total is not changed here; it is lowered only when the success result reaches
        // refresh.
        notificationAction.markMessagesRead(guids);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLayout(R.layout.moa_message_alert);
        // JavaScript must be on for the pager links and the bridge calls in the generated page to
        // run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // The page calls this object as window.moa, so this name must match the strings built in
        // getHtmlContent.
        webView.addJavascriptInterface(this, "moa");
        getNbBar().setNBTitle("消息提醒");

        getNbBar().nbBack.setVisibility(View.GONE);
        getNbBar().nbRight.setImageResource(R.drawable.never_remend_btn);
        getNbBar().nbRight.setVisibility(View.VISIBLE);
        notificationAction = new MessageCountAction(this);

        showProgress();
        // Paging restarts at page 1 each time the view is created.
        currentPage = 1;
        notificationAction.requestAlertList(PgeSize, String.valueOf(currentPage));
    }

    @Override
    public void onNBRight() {
        // Flips isWarn and passes the new value to the showWarn function defined at the end of the
        // generated page, which forwards it to showPage.
        if (isWarn) {
            isWarn = false;
            webView.loadUrl("javascript:showWarn(false)");
        } else {
            isWarn = true;
            webView.loadUrl("javascript:showWarn(true)");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isCurrentFragment = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isCurrentFragment = false;
    }

    @Override
    public void onVisible() {
        // Both requests are repeated each time the fragment becomes visible, keeping the badge
        // count and the new-alert check current.
        notificationAction.requestAlertCount();
        notificationAction.requestMessageSync();
    }

    @Override
    public void refresh(int event, final Object result) {
        // Loading is hidden for every event before the branches run, including an event that
        // matches none of them.
        hideLoading();
        // alert count result
        if (event == 196609) {
            // Each branch passes the JSON to JsonResultHandler with a success callback, a null
            // second callback, a network-error callback and a server-error callback, then calls
            // handle().
            new JsonResultHandler((BaseActivity) getActivity(), (JsonObject) result, new JsonResultHandler.DealCallback() {
                        @Override
                        public void deal() {
                            JsonObject object = (JsonObject) result;
                            // The value read here is the total that getMaxPage pages by and that
                            // the no-remind handler lowers; tip 0 on the main tab bar shows the
                            // same number.
                            JsonObject sysAlertNum = object.getAsJsonObject("UserArea").getAsJsonObject("SysAlertNum");
                            String sysMessageNum = sysAlertNum.get("SystemMessageNum").getAsString();
                            ConfigManager.setConfigValue("SYS_ALERT_MESSAGE", sysMessageNum);
                            FrmMainTabbarFragment.mainTabbarFragment.changeTips(0, sysMessageNum);
                        }
                    }, null,
                    new JsonResultHandler.NetworkErrorCallback() {
                        @Override
                        public void deal() {
                            AlertUtil.showToast(getContext(), "网络请求超时");
                        }
                    }, new JsonResultHandler.ServerErrorCallback() {
                        @Override
                        public void deal() {
                            AlertUtil.showToast(getContext(), "服务器请求失败");
                        }
                    }).handle();
        // message list page result
        } else if (event == 196610) {
            new JsonResultHandler((BaseActivity) getActivity(), (JsonObject) result, new JsonResultHandler.DealCallback() {
                        @Override
                        public void deal() {
                            // Posting to the WebView runs the parse, the status change and the
                            // page load on the UI thread.
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    data = notificationAction.parseMessageList((JsonObject) result);
                                    if (data.size() == 0) {
                                        showStatus(R.drawable.ico_message_bubble, "暂无消息提醒");
                                    } else {
                                        hideProgress();
                                        // Only page 1 records its first guid; the sync handler
                                        // compares against it to decide whether to reload.
                                        if (currentPage == 1) {
                                            ConfigManager.setConfigValue("Notificaton_First_Guid", data.get(0).InfoGuid);
                                        }
                                        String htmlContent = getHtmlContent(data);
                                        // Each result replaces the whole document instead of
                                        // patching the list.
                                        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
                                    }
                                }
                            });
                        }
                    }, null,
                    new JsonResultHandler.NetworkErrorCallback() {
                        @Override
                        public void deal() {
                            showStatus(AppResources.getErrorIcon(), AppResources.getErrorMessage());
                        }
                    }, new JsonResultHandler.ServerErrorCallback() {
                        @Override
                        public void deal() {
                            showStatus(AppResources.getServerErrorIcon(), "服务器请求失败");
                        }
                    }).handle();
        // "no longer remind" result
        } else if (event == 196611) {
            new JsonResultHandler((BaseActivity) getActivity(), (JsonObject) result,
                    new JsonResultHandler.DealCallback() {
                        @Override
                        public void deal() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The stored total is reduced by the number of ids sent,
                                    // clamped at 0 so the badge never goes negative; a total not
                                    // stored yet counts as zero alerts, as in getMaxPage.
                                    String total = ConfigManager.getConfigValue("SYS_ALERT_MESSAGE");
                                    int tempCount = (TextUtils.isEmpty(total) ? 0 : Integer.parseInt(total)) - noRemindCount;
                                    // For example, a stored 20 with 3 ids sent gives 17, while a
                                    // stored 2 with 3 ids gives -1, which becomes 0.
                                    if (tempCount < 0) {
                                        tempCount = 0;
                                    }
                                    ConfigManager.setConfigValue("SYS_ALERT_MESSAGE", String.valueOf(tempCount));
                                    FrmMainTabbarFragment.mainTabbarFragment.changeTips(0, String.valueOf(tempCount));
                                }
                            });
                            // The reload is sent from the callback right after the badge update is
                            // queued, so it does not wait for that update to run.
                            currentPage = 1;
                            notificationAction.requestAlertList(PgeSize, String.valueOf(currentPage));
                        }
                    }, null,
                    new JsonResultHandler.NetworkErrorCallback() {
                        @Override
                        public void deal() {
                            AlertUtil.showToast(getContext(), "网络请求超时");
                        }
                    }, new JsonResultHandler.ServerErrorCallback() {
                @Override
                public void deal() {
                    AlertUtil.showToast(getContext(), "服务器请求失败");
                }
            }).handle();
        // background check for new messages
        } else if (event == 196612) {
            new JsonResultHandler((BaseActivity) getActivity(), (JsonObject) result,
                    new JsonResultHandler.DealCallback() {
                        @Override
                        public void deal() {
                            ArrayList<MOAMessageInfoModel> refreshList = notificationAction.parseMessageList((JsonObject) result);
                            if (refreshList != null && refreshList.size() > 0) {
                                MOAMessageInfoModel model = refreshList.get(0);
                                String oldMessageGuid = ConfigManager.getConfigValue("Notificaton_First_Guid");
                                // A different newest guid means alerts changed since page 1 was
                                // last shown, so the list goes back to page 1; the same guid sends
                                // nothing. A null stored guid never equals it, so that case also
                                // reloads.
                                if (!model.InfoGuid.equals(oldMessageGuid)) {
                                    currentPage = 1;
                                    notificationAction.requestAlertList(PgeSize, String.valueOf(currentPage));
                                }
                            }
                        }
                    }, null,
                    new JsonResultHandler.NetworkErrorCallback() {
                        @Override
                        public void deal() {
                            // With no list on screen the error takes over the whole view; with a
                            // list shown only a toast appears, and the list stays visible.
                            if (data == null || data.size() < 1) {
                                showStatus(AppResources.getErrorIcon(), AppResources.getErrorMessage());
                            } else {
                                AlertUtil.showToast(getContext(), "网络请求超时");
                            }
                        }
                    }, new JsonResultHandler.ServerErrorCallback() {
                @Override
                public void deal() {
                    if (data == null || data.size() < 1) {
                        showStatus(AppResources.getServerErrorIcon(), "服务器请求失败");
                    } else {
                        AlertUtil.showToast(getContext(), "服务器请求失败");
                    }
                }
            }).handle();
        }
    }
}
