/*
 * Turns GPS fixes, accelerometer readings and orientation readings into driving events
 * (over-speed, acceleration, deceleration, turn, lane change, phone pick-up, sensor jitter) and
 * per-sample statistics, all reported to one SensorEventHandler. Thresholds and time windows are
 * static fields that initSetting can override from a key=value file and createSettingFile can
 * write back. start clears counters, cooldown timestamps and three bounded histories, then hooks a
 * location listener into LocationHelper and registers two sensor listeners; stop detaches them.
 * Each listener compares the new sample with older ones from newest to oldest inside a time
 * window, then appends it. Events are held back by "not before" timestamps pushed forward after
 * each one, and GPS event severities come from calculateLevel, which also records when each kind
 * last fired.
 */
package com.syrolia.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.syrolia.ui.helper.LocationHelper;
import com.sydedex.mapapi.GeoPoint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Detection state is per instance, but every tuning parameter is static, so initSetting on any
 * instance changes the thresholds used by all of them.
 */
public class SensorEventSource {
    /**
     * Passed as the first argument of onShowStat to say which source a statistics bundle came
     * from.
     */
    public static final int CATEGORY_GPS = 0;
    public static final int CATEGORY_ACCELEROMETER = 1;
    public static final int CATEGORY_ORIENTATION = 2;

    /**
     * Passed as the first argument of onEvent, and used by calculateLevel to pick a severity
     * formula.
     */
    public static final int EVENT_ACCELERATE = 0;
    public static final int EVENT_DECELERATE = 1;
    public static final int EVENT_TURN = 2;
    public static final int EVENT_LANE_CHANGE = 3;
    public static final int EVENT_OVER_SPEED = 4;
    public static final int EVENT_PICK_UP_PHONE = 5;
    public static final int EVENT_PHONE_OPERATION = 6;
    public static final int EVENT_SENSOR_CHANGE = 7;

    /**
     * Created eagerly when the class loads and returned by getInstance.
     */
    private static SensorEventSource _global_instance = new SensorEventSource();


    //全局参数
    private static float kFilteringFactor = 0.6f;

    /**
     * A history fix older than this, measured from the new fix, ends the backward walk, because
     * the list is in time order.
     */
    private static long gpsAnalysisTimeWindow = 10000; //10s
    private static long gpsAccelTimeWindow = 5000;  //计算加速度时，10秒钟最大速度和最小速度之间的时间间隔
    private static long gpsDegreeTimeWindow = 8000; //角度变化， 在gpsDegreeTimeWindow毫秒内，角度变化超过gpsAccelTurnThreshold时，则为转弯
    private static long gpsLaneChangeStage1TimeWindow = 2000; //变道第一阶段，最小变化角度gpsLaneChangeDegreeDiffMin度时间窗口(单位毫秒)
    private static long gpsLaneChangeStage3TimeWindow = 2000; //变道第三阶段，最小变化角度gpsLaneChangeDegreeDiffMin度时间窗口(单位毫秒)
    /**
     * Each timeout is added to the event's own timestamp to set the matching "not before" field.
     * For acceleration, turn and lane change, that field filters the older history samples, not
     * the new fix, so these events stay quiet until history samples stamped after the cooldown's
     * end exist.
     */
    private static long gpsSpeedUpTimeout = 10000; //超速事件后gpsSpeedUpTimeout毫秒之内，不再触发超速事件
    private static long gpsAccelUpTimeout = 2000; //加速后gpsAccelUpTimeout毫秒之内，不再触发加减速事件
    private static long gpsAccelDownTimeout = 2000; //减速后gpsAccelDownTimeout毫秒之内，不再触发加减速事件
    private static long gpsTurnTimeout = 2000; //转弯事件后gpsTurnTimeout毫秒之内，不再触发转弯事件
    private static long gpsLaneChangeTimeout = 2000; //变道事件后gpsLaneChangeTimeout毫秒之内，不再触发变道事件

    /**
     * Compared with a speed change per second built from Location.getSpeed, which is in metres per
     * second, so this is in m/s².
     */
    private static float gpsAccelUpDownThreshold = 0.5f; //加速度绝对值大于gpsAccelUpDownThreshold时，为加速或减速
    private static float gpsAccelTurnThreshold = 35; //角度变化大于gpsAccelTurnThreshold时，为转弯
    private static float gpsLaneChangeDegreeDiffMin = 10; //变道角度阈值最小值
    private static float gpsLaneChangeDegreeDiffMax = 40; //变道角度阈值最大值
    /**
     * Compared with Location.getSpeed in m/s: 20 m/s is 72 km/h.
     */
    private static float gpsSpeedUpMaxSpeed = 20; //超速最大速度


    private static long accelPickUpPhoneTimeout = 1000; //拿手机后accelPickUpPhoneTimeout毫秒之内，不再触发拿手机事件
    private static long accelAccelUpDownTimeout = 2000; //波动后accelAccelUpDownTimeout毫秒之内，不再触发加速度传感器事件

    /**
     * Both accelerometer thresholds are compared with the length of the reading minus the filtered
     * gravity estimate, not with the raw reading.
     */
    private static float accelPickUpPhoneThreshold = 1.5f; //拿手机加速度阈值
    private static float accelAccelThreshold = 0.2f; //加速度阈值

    /**
     * Orientation settings mirror the GPS ones but act on the azimuth reading, with shorter
     * windows, so a whole orientation lane change must fit in two seconds of history.
     */
    private static long orientationAnalysisTimeWindow = 2000; //2s
    private static long orientationDegreeTimeWindow = 1000; //角度变化， 在orientationDegreeTimeWindow毫秒内，角度变化超过orientationAccelTurnThreshold时，则为转弯
    private static long orientationLaneChangeStage1TimeWindow = 1000; //变道第一阶段，最小变化角度orientationLaneChangeDegreeDiffMin度时间窗口(单位毫秒)
    private static long orientationLaneChangeStage3TimeWindow = 1000; //变道第三阶段，最小变化角度orientationLaneChangeDegreeDiffMin度时间窗口(单位毫秒)
    private static long orientationTurnTimeout = 1000; //转弯事件后orientationTurnTimeout毫秒之内，不再触发转弯事件
    private static long orientationLaneChangeTimeout = 1000; //变道事件后orientationLaneChangeTimeout毫秒之内，不再触发变道事件

    /**
     * The orientation lane-change search uses the same stage rules as GPS, with these two angles
     * as its near and far limits.
     */
    private static float orientationAccelTurnThreshold = 35; //角度变化大于orientationAccelTurnThreshold时，为转弯
    private static float orientationLaneChangeDegreeDiffMin = 20;//角度变化大于orientationLaneChangeDegreeDiffMin时，需要作变道判断
    private static float orientationLaneChangeDegreeDiffMax = 40;//角度变化大于orientationLaneChangeDegreeDiffMax时，不需要作变道判断，即直接为非变道事件

    private static int gpsIgnoreDataNum = 0;
    /**
     * Accelerometer events are skipped until the history holds more than this many samples. The
     * gravity filter starts from 0.6 times the first reading, and under a steady reading the
     * leftover shrinks by 0.4 per sample, so early magnitudes are large and would set off false
     * pick-up events.
     */
    private static int accelIgnoreDataNum = 10;
    private static int orientationIgnoreDataNum = 0;

    /**
     * Window, in milliseconds, for the largest heading change reported as degreeChange1 in both
     * GPS and orientation statistics; it ignores every cooldown.
     */
    private static int degreeChange1TimeWindow = 2000;

    /**
     * Path stored by initSetting and reused by createSettingFile, so initSetting must run first:
     * new File with a null path throws NullPointerException.
     */
    private String settingFile;

    /**
     * 解析配置文件中的一行
     */
    private void parseLine(String line) {
        // Tries the keys in a fixed order and applies only the first one found in the line. Lines
        // with no known key, blank lines included, change nothing, and a later line for the same
        // key overwrites an earlier one. A value that does not parse throws NumberFormatException,
        // which initSetting does not catch.
        String value;
        if((value = getValue(line, "kFilteringFactor")) != null){
            kFilteringFactor = Float.valueOf(value);
        }
        else if((value = getValue(line, "gpsAnalysisTimeWindow")) != null){
            gpsAnalysisTimeWindow = Long.valueOf(value);
        }
        else if((value = getValue(line, "gpsAccelTimeWindow")) != null){
            gpsAccelTimeWindow = Long.valueOf(value);
        }
        else if((value = getValue(line, "gpsDegreeTimeWindow")) != null){
            gpsDegreeTimeWindow = Long.valueOf(value);
        }
        else if((value = getValue(line, "gpsLaneChangeStage1TimeWindow")) != null){
            gpsLaneChangeStage1TimeWindow = Long.valueOf(value);
        }
        else if((value = getValue(line, "gpsLaneChangeStage3TimeWindow")) != null){
            gpsLaneChangeStage3TimeWindow = Long.valueOf(value);
        }
        else if((value = getValue(line, "gpsAccelTurnThreshold")) != null){
            gpsAccelTurnThreshold = Float.valueOf(value);
        }
        else if((value = getValue(line, "gpsAccelUpDownThreshold")) != null){
            gpsAccelUpDownThreshold = Float.valueOf(value);
        }
        else if((value = getValue(line, "gpsLaneChangeDegreeDiffMin")) != null){
            gpsLaneChangeDegreeDiffMin = Float.valueOf(value);
        }
        else if((value = getValue(line, "gpsLaneChangeDegreeDiffMax")) != null){
            gpsLaneChangeDegreeDiffMax = Float.valueOf(value);
        }
        else if((value = getValue(line, "gpsSpeedUpTimeout")) != null){
            gpsSpeedUpTimeout = Long.valueOf(value);
        }
        else if((value = getValue(line, "gpsAccelUpTimeout")) != null){
            gpsAccelUpTimeout = Long.valueOf(value);
        }
        else if((value = getValue(line, "gpsAccelDownTimeout")) != null){
            gpsAccelDownTimeout = Long.valueOf(value);
        }
        else if((value = getValue(line, "gpsTurnTimeout")) != null){
            gpsTurnTimeout = Long.valueOf(value);
        }
        else if((value = getValue(line, "gpsLaneChangeTimeout")) != null){
            gpsLaneChangeTimeout = Long.valueOf(value);
        }
        else if((value = getValue(line, "gpsSpeedUpMaxSpeed")) != null){
            gpsSpeedUpMaxSpeed = Float.valueOf(value);
        }
        else if((value = getValue(line, "accelPickUpPhoneTimeout")) != null){
            accelPickUpPhoneTimeout = Long.valueOf(value);
        }
        else if((value = getValue(line, "accelAccelUpDownTimeout")) != null){
            accelAccelUpDownTimeout = Long.valueOf(value);
        }
        else if((value = getValue(line, "accelPickUpPhoneThreshold")) != null){
            accelPickUpPhoneThreshold = Float.valueOf(value);
        }
        else if((value = getValue(line, "accelAccelThreshold")) != null){
            accelAccelThreshold = Float.valueOf(value);
        }
        else if((value = getValue(line, "orientationAnalysisTimeWindow")) != null){
            orientationAnalysisTimeWindow = Long.valueOf(value);
        }
        else if((value = getValue(line, "orientationDegreeTimeWindow")) != null){
            orientationDegreeTimeWindow = Long.valueOf(value);
        }
        else if((value = getValue(line, "orientationLaneChangeStage1TimeWindow")) != null){
            orientationLaneChangeStage1TimeWindow = Long.valueOf(value);
        }
        else if((value = getValue(line, "orientationLaneChangeStage3TimeWindow")) != null){
            orientationLaneChangeStage3TimeWindow = Long.valueOf(value);
        }
        else if((value = getValue(line, "orientationTurnTimeout")) != null){
            orientationTurnTimeout = Long.valueOf(value);
        }
        else if((value = getValue(line, "orientationLaneChangeTimeout")) != null){
            orientationLaneChangeTimeout = Long.valueOf(value);
        }
        else if((value = getValue(line, "orientationAccelTurnThreshold")) != null){
            orientationAccelTurnThreshold = Float.valueOf(value);
        }
        else if((value = getValue(line, "orientationLaneChangeDegreeDiffMin")) != null){
            orientationLaneChangeDegreeDiffMin = Float.valueOf(value);
        }
        else if((value = getValue(line, "orientationLaneChangeDegreeDiffMax")) != null){
            orientationLaneChangeDegreeDiffMax = Float.valueOf(value);
        }
        else if((value = getValue(line, "gpsIgnoreDataNum")) != null){
            gpsIgnoreDataNum = Integer.valueOf(value);
        }
        else if((value = getValue(line, "accelIgnoreDataNum")) != null){
            accelIgnoreDataNum = Integer.valueOf(value);
        }
        else if((value = getValue(line, "orientationIgnoreDataNum")) != null){
            orientationIgnoreDataNum = Integer.valueOf(value);
        }
        else if((value = getValue(line, "degreeChange1TimeWindow")) != null){
            degreeChange1TimeWindow = Integer.valueOf(value);
        }
    }

    /**
     * Finds "key=" anywhere in the line and returns the trimmed rest of the line, or null. Text
     * before the key is ignored: "  x gpsTurnTimeout= 3000 " yields "3000". Each hit is logged
     * under the tag "sensor".
     */
    private String getValue(String line, String key){
        String value;
        int pos = line.indexOf(key + "=");
        if(pos == -1){
            value = null;
        }
        else{
            pos += (key.length() + 1);
            value = line.substring(pos);
            value = value.trim();
            Log.i("sensor", "key=" + key + ", value=" + value);
        }
        return value;
    }

    /**
     * 根据全局参数，生成配置文件
     */
    public void createSettingFile(){

        // Writes every parameter as one key=value line in the form parseLine reads back, replacing
        // any existing file content. If the file cannot be opened, it prints the error and writes
        // nothing.
        File fSettingFile = new File(settingFile);

        BufferedWriter setting;
        try {
            setting = new BufferedWriter(new FileWriter(fSettingFile));
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        try {
            setting.write("kFilteringFactor=" + String.valueOf(kFilteringFactor) + "\n");
            setting.write("gpsAnalysisTimeWindow=" + String.valueOf(gpsAnalysisTimeWindow) + "\n");
            setting.write("gpsAccelTimeWindow=" + String.valueOf(gpsAccelTimeWindow) + "\n");
            setting.write("gpsDegreeTimeWindow=" + String.valueOf(gpsDegreeTimeWindow) + "\n");
            setting.write("gpsLaneChangeStage1TimeWindow=" + String.valueOf(gpsLaneChangeStage1TimeWindow)+ "\n");
            setting.write("gpsLaneChangeStage3TimeWindow=" + String.valueOf(gpsLaneChangeStage3TimeWindow)+ "\n");
            setting.write("gpsSpeedUpTimeout=" + String.valueOf(gpsSpeedUpTimeout) + "\n");
            setting.write("gpsAccelUpTimeout=" + String.valueOf(gpsAccelUpTimeout) + "\n");
            setting.write("gpsAccelDownTimeout=" + String.valueOf(gpsAccelDownTimeout) + "\n");
            setting.write("gpsTurnTimeout=" + String.valueOf(gpsTurnTimeout) + "\n");
            setting.write("gpsLaneChangeTimeout=" + String.valueOf(gpsLaneChangeTimeout) + "\n");

            setting.write("gpsAccelTurnThreshold=" + String.valueOf(gpsAccelTurnThreshold)+ "\n");
            setting.write("gpsAccelUpDownThreshold=" + String.valueOf(gpsAccelUpDownThreshold)+ "\n");
            setting.write("gpsLaneChangeDegreeDiffMin=" + String.valueOf(gpsLaneChangeDegreeDiffMin)+ "\n");
            setting.write("gpsLaneChangeDegreeDiffMax=" + String.valueOf(gpsLaneChangeDegreeDiffMax)+ "\n");
            setting.write("gpsSpeedUpMaxSpeed=" + String.valueOf(gpsSpeedUpMaxSpeed)+ "\n");

            setting.write("accelPickUpPhoneTimeout=" + String.valueOf(accelPickUpPhoneTimeout)+ "\n");
            setting.write("accelAccelUpDownTimeout=" + String.valueOf(accelAccelUpDownTimeout)+ "\n");
            setting.write("accelPickUpPhoneThreshold=" + String.valueOf(accelPickUpPhoneThreshold)+ "\n");
            setting.write("accelAccelThreshold=" + String.valueOf(accelAccelThreshold)+ "\n");

            setting.write("orientationAnalysisTimeWindow=" + String.valueOf(orientationAnalysisTimeWindow)+ "\n");
            setting.write("orientationDegreeTimeWindow=" + String.valueOf(orientationDegreeTimeWindow)+ "\n");
            setting.write("orientationLaneChangeStage1TimeWindow=" + String.valueOf(orientationLaneChangeStage1TimeWindow)+ "\n");
            setting.write("orientationLaneChangeStage3TimeWindow=" + String.valueOf(orientationLaneChangeStage3TimeWindow)+ "\n");
            setting.write("orientationTurnTimeout=" + String.valueOf(orientationTurnTimeout)+ "\n");
            setting.write("orientationLaneChangeTimeout=" + String.valueOf(orientationLaneChangeTimeout)+ "\n");

            setting.write("orientationAccelTurnThreshold=" + String.valueOf(orientationAccelTurnThreshold)+ "\n");
            setting.write("orientationLaneChangeDegreeDiffMin=" +String.valueOf(orientationLaneChangeDegreeDiffMin)+ "\n");
            setting.write("orientationLaneChangeDegreeDiffMax=" +String.valueOf(orientationLaneChangeDegreeDiffMax)+ "\n");

            setting.write("gpsIgnoreDataNum=" +String.valueOf(gpsIgnoreDataNum)+ "\n");
            setting.write("accelIgnoreDataNum=" +String.valueOf(accelIgnoreDataNum)+ "\n");
            setting.write("orientationIgnoreDataNum=" +String.valueOf(orientationIgnoreDataNum)+ "\n");
            setting.write("degreeChange1TimeWindow=" + String.valueOf(degreeChange1TimeWindow)+ "\n");

            // Closing flushes the buffered writer; until then the lines may not have reached the
            // file.
            setting.close();
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * 加载配置文件
     * @param settingFile 配置文件的路径
     */
    public void initSetting(String settingFile){
        // The path is stored before the existence check, so createSettingFile can create the file
        // later even when it is missing now. A missing file leaves all defaults in place.
        this.settingFile = settingFile;
        BufferedReader settingReader = null;
        try {
            File fSettingFile = new File(settingFile);
            if(fSettingFile.exists() == false){
                return;
            }

            settingReader = new BufferedReader(new FileReader(fSettingFile));

            String line;
            // Each line goes through parseLine in file order, so the last occurrence of a key
            // wins.
            while ((line = settingReader.readLine()) != null) {
                parseLine(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    public String getSettingFile(){return settingFile;}

    /**
     * The single receiver of events and statistics. With null, counters and cooldowns still
     * advance but nothing is reported, and calculateLevel is never called, so the lastGps* times
     * do not change.
     */
    private SensorEventHandler eventHandler = null;

    /**
     * Running total of accepted steps between fixes, in LocationHelper.distance's unit; lastPoint
     * is the previous fix in integer millionths of a degree.
     */
    private double distance = 0;
    private GeoPoint lastPoint;

    /**
     * Flat list of coordinates, latitude then longitude for each fix, so fix i sits at indices 2i
     * and 2i+1. It is created by initStatistics, so it is null until start runs.
     */
    private List<Double> path;
    /**
     * The timestamp is wall-clock milliseconds taken when the object is built, not the sensor's
     * own event time; every window and cooldown compares these values.
     */
    private class SensorData{
        public long timestamp;
        protected void init(){
            timestamp = System.currentTimeMillis();
        }
    }

    /**
     * degree holds the fix's bearing and speed its speed in m/s, both read from the Location.
     */
    private class LocationData extends SensorData{
        public double longitude;
        public double latitude;
        public double altitude;
        public float degree;
        public float speed;

        LocationData(double longitude, double latitude, double altitude,  float degree, float speed){
            super.init();
            this.longitude = longitude;
            this.latitude = latitude;
            this.altitude = altitude;
            this.degree = degree;
            this.speed = speed;
        }
    }

    /**
     * gravity fields hold the low-pass estimate of gravity, and magnitude holds the length of what
     * is left after removing it.
     */
    private class AccelData extends SensorData{
        public float gravityX = 0;
        public float gravityY = 0;
        public float gravityZ = 0;

        public float x;
        public float y;
        public float z;
        public float magnitude;

        AccelData(float x, float y, float z){
             super.init();
             this.x = x;
             this.y = y;
             this.z = z;
        }

        /**
         * The first sample seeds gravity with the scaled reading, not the full reading: z = 9.8
         * with factor 0.6 gives gravityZ = 5.88.
         */
        public void calcGravity(){
            this.gravityX = x * kFilteringFactor;
            this.gravityY = y * kFilteringFactor;
            this.gravityZ = z * kFilteringFactor;
        }

        /**
         * Exponential smoothing with the previous sample's estimate: with z steady at 9.8 and a
         * previous gravityZ of 5.88, the new value is 0.6 * 9.8 + 0.4 * 5.88 = 8.232.
         */
        public void calcGravity(AccelData prevData){
            this.gravityX = x * kFilteringFactor + prevData.gravityX * (1 - kFilteringFactor);
            this.gravityY = y * kFilteringFactor + prevData.gravityY * (1 - kFilteringFactor);
            this.gravityZ = z * kFilteringFactor + prevData.gravityZ * (1 - kFilteringFactor);
        }

        /**
         * Euclidean length of reading minus gravity. Continuing the example, 9.8 - 8.232 = 1.568,
         * which is above the default pick-up threshold of 1.5; a steady reading drives it toward
         * zero.
         */
        public float calcMagnitude(){
            float gx = this.x - this.gravityX;
            float gy = this.y - this.gravityY;
            float gz = this.z - this.gravityZ;
            this.magnitude = (float)Math.sqrt(gx*gx + gy*gy + gz*gz);
            this.magnitude = Math.abs(magnitude);
            return magnitude;
        }
    }

    /**
     * x holds the azimuth from the orientation sensor in degrees; only x is analysed, and y and z
     * are passed through to the statistics.
     */
    private class OrientationData extends SensorData{
        public float x;
        public float y;
        public float z;
        OrientationData(float x, float y, float z){
            super.init();
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Returns the smaller angle between two headings in degrees, 0 to 180 for inputs in 0 to 360:
     * 350 and 10 differ by 340, which becomes 20.
     */
    private float getDegreeDiff(float firstDegree, float lastDegree){
        float degreeDiff = firstDegree - lastDegree;
        if(degreeDiff < 0){
            degreeDiff = -degreeDiff;
        }

        //最大角度差为180
        if(degreeDiff > 180){
            // Going the other way round the circle is shorter once the raw gap exceeds half a
            // turn.
            degreeDiff = 360 - degreeDiff;
        }
        return degreeDiff;
    }

    //-------------------------------以下变量都不需要设置------------------------------------------------//
    //事件计数
    int gpsSpeedUp = 0;
    /**
     * Counts of each event kind since start; they also number the text in each event's "comment".
     */
    int gpsAccelUp = 0;
    int gpsAccelDown = 0;
    int gpsTurn = 0;
    int gpsLaneChange = 0;

    int accelAccelUpDown = 0;
    int accelPickUpPhone = 0;

    int orientationTurn = 0;
    int orientationLaneChange = 0;

    //在这些时间戳之前的数据不再触发对应事件
    long gpsSpeedUpTimestamp = 0;
    /**
     * Each is set to the event time plus its timeout when that event fires, and reset to 0 by
     * start.
     */
    long gpsAccelUpDownTimestamp = 0;
    long gpsTurnTimestamp = 0;
    long gpsLaneChangeTimestamp = 0;

    long accelAccelUpDownTimestamp = 0;
    long accelPickUpPhoneTimestamp = 0;

    long orientationTurnTimestamp = 0;
    long orientationLaneChangeTimestamp = 0;

    /**
     * Three bounded histories, oldest first; each new sample is analysed against the list and only
     * then appended.
     */
    private SensorDataList<LocationData> locationDataList = new SensorDataList<LocationData>();
    private SensorDataList<AccelData> accelDataList = new SensorDataList<AccelData>();
    private SensorDataList<OrientationData> orientationDataList = new SensorDataList<OrientationData>();

    /**
     * Builds the GPS listener and hands it to LocationHelper; all GPS event detection and distance
     * building happen inside its onLocationChanged.
     */
    private void setLocationHandler() {
         //定义位置变化过程中需要做的工作
            LocationHelper.LocationChangeListener locationHandler = new LocationHelper.LocationChangeListener() {

                @Override
                public void onLocationChanged(Location location) {
                    // Reads LocationHelper's most recent location instead of the argument, and
                    // skips the update when that is null or its provider is "empty", so no
                    // distance, path point or history entry is added.
                    Location lc = LocationHelper.getInstance().getMostRecentLocation();
                    if(lc == null ||"empty".equals(lc.getProvider())) return;
                    // These locals are rebuilt for every fix. laneChangeStage is a small state
                    // machine: 1 checks that the recent heading is steady, 2 looks further back
                    // for a deviation, 3 has found one, 0 confirms a lane change and -1 rejects
                    // it.
                    float accel = 0;
                    float accelUp = 0;
                    float accelDown = 0;
                    float turn = 0;
                    int laneChangeStage = 1;
                    long laneChangeStage3InitTimestamp = 0;

                    float degreeChange0 = 0;
                    float degreeChange1 = 0;

                    // Degrees become integer millionths: a latitude of 31.2304 becomes 31230400.
                    GeoPoint currentPoint = new GeoPoint((int) (lc.getLatitude() * 1E6),
                            (int) (lc.getLongitude() * 1E6));
                    // A point is appended for every accepted fix, including ones whose step the
                    // distance rule skips.
                    path.add(lc.getLatitude());
                    path.add(lc.getLongitude());
                    // A step larger than 60, in LocationHelper.distance's unit, adds nothing.
                    // lastPoint still moves on, so the next step is measured from the jumped-to
                    // point. The first fix after a start that had none adds nothing either.
                    distance += lastPoint == null || LocationHelper.distance(lastPoint, currentPoint) > 60 ?
                            0 : LocationHelper.distance(lastPoint, currentPoint);
                    lastPoint = currentPoint;

                    LocationData locationData = new LocationData(lc.getLongitude(), lc.getLatitude(), lc.getAltitude(),
                            lc.getBearing(), lc.getSpeed());

                    // degreeChange0 is the change from the previous fix only and is used just for
                    // the statistics.
                    if(locationDataList.size() > 0){
                        degreeChange0 = getDegreeDiff(locationData.degree, locationDataList.getLast().degree);
                    }

                    // Walks from the newest stored fix back to the oldest; the new fix is not
                    // stored yet, so every ld is older than it.
                    ListIterator<LocationData> iterator = locationDataList.listIteratorFromLast();
                    while (iterator.hasPrevious()) {
                        LocationData ld = iterator.previous();
                        long timestampDiff = locationData.timestamp - ld.timestamp;
                        if(timestampDiff > gpsAnalysisTimeWindow) break;
                        //加速度，在加速或减速超时以后，才会做判断
                        // Fixes stamped in the same ms give no acceleration.
                        if (ld.timestamp > gpsAccelUpDownTimestamp && timestampDiff > 0 && timestampDiff < gpsAccelTimeWindow) {
                            // Speed change per second: 15 m/s now against 12 m/s two seconds
                            // earlier gives 1000 * 3 / 2000 = 1.5 m/s². accelUp keeps the largest
                            // rise and accelDown the largest fall in the window, while accel is
                            // left with the last pair checked, and that value is what the
                            // statistics show.
                            accel = 1000 * (locationData.speed - ld.speed) / timestampDiff;
                            if (accel > 0) {
                                if(accel > accelUp){
                                    accelUp = accel;
                                }
                            } else {
                                if (accel < 0) {
                                    accel = -accel;
                                    if(accel > accelDown){
                                        accelDown = accel;
                                    }
                                }
                            }
                        }

                        //角度，转角，在转弯或变道超时以后，才会做判断
                        float degreeDiff = getDegreeDiff(locationData.degree, ld.degree);
                        // The largest heading change within degreeChange1TimeWindow, gathered
                        // whatever the cooldowns are, only for display.
                        if(timestampDiff < degreeChange1TimeWindow && degreeDiff > degreeChange1) {
                            degreeChange1 = degreeDiff;
                        }
                        // turn is the largest heading change against any fix younger than
                        // gpsDegreeTimeWindow and stamped after the turn cooldown.
                        if (ld.timestamp > gpsTurnTimestamp && timestampDiff < gpsDegreeTimeWindow) {
                            if(degreeDiff > turn){
                                turn = degreeDiff;
                            }
                        }

                        // Reading back in time: the latest heading must hold within DiffMin for
                        // the stage-1 window; before that, a heading between DiffMin and DiffMax
                        // must appear (stage 3); and before that, the heading must be back within
                        // DiffMin of today's for longer than the stage-3 window. Example with
                        // defaults and heading 90: 91 and 89 back to 2.1 s, then 105 (stage 3), 92
                        // at 3.5 s, 88 at 6 s makes 2.5 s > 2 s, so stage 0.
                        if (ld.timestamp > gpsLaneChangeTimestamp) {
                            if(laneChangeStage == 1){
                                if(degreeDiff > gpsLaneChangeDegreeDiffMin){
                                    laneChangeStage = -1; //不是变道
                                    continue;
                                }

                                // The stage moves on after the sample that first lies beyond the
                                // window, so that sample is checked only against stage 1.
                                if(timestampDiff > gpsLaneChangeStage1TimeWindow) {
                                    laneChangeStage = 2;
                                }
                            }
                            else if(laneChangeStage == 2){
                                // A gap above DiffMax rejects the pattern as too sharp for a lane
                                // change; a gap between the two limits marks the deviation.
                                if(degreeDiff > gpsLaneChangeDegreeDiffMin){
                                    if(degreeDiff > gpsLaneChangeDegreeDiffMax){
                                        laneChangeStage = -1; //不是变道
                                        continue;
                                    }
                                    laneChangeStage = 3;
                                }
                            }
                            else if(laneChangeStage == 3){
                                // Once stage is 0 or -1, no branch matches any more, so the result
                                // is fixed for the rest of the walk.
                                if(degreeDiff > gpsLaneChangeDegreeDiffMax){
                                    laneChangeStage = -1; //不是变道
                                    continue;
                                }


                                // The first sample back within DiffMin starts the stage-3 clock; a
                                // sample that deviates again clears it, so the return to the
                                // original heading must be continuous.
                                if(degreeDiff < gpsLaneChangeDegreeDiffMin){
                                    if(laneChangeStage3InitTimestamp == 0){
                                        laneChangeStage3InitTimestamp = ld.timestamp;
                                        continue;
                                    }
                                    // Both timestamps are history samples and the older one is
                                    // subtracted, so diff is how long the heading has been back
                                    // near the current one.
                                    long diff = laneChangeStage3InitTimestamp - ld.timestamp;
                                    if(diff > gpsLaneChangeStage3TimeWindow){
                                        laneChangeStage = 0; //变道
                                    }
                                }
                                else{
                                    laneChangeStage3InitTimestamp = 0;
                                }
                            }
                        }
                    }

                    // Unlike the other GPS events, over-speed checks the cooldown against the new
                    // fix itself, so the first fast fix after the cooldown fires at once.
                    if ((locationData.speed > gpsSpeedUpMaxSpeed) && locationData.timestamp > gpsSpeedUpTimestamp) {
                    /*记录超速时间*/
                        gpsSpeedUpTimestamp = locationData.timestamp  + gpsSpeedUpTimeout;

                        gpsSpeedUp++;
                        if(eventHandler != null){
                            Bundle bundle = new Bundle();
                            bundle.putLong("timestamp", locationData.timestamp);
                            bundle.putDouble("latitude", locationData.latitude);
                            bundle.putDouble("longitude", locationData.longitude);
                            bundle.putFloat("speed", locationData.speed);
                            bundle.putString("comment", "第" + gpsSpeedUp + "次超速");
                            // The severity comes from speedUpLevel, which rises with the amount
                            // over the limit.
                            eventHandler.onEvent(EVENT_OVER_SPEED, calculateLevel(EVENT_OVER_SPEED, locationData.speed), bundle);
                        }
                    }

                    /*记录加减速时间*/
                    if (accelUp > gpsAccelUpDownThreshold) {
                        // Acceleration is checked first; when both a rise and a fall pass the
                        // threshold in one window, only acceleration is reported. Both kinds share
                        // one cooldown field, with their own timeout.
                        gpsAccelUpDownTimestamp = locationData.timestamp + gpsAccelUpTimeout;
                        gpsAccelUp++;
                        if(eventHandler != null){
                            Bundle bundle = new Bundle();
                            bundle.putLong("timestamp", locationData.timestamp);
                            bundle.putDouble("latitude", locationData.latitude);
                            bundle.putDouble("longitude", locationData.longitude);
                            bundle.putFloat("speed", locationData.speed);
                            bundle.putDouble("acceleration", accelUp);
                            bundle.putString("comment", "第" + gpsAccelUp + "次加速");
                            eventHandler.onEvent(EVENT_ACCELERATE, calculateLevel(EVENT_ACCELERATE, accelUp), bundle);
                        }
                    } else if(accelDown > gpsAccelUpDownThreshold) {
                        // Deceleration is reported only when acceleration did not fire for this
                        // fix.
                        gpsAccelUpDownTimestamp = locationData.timestamp + gpsAccelDownTimeout;
                        gpsAccelDown++;
                        if(eventHandler != null){
                            Bundle bundle = new Bundle();
                            bundle.putLong("timestamp", locationData.timestamp);
                            bundle.putDouble("latitude", locationData.latitude);
                            bundle.putDouble("longitude", locationData.longitude);
                            bundle.putFloat("speed", locationData.speed);
                            bundle.putDouble("deceleration", accelDown);
                            bundle.putString("comment", "第" + gpsAccelDown + "次减速");
                            eventHandler.onEvent(EVENT_DECELERATE, calculateLevel(EVENT_DECELERATE, accelDown), bundle);
                        }
                    }

                    //转弯
                    if (turn > gpsAccelTurnThreshold) {
                        // Turn and lane change are judged independently, so one fix can report
                        // both.
                        gpsTurnTimestamp = locationData.timestamp + gpsTurnTimeout;
                        gpsTurn++;
                        if (eventHandler != null) {
                            Bundle bundle = new Bundle();
                            bundle.putLong("timestamp", locationData.timestamp);
                            bundle.putDouble("latitude", locationData.latitude);
                            bundle.putDouble("longitude", locationData.longitude);
                            bundle.putFloat("speed", locationData.speed);
                            bundle.putString("comment", "GPS: 第" + gpsTurn + "次转弯");
                            eventHandler.onEvent(EVENT_TURN, calculateLevel(EVENT_TURN, turn), bundle);
                        }
                    }

                    //变道
                    if (laneChangeStage == 0) {
                        // Stage 0 is reached only through the stage-3 timing check in the walk
                        // above.
                        gpsLaneChangeTimestamp = locationData.timestamp + gpsLaneChangeTimeout;
                        gpsLaneChange++;
                        if (eventHandler != null) {
                            Bundle bundle = new Bundle();
                            bundle.putLong("timestamp", locationData.timestamp);
                            bundle.putDouble("latitude", locationData.latitude);
                            bundle.putDouble("longitude", locationData.longitude);
                            bundle.putFloat("speed", locationData.speed);
                            bundle.putString("comment", "GPS: 第" + gpsLaneChange + "次变道");
                            // laneChangeLevel ignores the value passed in; it scores by how
                            // recently other events happened.
                            eventHandler.onEvent(EVENT_LANE_CHANGE, calculateLevel(EVENT_LANE_CHANGE, laneChangeStage), bundle);
                        }
                    }


                    // The fix is stored only after analysis, so it is never compared with itself;
                    // the list drops its oldest entry when over capacity.
                    locationDataList.add(locationData);
                    //数据展示
                    if(eventHandler != null) {
                        // Statistics go out for every accepted fix, event or not; the displayed
                        // speed is m/s times 3.6, so 20 m/s shows as 72 km/h, with values cut to
                        // the shown digits by round.
                        Bundle bundle = new Bundle();
                        String dataString = "GPS数据\n" +
                                "纬度: " + round(lc.getLatitude(), 5) + "\n" +
                                "经度: " + round(lc.getLongitude(), 5) + "\n" +
                                "方位: " + round(lc.getBearing(), 3) + " 度\n" +
                                "速度: " + round(lc.getSpeed() * 3.6, 3) + " km/h\n" +
                                "加速度: " + round(accel, 5) + "\n" +
                                "角变: " + degreeChange0 + ", " + degreeChange1 +"\n";
                        bundle.putString("comment", dataString);
                        bundle.putDouble("latitude", lc.getLatitude());
                        bundle.putDouble("longitude", lc.getLongitude());
                        bundle.putFloat("bearing", lc.getBearing());
                        bundle.putDouble("altitude", lc.getAltitude());
                        bundle.putFloat("speed", lc.getSpeed());
                        bundle.putFloat("acceleration", accel);
                        bundle.putFloat("degreeChange0", degreeChange0);
                        bundle.putFloat("degreeChange1", degreeChange1);
                        eventHandler.onShowStat(CATEGORY_GPS, locationData.timestamp, bundle);
                    }
                }
            };

        LocationHelper.getInstance().setOnLocationChangeListener(locationHandler);
    }

    /**
     * The lastGps* dates are written only by the level methods, so they change only when an
     * eventHandler is set, and start does not reset them.
     */
    Date lastGpsSpeedUpTime;
    Date lastGpsAccelUpTime;
    Date lastGpsAccelDownTime;
    Date lastGpsTurnTime;
    Date lastGpsLaneChangeTime;
    Date lastAccelAccelUpDownTime;
    Date lastAccelPickUpPhoneTime;
    Date lastOrientationTurnTime;
    Date lastOrientationLaneChangeTime;

    /**
     * Starts location updates, then seeds lastPoint from the cached fix so that the first new fix
     * can add a distance step. Without a usable cached fix, lastPoint keeps whatever value it
     * already had.
     */
    private void initGPS(Context context){

        LocationHelper.getInstance().start(false);
        Location lc = LocationHelper.getInstance().getMostRecentLocation();
        if(lc != null && !"empty".equals(lc.getProvider())) {
            lastPoint = new GeoPoint((int) (lc.getLatitude() * 1E6),
                    (int) (lc.getLongitude() * 1E6));
        }
        setLocationHandler();
    }

    private SensorManager sm;
    private Sensor accelerometerSensor, orientationSensor;
    private SensorEventListener accelerometerListener, orientationListener;
    /**
     * Checks the accelerometer first, so a phone lacking both sensors gets the accelerometer
     * message. When this throws, the location updates started just before by start stay active
     * until stop is called.
     */
    private void initSensors(Context context) throws SensorNotReadyException {
        sm = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if(accelerometerSensor == null)
            throw new SensorNotReadyException("您的手机无法使用加速度传感器！");

        orientationSensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if(orientationSensor == null)
            throw new SensorNotReadyException("您的手机无法使用方向传感器！");


        //重力加速度传感器
        accelerometerListener =  new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Accelerometer values on the three axes in m/s², gravity included.
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                AccelData accelData = new AccelData(x, y, z);
                // getLast gives null on an empty history; the first sample only seeds gravity and
                // is stored without any check or statistics.
                AccelData prevAccelData = accelDataList.getLast();


                if(prevAccelData == null){
                    accelData.calcGravity();
                    accelDataList.add(accelData);
                }
                else {
                accelData.calcGravity(prevAccelData);

                float magnitude = accelData.calcMagnitude();

                // With the default of 10, the current sample is not yet stored, so checks begin
                // with the twelfth sample.
                if(accelDataList.size() > accelIgnoreDataNum) {
                    //拿起手机事件
                    if ((accelData.timestamp > accelPickUpPhoneTimestamp &&
                            magnitude > accelPickUpPhoneThreshold)) {
                    /*记录拿起手机时间*/
                        accelPickUpPhoneTimestamp = accelData.timestamp + accelPickUpPhoneTimeout;
                        // Pick-up is tried first; the jitter branch runs only when pick-up does
                        // not fire, either because the magnitude is too small or because its
                        // cooldown is still running.
                        accelPickUpPhone++;
                        if (eventHandler != null) {
                            Bundle bundle = new Bundle();
                            bundle.putLong("timestamp", accelData.timestamp);
                            bundle.putString("comment", "第" + accelPickUpPhone + "次拿起手机");
                            eventHandler.onEvent(EVENT_PICK_UP_PHONE, calculateLevel(EVENT_PICK_UP_PHONE, 0), bundle);
                        }
                    }

                    //传感器波动事件
                    else if (accelData.timestamp > accelAccelUpDownTimestamp &&
                            magnitude > accelAccelThreshold) {
                        // The bundle is built even without a handler, and the cooldown and counter
                        // move either way.
                        Bundle bundle = new Bundle();
                        bundle.putLong("timestamp", accelData.timestamp);
                        bundle.putString("comment", "");
                        accelAccelUpDownTimestamp = accelData.timestamp + accelAccelUpDownTimeout;
                        if (eventHandler != null) {
                            // Level is atan of the magnitude in radians, between 0 and π/2: a
                            // magnitude of 0.3 gives about 0.29.
                            eventHandler.onEvent(EVENT_SENSOR_CHANGE, Float.parseFloat(String.valueOf(Math.atan(magnitude))), bundle);
                        }
                        accelAccelUpDown++;
                    }
                }
                // Stored after the checks so that the next sample filters gravity from this one.
                accelDataList.add(accelData);

                //数据展示
                if(eventHandler != null) {
                    // Statistics are sent for every accelerometer sample after the first.
                    Bundle bundle = new Bundle();
                    String dataString = "加速度传感器数值\n" + "x: " + x + "\ny: " + y + "\nz: " + z
                            + "\nm: " + magnitude +"\n";
                    bundle.putString("comment", dataString);
                    bundle.putFloat("x", x);
                    bundle.putFloat("y", y);
                    bundle.putFloat("z", z);
                    bundle.putFloat("magnitude", magnitude);
                    eventHandler.onShowStat(CATEGORY_ACCELEROMETER, accelData.timestamp, bundle);
                }
                }
            }
        };

        orientationListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                // For the orientation sensor, values[0] is the azimuth in degrees, which is the
                // only value the analysis uses.
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                OrientationData orientationData = new OrientationData(x, y, z);

                // Same turn and lane-change logic as the GPS listener, run on azimuth with the
                // orientation windows and thresholds; there is no speed or acceleration here.
                float turn = 0;
                int laneChangeStage = 1;
                long laneChangeStage3InitTimestamp = 0;

                float degreeChange0 = 0;
                float degreeChange1 = 0;

                // Change from the previous sample only, used just for display.
                if(orientationDataList.size() > 0){
                    degreeChange0 = getDegreeDiff(x, orientationDataList.getLast().x);
                }

                // Newest stored sample first; the new sample is not stored yet.
                ListIterator<OrientationData> iterator = orientationDataList.listIteratorFromLast();
                while (iterator.hasPrevious()) {
                    OrientationData ld = iterator.previous();
                    long timestampDiff = orientationData.timestamp - ld.timestamp;
                    if(timestampDiff > orientationAnalysisTimeWindow) break;

                    //角度，转角，在转弯或变道超时以后，才会做判断
                    float degreeDiff = getDegreeDiff(orientationData.x, ld.x);
                    if(timestampDiff < degreeChange1TimeWindow && degreeDiff > degreeChange1) {
                        degreeChange1 = degreeDiff;
                    }
                    if (ld.timestamp > orientationTurnTimestamp && timestampDiff < orientationDegreeTimeWindow) {
                        if(degreeDiff > turn){
                            turn = degreeDiff;
                        }
                    }

                    if (ld.timestamp > orientationLaneChangeTimestamp) {
                        if(laneChangeStage == 1){
                            if(degreeDiff > orientationLaneChangeDegreeDiffMin){
                                laneChangeStage = -1; //不是变道
                                continue;
                            }

                            if(timestampDiff > orientationLaneChangeStage1TimeWindow) {
                                laneChangeStage = 2;
                            }
                        }
                        else if(laneChangeStage == 2){
                            if(degreeDiff > orientationLaneChangeDegreeDiffMin){
                                if(degreeDiff > orientationLaneChangeDegreeDiffMax){
                                    laneChangeStage = -1; //不是变道
                                    continue;
                                }
                                laneChangeStage = 3;
                            }
                        }
                        else if(laneChangeStage == 3){
                            if(degreeDiff > orientationLaneChangeDegreeDiffMax){
                                laneChangeStage = -1; //不是变道
                                continue;
                            }


                            if(degreeDiff < orientationLaneChangeDegreeDiffMin){
                                if(laneChangeStage3InitTimestamp == 0){
                                    laneChangeStage3InitTimestamp = ld.timestamp;
                                    continue;
                                }
                                long diff = laneChangeStage3InitTimestamp - ld.timestamp;
                                if(diff > orientationLaneChangeStage3TimeWindow){
                                    laneChangeStage = 0; //变道
                                }
                            }
                            else{
                                laneChangeStage3InitTimestamp = 0;
                            }
                        }
                    }
                }

                //转弯
                if(turn > orientationAccelTurnThreshold){
                    // The level is a fixed 1 and calculateLevel is not called, so orientation
                    // events leave the lastGps* times alone.
                    orientationTurnTimestamp = orientationData.timestamp + orientationTurnTimeout;
                    orientationTurn++;
                    if(eventHandler != null){
                        Bundle bundle = new Bundle();
                        bundle.putLong("timestamp", orientationData.timestamp);
                        bundle.putString("comment", "方向传感器：" + "第" + orientationTurn + "次转弯");
                        eventHandler.onEvent(EVENT_TURN, 1f, bundle);
                    }
                }

                //变道
                if (laneChangeStage == 0) {
                    // Has its own counter and cooldown, separate from the GPS lane-change state.
                    orientationLaneChangeTimestamp = orientationData.timestamp + orientationLaneChangeTimeout;
                    orientationLaneChange++;
                    if (eventHandler != null) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("timestamp", orientationData.timestamp);
                        bundle.putString("comment", "方向传感器：" + "第" + orientationLaneChange + "次变道");
                        eventHandler.onEvent(EVENT_LANE_CHANGE, 1f, bundle);
                    }
                }

                // Appended after analysis, as in the other listeners.
                orientationDataList.add(orientationData);

                //数据展示
                if(eventHandler != null) {
                    Bundle bundle = new Bundle();
                    String dataString = "方向传感器数值\n" + "x: " + x + "\n" + "y: " + y + "\n" + "z: " + z
                            + "\n" + "角变: " + degreeChange0 + ", " + degreeChange1 +"\n";
                    bundle.putString("comment", dataString);
                    bundle.putFloat("x", x);
                    bundle.putFloat("y", y);
                    bundle.putFloat("z", z);
                    bundle.putFloat("degreeChange0", degreeChange0);
                    bundle.putFloat("degreeChange1", degreeChange1);

                    eventHandler.onShowStat(CATEGORY_ORIENTATION, orientationData.timestamp, bundle);
                }
            }
        };

        // 加速度传感器采样周期为500微秒
        sm.registerListener(accelerometerListener, accelerometerSensor, 500);
        // The orientation sensor uses the platform's normal delay, much slower than the
        // accelerometer's requested period.
        sm.registerListener(orientationListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Resets per-session state: path, distance, counters, cooldowns and histories. lastPoint,
     * eventHandler, the lastGps* dates and the static parameters are kept.
     */
    private void initStatistics(){
        path = new ArrayList<Double>();
        distance = 0;
        gpsSpeedUp = 0;
        gpsAccelUp = 0;
        gpsAccelDown = 0;
        gpsTurn = 0;
        gpsLaneChange = 0;

        accelAccelUpDown = 0;
        accelPickUpPhone = 0;

        orientationTurn = 0;
        orientationLaneChange = 0;

        gpsSpeedUpTimestamp = 0;
        gpsAccelUpDownTimestamp = 0;
        gpsTurnTimestamp = 0;
        gpsLaneChangeTimestamp = 0;

        accelAccelUpDownTimestamp = 0;
        accelPickUpPhoneTimestamp = 0;

        orientationTurnTimestamp = 0;
        orientationLaneChangeTimestamp = 0;

        locationDataList.clear();
        accelDataList.clear();
        orientationDataList.clear();
    }
    /**
     * The listeners read this field on each sample, so the handler can be set or replaced before
     * or after start.
     */
    public void setEventHandler(SensorEventHandler eventHandler){ this.eventHandler = eventHandler;}

    /**
     * Clearing comes first so the new listeners never see the last session's history or cooldowns;
     * GPS starts before the sensors, so a missing sensor leaves GPS running.
     */
    public void start(Context context) throws SensorNotReadyException {
        initStatistics();
        initGPS(context);
        initSensors(context);
    }
    /**
     * Stops location updates and unregisters both sensor listeners; distance, path and counters
     * stay readable afterwards.
     */
    public void stop(){
        LocationHelper.getInstance().stop();

        if(sm != null){
            if(accelerometerListener != null)
                sm.unregisterListener(accelerometerListener);
            if(orientationListener != null)
                sm.unregisterListener(orientationListener);
        }
    }

    /**
     * Cuts toward zero rather than rounding, using the exact binary value: 31.2304567 at 5 places
     * gives 31.23045 and -1.239 at 2 gives -1.23. new BigDecimal throws NumberFormatException for
     * NaN or infinite input.
     */
    public static double round(double value, int scale) {
        BigDecimal bigD = new BigDecimal(value);
        bigD = bigD.setScale(scale, BigDecimal.ROUND_DOWN);
        return bigD.doubleValue();
    }

    /**
     * A bounded list that drops its oldest entry. add removes one only when the size already
     * exceeds maxSize, so with the default of 100 the list grows to 101 entries and stays there.
     */
    private class SensorDataList<Type> {
        public static final int DEFAULT_MAX_SIZE = 100;
        private LinkedList<Type> dataList;
        private int maxSize;

        SensorDataList(){
            maxSize = DEFAULT_MAX_SIZE;
            initMemory();
        }
        SensorDataList(int maxSize){
            this.maxSize = maxSize;
            initMemory();
        }


        private void initMemory(){
            dataList = new LinkedList<Type>();
        }

        /**
         * The size check runs before the append, so the list is at most maxSize + 1 long after
         * each add.
         */
        public boolean add(Type data){
            if(dataList.size() > maxSize){
                dataList.removeFirst();
            }
            return dataList.add(data);
        }

        public int size(){
            return dataList.size();
        }

        /**
         * Puts the cursor after the last element so that hasPrevious and previous walk newest to
         * oldest; on an empty list hasPrevious is false straight away.
         */
        public ListIterator<Type> listIteratorFromLast() {
            return dataList.isEmpty()?
                    dataList.listIterator() : dataList.listIterator(dataList.size());
        }

        /**
         * Returns null instead of throwing on an empty list; the accelerometer listener relies on
         * that for its first sample.
         */
        public Type getLast(){
            return dataList.isEmpty()? null : dataList.getLast();
        }

        public void clear() {
            dataList.clear();
        }
    }

    public static SensorEventSource getInstance(){
        return _global_instance;
    }

    public double getDistance() {
       return distance;
    }

    /**
     * Lets a caller seed or adjust the total; start sets it back to 0.
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    //-----------加权组合计算分数-----------//
    //x：事件对应的数值
    private float calculateLevel(int type, float x){
        float level = 0;
        switch(type){
            case EVENT_ACCELERATE:
                level = accelerateLevel(x);
                break;
            case EVENT_DECELERATE:
                level = decelerateLevel(x);
                break;
            case EVENT_LANE_CHANGE:
                level = laneChangeLevel();
                break;
            case EVENT_TURN:
                level = turnLevel();
                break;
            case EVENT_OVER_SPEED:
                level = speedUpLevel(x);
                break;
            case EVENT_PHONE_OPERATION:
                level = 1f;
                break;
            case EVENT_PICK_UP_PHONE:
                level = 1f;
                break;
            default:
                break;
        }
        return level;
    }
     private float accelerateLevel(float accel){
        float level;
        Date now = new Date();
        // Base is at least 5, because the scaled excess is floored at 4: accel 1.5 with threshold
        // 0.5 gives max(2, 4) + 1 = 5, and accel 3.5 gives max(6, 4) + 1 = 7.
        float b = Math.max((accel - gpsAccelUpDownThreshold) / gpsAccelUpDownThreshold, 4) + 1;
         float t;

         level = b;
         // A recent acceleration multiplies the level by 1 + t, where t = 6 / seconds since then,
         // capped at 1: 12 s gives ×1.5, and 6 s or less gives ×2.
         if (lastGpsAccelUpTime != null){
             long diff = now.getTime() - lastGpsAccelUpTime.getTime();
             diff = diff / 1000;
             // diff is a long divided into a float, so 0 s gives Infinity rather than an
             // exception, and the cap turns it into 1.
             t = 60f / (diff) / 10f;
             t = t > 1? 1f : t;
             level = level * (t + 1);
         }

         // A recent deceleration caps t at 1 when 3 / seconds exceeds 1 (up to 2 s); otherwise t =
         // 6 / seconds, so 4 s gives t = 1.5 (×2.5) and 10 s gives t = 0.6 (×1.6).
         if (lastGpsAccelDownTime != null){
             long diff = now.getTime() - lastGpsAccelDownTime.getTime();
             diff = diff / 1000;
             t = 30f / (diff) / 10f;
             t = t > 1? 1f : 60f / (diff) / 10f;
             level = level * (t + 1);
         }

         // A turn within 5 s adds 0.3, and within 10 s adds 0.1, after the multipliers.
         if (lastGpsTurnTime != null){
             long diff = now.getTime() - lastGpsTurnTime.getTime();
             diff = diff / 1000;
             if (diff <= 5)
                 level += 0.3;
             else if (diff <= 10)
                 level += 0.1;
         }


         // Records this acceleration with a fresh Date for the next level calculations.
         lastGpsAccelUpTime = new Date();
         return level;
    }

    /**
     * Mirror of accelerateLevel with the roles swapped: an earlier deceleration uses the plain 6 /
     * seconds multiplier, an earlier acceleration uses the 3 / seconds test, and a recent turn
     * adds 0.5 or 0.1.
     */
    private float decelerateLevel(float accel){
        float level;
        Date now = new Date();
        // Decel 1.0 with threshold 0.5 gives max(1, 4) + 1 = 5; a previous deceleration 20 s ago
        // then makes it 5 * 1.3 = 6.5.
        float b = Math.max((accel - gpsAccelUpDownThreshold) / gpsAccelUpDownThreshold, 4) + 1;
        float t;

        level = b;
        if (lastGpsAccelDownTime != null){
            long diff = now.getTime() - lastGpsAccelDownTime.getTime();
            diff = diff / 1000;
            t = 60f / (diff) / 10f;
            t = t > 1? 1f : t;
            level = level * (t + 1);
        }

        if (lastGpsAccelUpTime != null){
            long diff = now.getTime() - lastGpsAccelUpTime.getTime();
            diff = diff / 1000;
            t = 30f / (diff) / 10f;
            t = t > 1? 1f : 60f / (diff) / 10f;
            level = level * (t + 1);
        }

        if (lastGpsTurnTime != null){
            long diff = now.getTime() - lastGpsTurnTime.getTime();
            diff = diff / 1000;
            if (diff <= 5)
                level += 0.5;
            else if (diff <= 10)
                level += 0.1;
        }

        lastGpsAccelDownTime = now;
        return level;
    }


    /**
     * Starts at 1 and adds fixed amounts for recent events: an acceleration 3 s ago and an
     * over-speed 4 s ago give 1 + 0.5 + 0.2 = 1.7.
     */
    private float laneChangeLevel(){
        float level = 1;
        Date now = new Date();
        if (lastGpsAccelUpTime != null){
            long diff = now.getTime() - lastGpsAccelUpTime.getTime();
            diff = diff / 1000;
            if (diff <= 5)
                level += 0.5;
            else if (diff <= 10)
                level += 0.1;
        }

        if (lastGpsAccelDownTime != null){
            long diff = now.getTime() - lastGpsAccelDownTime.getTime();
            diff = diff / 1000;
            if (diff <= 5)
                level += 0.5;
            else if (diff <= 10)
                level += 0.1;
        }

        // Reads the previous lane change's time before it is overwritten below.
        if (lastGpsLaneChangeTime != null){
            long diff = now.getTime() - lastGpsLaneChangeTime.getTime();
            diff = diff / 1000;
            if (diff <= 5)
                level += 0.1;
        }

        if (lastGpsSpeedUpTime != null){
            long diff = now.getTime() - lastGpsSpeedUpTime.getTime();
            diff = diff / 1000;
            if (diff <= 5)
                level += 0.2;
        }

        // Records this lane change for the next call.
        lastGpsLaneChangeTime = now;
        return level;
    }

    /**
     * Starts at 1 and adds 0.5 for an acceleration within 5 s, or 0.1 within 10 s; this call's
     * time is stored for the acceleration and deceleration formulas.
     */
    private float turnLevel(){
        float level = 1;
        Date now = new Date();
        if (lastGpsAccelUpTime != null){
            long diff = now.getTime() - lastGpsAccelUpTime.getTime();
            diff = diff / 1000;
            if (diff <= 5)
                level += 0.5;
            else if (diff <= 10)
                level += 0.1;
        }

        lastGpsTurnTime = now;
        return level;
    }


    private float speedUpLevel(float x){
        float level = 1;
        Date now = new Date();
        // Grows by 0.2 per 6 units over the limit: 26 m/s against 20 gives 1.2, and 32 m/s gives
        // 1.4.
        level = level + 0.2f * (x - gpsSpeedUpMaxSpeed) / 6f;

        lastGpsSpeedUpTime = now;
        return level;
    }

    /**
     * Returns the field itself, so the caller sees later additions; start replaces it with a new
     * list.
     */
    public List<Double> getPath(){
        return this.path;
    }
}
