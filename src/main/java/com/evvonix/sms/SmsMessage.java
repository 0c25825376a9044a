/*
 * Plain holder for one message's id, sender and content.
 */
package com.evvonix.sms;

public final class SmsMessage {
   public int id;
   public String sender;
   public String content;
}
