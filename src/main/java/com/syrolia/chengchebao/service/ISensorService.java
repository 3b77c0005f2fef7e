/*
 * Declares what a trip sensor service offers callers. It has start and stop calls for track
 * recording, mood recording and station alerts, plus startWaiting, startDriving, a general stop
 * and delayAlert. Setters cover cost, the alert flag and two listeners. Getters report elapsed
 * seconds, distance, speed, recorded points, cost, HP, mood and the Route, and boolean queries
 * report the alert, delay-alert and recording states. Both listener types are nested in
 * SensorService, so anything that implements or calls this interface also depends on that class.
 */
package com.syrolia.chengchebao.service;

import com.syrolia.chengchebao.model.Route;
import com.syrolia.chengchebao.model.Station;

import java.util.List;

/**
 * 传感器服务接口，定义传感器各个状态的参数（如：速度、距离、耗时等）
 *
 */
public interface ISensorService {


    /***
     * 延迟告警
     */
    public void delayAlert();

    /***
     * 设置费用
     */
    public void setCost(float cost);

    /**
     * 获取秒数
     * @return
     */
    public int getSeconds();

    /**
     * 获取距离
     * @return
     */
    public double getDistance();

    /**
     * 获取速度
     * @return
     */
    public double getSpeed();

    /***
     * 获取坐标点
     * @return
     */
    public List<Float> getTotalPoints();

    /**
     * 获取费用
     * @return
     */
    public float getCost();

    /***
     * 获取HP
     * @return
     */
    public float getHp();

    /***
     * 获取心情
     * @return
     */
    public float getMood();

    /***
     * 开始记录轨迹
     */
    public void startRecord();

    /***
     * 停止记录轨迹
     */
    public void stopRecord();

    /***
     * 开始记录心情
     */
    public void startRecordMood();

    /***
     * 停止记录心情
     */
    public void stopRecordMood();

    /***
     * 开始等待
     */
    public void startWaiting();

    /**
     * 设置告警
     * @param list  告警点列表
     * @param dest  告警提示信息
     */
    public void startAlert(List<Station> list,String dest);

    /***
     * 设置回调
     * @param cb
     */
    public void setAlertListener(SensorService.AlertListener cb);

    /***
     * 开始驾驶
     */
    public void startDriving();

    /***
     * 停止
     */
    public void stop();

    public void stopAlert();

    public boolean isAlert();

    public boolean isRecord();

    public boolean isRecordMood();

    public void setSensorListener(SensorService.SensorListener listener);

    public boolean isDelayAlert();

    public void setHasAlert(boolean b);

    public Route getRoute();
}
