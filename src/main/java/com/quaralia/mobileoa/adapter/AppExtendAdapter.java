/*
 * Binds MOAAppConfigModel entries to rows with an icon, module name and switch, and saves each
 * switch change through MOAActionHelper. The icon URL is built by AvatarUrlBuilder and loaded by
 * the shared ImageLoader. A module counts as on only when configValue is "1". The model in
 * appConfigs is updated along with the saved setting, so a recycled row takes its switch state
 * from the model.
 */
package com.quaralia.mobileoa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.frame.image.ImageOptionsFactory;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.action.MOAActionHelper;
import com.quaralia.mobileoa.model.MOAAppConfigModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 应用拓展
 */
public class AppExtendAdapter extends BaseAdapter {

    public Context context;
    public List<MOAAppConfigModel> appConfigs;
    ImageLoader imageLoader;

    public AppExtendAdapter(Context context, List<MOAAppConfigModel> appConfigs) {

        this.context = context;
        this.appConfigs = appConfigs;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return appConfigs.size();
    }

    /**
     * Always returns null, and getItemId always returns 0, so callers must index appConfigs
     * directly.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AppExtendViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new AppExtendViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.moa_appextend_adapter, null);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
            viewHolder.title = (TextView) convertView.findViewById(R.id.tvAppTitle);
            viewHolder.toggle = (Switch) convertView.findViewById(R.id.toggleApp);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AppExtendViewHolder) convertView.getTag();
        }
        final MOAAppConfigModel appConfigModel = appConfigs.get(position);

        String url = AvatarUrlBuilder.getAppIconUrl(appConfigModel.imageUrl);

        imageLoader.displayImage(url, viewHolder.icon, ImageOptionsFactory.createOptions(0, 0, true, true));

        viewHolder.title.setText(appConfigModel.moduleName);

        // A new listener is set on every bind, so a recycled switch reports changes for the model
        // now at this position, not the one it showed before.
        viewHolder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 保存模块开关配置
                MOAActionHelper.updateAppConfig(appConfigModel.moduleId, isChecked);

                // Keeps the model in step with the saved setting, so binding this row again shows
                // the same state.
                appConfigModel.configValue = isChecked ? "1" : "0";
                appConfigs.set(position, appConfigModel);

            }
        });

        // configValue must not be null; any value other than "1", such as "0" or "", shows the
        // switch off.
        if (appConfigModel.configValue.equals("1")) {
            viewHolder.toggle.setChecked(true);
        } else {
            viewHolder.toggle.setChecked(false);
        }

        return convertView;
    }

    /**
     * Kept in the row's tag, so a recycled row skips findViewById.
     */
    public class AppExtendViewHolder {
        public ImageView icon;
        public TextView title;
        public Switch toggle;
    }
}
