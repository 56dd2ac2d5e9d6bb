package com.garnolor.epp.internal.core.md.issues;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.epp.core.data.IIssue;
import com.garnolor.epp.core.data.IssueSeverity;
import com.garnolor.epp.core.data.Message;
import com.garnolor.epp.core.md.IMdProvider;
import com.garnolor.epp.core.md.importer.IIssueData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A helper class for reading metadata message definitions and associating them
 * with the newly created issues
 *
 */
public class MessagesProcessor {

  /**
   * Keys are separated by spaces. Messages are deduplicated by text and kept in first-seen order;
   * a later message with equal text replaces the stored object. Null keys set an empty array.
   */
  public static void setMessages(
          IIssueData data, String msgType, String messageKeys, IMdProvider mdProvider) {
    Map<String, Message> msgs = new LinkedHashMap<>();
    if (messageKeys != null) {
      for (String key : StringUtil.split(messageKeys, ' ')) {
        key = key.trim();
        if (key.length() == 0) {
          // ignore empty values
          continue;
        }
        Message mess = mdProvider.getMessageFor(key);
        if (mess != null) {
          msgs.put(mess.getMessage(), mess);
        } else if (!mdProvider.isMessageKnown(key)) {
          // unknown key: add a placeholder message
          String messageText = "Missing message definition: '" + key + "'";
          msgs.put(messageText, new Message(IssueSeverity.MEDIUM, messageText));
        }
      }
    }
    data.setMessages(msgType, msgs.values().toArray(new Message[msgs.size()]));
  }

  /**
   * The inverse of setMessages, for the export: the keys of the issue's messages of msgType,
   * separated by spaces and in their order. A message no key maps to is left out.
   */
  public static String getMessageKeys(IIssue issue, String msgType, IMdProvider mdProvider) {
    StringBuilder keys = new StringBuilder();
    Message[] msgs = issue.getMessages(msgType);
    for (Message mess : msgs == null ? new Message[0] : msgs) {
      String key = mdProvider.getMessageKey(mess);
      if (key != null) {
        keys.append(keys.length() == 0 ? "" : " ").append(key);
      }
    }
    return keys.toString();
  }

}
