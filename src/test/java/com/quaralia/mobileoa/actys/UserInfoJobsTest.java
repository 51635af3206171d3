package com.quaralia.mobileoa.actys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaralia.frame.action.AppInitializer;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standin.Session;
import standin.StandInServer;
import standin.Store;

/** User info from the left menu's head photo: shown, a field and the password edited, head photo replaced. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoJobsTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Session.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        AppInitializer.init();
    }

    private MOAUserInfoShowActivity openInfo(String loginId, String password) throws Exception {
        Session.login(server, loginId, password);
        final MOAUserInfoShowActivity show = Robolectric.buildActivity(MOAUserInfoShowActivity.class).setup().get();
        final Store.User me = server.getStore().userByLogin(loginId);
        Session.waitFor(() -> me.Email.equals(show.tvEmail.getText().toString()));
        return show;
    }

    private MOAUserInfoSetActivity openEdit(MOAUserInfoShowActivity show, Intent[] asked) {
        asked[0] = shadowOf(show).getNextStartedActivity();
        return Robolectric.buildActivity(MOAUserInfoSetActivity.class, asked[0]).setup().get();
    }

    @Test
    public void mobileEditedIsStoredAndShownOnReturn() throws Exception {
        final MOAUserInfoShowActivity show = openInfo("zhangsan", "111111");
        Store.User me = server.getStore().userByLogin("zhangsan");
        assertEquals(me.Mobile, show.tvMobile.getText().toString());
        assertEquals(me.TelephoneOffice, show.tvOffice.getText().toString());

        show.linMobile.performClick();
        Intent[] asked = new Intent[1];
        final MOAUserInfoSetActivity edit = openEdit(show, asked);
        assertEquals(me.Mobile, edit.etSetValue.getText().toString());
        edit.etSetValue.setText("");
        edit.getNbBar().nbRightText.performClick();
        assertEquals("手机号码不能为空!", ShadowToast.getTextOfLatestToast());
        edit.etSetValue.setText("13900000009");
        edit.getNbBar().nbRightText.performClick();
        Session.waitFor(edit::isFinishing);
        assertEquals("13900000009", me.Mobile);

        shadowOf(show).receiveResult(asked[0], shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Session.waitFor(() -> "13900000009".equals(show.tvMobile.getText().toString()));
    }

    @Test
    public void passwordChangeChecksItsFieldsThenSavesTheNewOne() throws Exception {
        MOAUserInfoShowActivity show = openInfo("lisi", "222222");
        show.linPassword.performClick();
        final MOAUserInfoSetActivity edit = openEdit(show, new Intent[1]);
        String[][] cases = { { "", "a1", "a1", "旧密码不能为空!" }, { "222222", "", "a1", "新密码不能为空!" },
                { "222222", "a1", "", "确认新密码不能为空!" }, { "222222", "a1", "a2", "两次密码不同!请重新输入!" },
                { "222222", "222222", "222222", "新密码不能与旧密码相同" } };
        for (String[] c : cases) {
            edit.oldpwd.setText(c[0]);
            edit.newpwd1.setText(c[1]);
            edit.newpwd2.setText(c[2]);
            edit.getNbBar().nbRightText.performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("222222", server.getStore().userByLogin("lisi").Password);
        edit.newpwd1.setText("lisi-333");
        edit.newpwd2.setText("lisi-333");
        edit.getNbBar().nbRightText.performClick();
        Session.waitFor(edit::isFinishing);
        assertEquals("lisi-333", server.getStore().userByLogin("lisi").Password);
        server.getStore().userByLogin("lisi").Password = "222222";
    }

    @Test
    public void headPhotoFromTheCameraIsCroppedUploadedAndShown() throws Exception {
        final MOAUserInfoShowActivity show = openInfo("zhangsan", "111111");
        show.linheadimg.performClick();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(0).performClick();
        Intent camera = shadowOf(show).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap taken = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(photo);
        taken.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(show).receiveResult(camera, Activity.RESULT_OK, null);

        Intent crop = shadowOf(show).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(photo.getPath(), crop.getData().getPath());
        Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        shadowOf(show).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        Session.waitFor(() -> "头像修改成功!".equals(ShadowToast.getTextOfLatestToast()));

        Store.User me = server.getStore().userByLogin("zhangsan");
        assertFalse(me.photoGuid.isEmpty());
        assertTrue(server.getStore().file(me.photoGuid).data.length > 0);
        // the head view is loading the new photo (UIL's key is the url plus the view size)
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(show.headimg).startsWith(AvatarUrlBuilder.getAvatarUrl() + "_"));
    }
}
