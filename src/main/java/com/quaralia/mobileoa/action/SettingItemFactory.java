/*
 * Builds the ordered list of rows for the settings screen, each a SetItem with a title and a click
 * callback. Most rows open another screen with a plain startActivity. Others act directly:
 * starting a data sync, clearing the image disk cache or running an update check. The sync time
 * and version tips are filled in once, when the list is built.
 */
package com.quaralia.mobileoa.action;

import android.app.Activity;
import android.content.Intent;

import com.quaralia.frame.actys.FrmInputActivity;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.utils.ChatNotifyHelper;
import com.quaralia.frame.update.UpdateChecker;
import com.quaralia.mobileoa.actys.MOAAboutActivity;
import com.quaralia.mobileoa.actys.MOASecuritySettingActivity;
import com.quaralia.mobileoa.actys.MOASettingActivity;
import com.quaralia.mobileoa.actys.MOASettingMessagePushActivity;
import com.quaralia.mobileoa.actys.MOAThemeSetActivity;
import com.quaralia.mobileoa.model.SetItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置项构建器
 */
public class SettingItemFactory {

    /**
     * Captured by every click callback, so each click acts on the activity given to the
     * constructor.
     */
    Activity activity;

    public SettingItemFactory(Activity activity) {
        this.activity = activity;
    }

    /**
     * The order added here is the order shown. The data sync and cache items cast the activity, so
     * they only work inside MOASettingActivity.
     */
    public List<SetItem> buildSettingItems() {
        List<SetItem> list = new ArrayList<SetItem>();
        //新消息推送
        list.add(new SetItem("消息推送", null, new SetItem.SetItemClickListener() {
            @Override
            public void click() {
                Intent intent = new Intent(activity, MOASettingMessagePushActivity.class);
                activity.startActivity(intent);
            }
        }));
        //主题设置
        list.add(new SetItem("主题设置", null, new SetItem.SetItemClickListener() {
            @Override
            public void click() {
                Intent intent = new Intent(activity, MOAThemeSetActivity.class);
                activity.startActivity(intent);
            }
        }));
        //安全设置
        list.add(new SetItem("安全设置", null, new SetItem.SetItemClickListener() {
            @Override
            public void click() {
                Intent intent = new Intent(activity, MOASecuritySettingActivity.class);
                activity.startActivity(intent);
            }
        }));
        //数据同步
        SetItem synItem = new SetItem("数据同步", null, new SetItem.SetItemClickListener() {
            @Override
            public void click() {
                ((MOASettingActivity)activity).synDataAndShowWaitUI();
            }
        });
        // Read from config once here, while the list is built.
        synItem.tips = ConfigManager.getConfigValue("Key_Syn_Time");
        list.add(synItem);
        //清除缓存（MOASettingActivity.updateCache 把图片缓存大小写在第4项）
        list.add(new SetItem("清除缓存", null, new SetItem.SetItemClickListener() {
            @Override
            public void click() {
                // Only the image loader's disk cache is cleared; updateCache is then called on the
                // settings activity.
                ImageLoader.getInstance().clearDiskCache();
                ((MOASettingActivity)activity).updateCache();
            }
        }));
        //意见反馈
        list.add(new SetItem("意见反馈", null, new SetItem.SetItemClickListener() {
            @Override
            public void click() {
                Intent intent = new Intent(activity, FrmInputActivity.class);
                activity.startActivity(intent);
            }
        }));
        //软件更新
        final SetItem updateItem = new SetItem("软件更新", null, new SetItem.SetItemClickListener() {
            @Override
            public void click() {
                // The callback shows the "already the latest version" toast; when deal runs is up
                // to UpdateChecker.
                UpdateChecker.checkUpdate(activity, new UpdateChecker.UpdateCallback() {
                    @Override
                    public void deal() {
                        ToastUtils.show(activity, "当前已经是最新版本");
                    }
                });
            }
        });
        // The version name from ChatNotifyHelper is shown with a "V" prefix.
        updateItem.tips = "当前版本V" + ChatNotifyHelper.getVersionName(activity);
        list.add(updateItem);
        //关于
        list.add(new SetItem("关于", null, new SetItem.SetItemClickListener() {
            @Override
            public void click() {
                Intent intent = new Intent(activity, MOAAboutActivity.class);
                activity.startActivity(intent);
            }
        }));
        return list;
    }
}
