/*
 * When run, broadcasts a status-change notice for the message it holds; markFailedMsg schedules
 * one on a Timer 500 ms after marking a message failed.
 */
package com.ixmevex.kiker.model.chat;

import com.dalromex.api.Message;
import com.dalromex.api.MessagingApi;

import java.util.TimerTask;

/**
 * 消息处理状态更新
 */
class MessageStatusTask extends TimerTask {
    final XmppConnection owner;
    final Message localMsg;

    MessageStatusTask(XmppConnection owner, Message localMsg) {
        this.owner = owner;
        this.localMsg = localMsg;
    }

    @Override
    public void run() {
        MessagingApi.sendMessageStatusChangeBroadcast(localMsg);
    }
}
