package org.telegram.android;

import org.telegram.messenger.FileLog;

/**
 * Stand-in for the messenger's chat sending: each text is logged with the dialog it goes to.
 */
public class SendMessagesHelper {

    private static final SendMessagesHelper INSTANCE = new SendMessagesHelper();

    public static SendMessagesHelper getInstance() {
        return INSTANCE;
    }

    public void prepareSendingText(String text, long dialogId) {
        FileLog.d("tmessages", "send message to dialog " + dialogId + ": " + text);
    }
}
