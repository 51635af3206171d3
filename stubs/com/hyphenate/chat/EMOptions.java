// Stand-in for com.hyphenate.chat.EMOptions (Hyphenate/Easemob IM SDK, a cloud IM service, not on
// any public registry): the SDK's start options; the app passes the defaults.
package com.hyphenate.chat;

public class EMOptions {
}
