// Stand-in for com.hyphenate.chat.EMClient (Hyphenate/Easemob IM SDK, a cloud IM service, not on
// any public registry): the SDK's single entry point, giving the in-memory group manager.
package com.hyphenate.chat;

public class EMClient {

    private static final EMClient instance = new EMClient();
    private final EMGroupManager groupManager = new EMGroupManager();
    private android.content.Context context;

    private EMClient() {
    }

    public static EMClient getInstance() {
        return instance;
    }

    /** Keeps the application context the SDK would run in; there is no service to connect to. */
    public void init(android.content.Context context, EMOptions options) {
        this.context = context;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }
}
