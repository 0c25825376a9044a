// Stand-in for the SMS billing SDK (com.evvonix.sms.SmsSender). No message is sent:
// every send answers unpaid (false) unless a test's own call sets paid.
package com.evvonix.sms;

import javax.microedition.midlet.MIDlet;

public final class SmsSender {
	/** Only a test's own call may set this. */
	public static boolean paid = false;

	public SmsSender(MIDlet midlet, String icon) {
	}

	public boolean send(int code, int index, boolean confirm) {
		return paid;
	}

	/** 每条一元; 110 (无限次保存) 为 4 元 */
	public int getSendCount(int code) {
		return code == 110 ? 4 : 1;
	}
}
