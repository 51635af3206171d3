/*
 * Asks the IM server for one user's login status and returns it as the string found in the
 * loginstatus element.
 */
package com.quaralia.mobileim.task;

import com.quaralia.frame.core.http.HttpUtil;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.frame.core.xml.XmlUtil;
import com.quaralia.mobileim.storage.IMUserHelper;

public class LoginStatusTask extends MessageDispatcher {

	public String userId;

	public LoginStatusTask(int taskId, MessageDispatcher.MessageListener listener) {
		super(taskId, listener);
	}

	@Override
	public Object execute() {
		String requestURL = IMUserHelper.buildUrl("getuserloginstatus", userId);

		String response = HttpUtil.doGet(requestURL);

		// The default "0" is returned when the request fails, when errorcode is missing or
		// non-zero, or when the response has no loginstatus element.
		String status = "0";
		if (response != null && response.contains("errorcode")) {
			if ("0".equals(XmlUtil.getNodeValue(response, "errorcode"))) {
				if (response.contains("loginstatus")) {
					status = XmlUtil.getNodeValue(response, "loginstatus");
				}
			}
		}
		return status;
	}
}
