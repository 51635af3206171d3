/*
 * Checks how JsonResultHandler routes a reply: a null reply, a ReturnInfo code of "0", a
 * BusinessInfo code of "0", or both codes "1" each reach a different callback. When the failure
 * callbacks are null, it checks which message is toasted instead.
 */
package com.quaralia.frame.action;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaralia.frame.core.app.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonResultHandlerTest {
    private BaseActivity activity;
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        // The activity is created but never set up; it serves as the handler's host for toasts.
        activity = Robolectric.buildActivity(BaseActivity.class).get();
    }

    private static JsonObject reply(String returnCode, String businessCode) {
        // The two descriptions differ, so the asserted text shows which part of the reply was
        // used.
        return new JsonParser().parse("{\"ReturnInfo\":{\"Code\":\"" + returnCode + "\",\"Description\":\"接口异常\"},"
                + "\"BusinessInfo\":{\"Code\":\"" + businessCode + "\",\"Description\":\"密码错误\"}}").getAsJsonObject();
    }

    private void handle(JsonObject json, boolean withCallbacks) {
        new JsonResultHandler(activity, json, new JsonResultHandler.DealCallback() {
            public void deal() { calls.add("deal"); }
        }, withCallbacks ? new JsonResultHandler.ErrorCallback() {
            public void deal(String message) { calls.add("error:" + message); }
        } : null, withCallbacks ? new JsonResultHandler.CancelCallback() {
            public void deal() { calls.add("network"); }
        } : null, withCallbacks ? new JsonResultHandler.FinishCallback() {
            public void deal() { calls.add("server"); }
        } : null).handle();
    }

    @Test
    public void eachReplyReachesOnlyItsCallback() {
        handle(null, true);
        handle(reply("0", "1"), true);
        handle(reply("1", "0"), true);
        handle(reply("1", "1"), true);
        // The order shows the mapping: a null reply goes to cancel, ReturnInfo "0" to finish,
        // BusinessInfo "0" to error with its description, and both "1" to deal.
        assertEquals("[network, server, error:密码错误, deal]", calls.toString());
    }

    @Test
    public void withoutCallbacksFailuresAreToasted() {
        handle(null, false);
        assertEquals("网络请求超时", ShadowToast.getTextOfLatestToast());
        handle(reply("0", "1"), false);
        assertEquals("接口异常", ShadowToast.getTextOfLatestToast());
        handle(reply("1", "0"), false);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // deal is never reached because every reply here fails, and the null callbacks add no
        // call.
        assertEquals("[]", calls.toString());
    }
}
