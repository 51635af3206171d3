/*
 * Fills the slide-out left menu with the user's avatar, display name, and app name plus version,
 * and sends taps on the avatar, the settings row and the collection row to their screens. Every
 * tap first asks MOAMainActivity to hide the menu, then starts the matching activity. The avatar
 * and the theme background are reloaded on every onResume, so changes made on other screens appear
 * when the menu is shown again.
 */
package com.quaralia.mobileoa.frgs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.frame.image.ImageOptionsFactory;
import com.quaralia.frame.common.VersionHelper;
import com.quaralia.frame.common.resource.AppResources;
import com.quaralia.frame.core.theme.ThemeUtil;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.actys.MOABaseFragment;
import com.quaralia.mobileoa.actys.MOACollectionActivity;
import com.quaralia.mobileoa.actys.MOAMainActivity;
import com.quaralia.mobileoa.actys.MOASettingActivity;
import com.quaralia.mobileoa.actys.MOAUserInfoShowActivity;
import com.quaralia.mobileoa.utils.MOABaseInfo;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MOALeftMenuFragment extends MOABaseFragment implements
        View.OnClickListener {
    RoundedImageView headImageView;
    ImageLoader imageLoader;
    TextView tvName;
    TextView tvInfo;
    LinearLayout setItem;
    LinearLayout collectionItem;

    /**
     * Loads the avatar URL from AvatarUrlBuilder into the round image view, passing
     * img_man_head_bg to the image options; it relies on imageLoader, which onActivityCreated
     * assigns.
     */
    public void displayPhoto() {
        imageLoader.displayImage(AvatarUrlBuilder.getAvatarUrl(),
                headImageView, ImageOptionsFactory.createOptions(
                        0,
                        R.drawable.img_man_head_bg, false, false));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getNbBar().hide();
        setLayout(R.layout.moa_leftmenu_fragment);
        headImageView = (RoundedImageView) findViewById(R.id.headImageView);
        headImageView.setOnClickListener(this);
        tvName = (TextView) findViewById(R.id.tvName);
        tvName.setText(MOABaseInfo.getUserDisplayName());
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        tvInfo.setText(getString( R.string.app_name)+"V" + VersionHelper.getVersionName());
        // Assigned here because onActivityCreated runs before onResume, which is where
        // displayPhoto is first called.
        imageLoader = ImageLoader.getInstance();
        setItem = (LinearLayout) findViewById(R.id.setItem);
        collectionItem = (LinearLayout) findViewById(R.id.collectionItem);
        collectionItem.setOnClickListener(this);
        setItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ((MOAMainActivity) getActivity()).hideLeftMenu();
        if (v == setItem) {
            startActivity(new Intent(getActivity(), MOASettingActivity.class));
        } else if (v == collectionItem) {
            startActivity(new Intent(getActivity(),
                    MOACollectionActivity.class));
        } else if (v == headImageView) {
            startActivity(new Intent(getActivity(), MOAUserInfoShowActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the background for the current skin index on each resume, so a skin chosen in
        // settings takes effect here on return.
        findViewById(R.id.leftContent).setBackgroundResource(
                ThemeUtil.getThemeBackground(AppResources.getSkinConfig().skinIndex));
        displayPhoto();
    }

}
