/*
 * Holds a public Vector of messages and a public int count.
 */
package com.evvonix.sms;

import java.util.Vector;

public final class SmsInbox {
   public Vector messages = new Vector();
   public int count;
}
