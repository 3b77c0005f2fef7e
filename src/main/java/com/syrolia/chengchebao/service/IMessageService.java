package com.syrolia.chengchebao.service;

import com.syrolia.chengchebao.model.Message;

/***
 * 消息服务接口，定义消息的回调控制功能
 *
 */
public interface IMessageService {


    /***
     * 设置回调
     * @param cb    回调类
     */
    public void setCallBack(MessageService.NewMessageCallback cb);

    /***
     * 移除回调接口
     */
    public void removeCallBack();

    /**
     * 调用默认回调
     * @param msg
     */
    public void callDefaultCallback(Message msg);
}
