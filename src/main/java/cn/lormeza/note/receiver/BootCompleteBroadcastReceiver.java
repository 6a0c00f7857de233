/*
 * On receiving a broadcast, starts three services through their static start methods, in a fixed
 * order: messages, clipboard watching, then note creation.
 */
package cn.lormeza.note.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.lormeza.note.service.ClipboardWatchService;
import cn.lormeza.note.service.CreateNoteService;
import cn.lormeza.note.service.MessageService;

//这个broadcastreceiver是用来开机自启消息服务的
public class BootCompleteBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action is never checked, so every broadcast delivered here starts all three
        // services.
        MessageService.start(context);//启动消息服务
        ClipboardWatchService.start(context);//启动剪切板监听
        CreateNoteService.start(context);//启动笔记生成器
    }

}
