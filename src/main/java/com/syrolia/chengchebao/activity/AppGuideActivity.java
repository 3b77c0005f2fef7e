/*
 * Guides the user to a chosen stop on their current bus line, with a compass pointer and proximity
 * alerts. If the saved status has no current stop, onCreate shows an edit panel instead. There the
 * user picks a stop from the line's stations, which getStations fetches asynchronously into the
 * shared stations list, and confirms. The stop is then saved, init runs and the listeners are
 * registered. init builds a sensor listener that turns accelerometer and magnetometer readings
 * into a heading to rotate the dial and pointer, and a location listener that updates the distance
 * and raises the nearby and arrival alerts. onResume and onPause register and release sensors,
 * location updates and a screen wake lock in pairs.
 */
package com.syrolia.chengchebao.activity;

import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.dialog.StationDialog;
import com.syrolia.chengchebao.helper.GeoHelper;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.LineDetail;
import com.syrolia.chengchebao.model.Station;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.chengchebao.task.GetStations;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.base.BaseAlertDialog;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.util.Utils;
import com.syrolia.ui.views.RotateImageView;
import com.sydedex.mapapi.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class AppGuideActivity extends BaseActivity {
    private SensorManager mSensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Turned to point at the target stop, relative to the phone's heading.
     */
    private RotateImageView compassPointer;
    private RotateImageView compassBackground;
    /**
     * End angles of the last dial and pointer animations, used as the start of the next one so
     * each rotation continues from where the previous one stopped.
     */
    private float currentBgDegree;
    private float currentPtDegree;
    private SensorEventListener mListener;
    private LocationHelper.LocationChangeListener locationHandler;
    private BaseAlertDialog nearbyDialog;
    private BaseAlertDialog arriveDialog;
    private PowerManager.WakeLock wakeLock;
    /**
     * Heading in radians from SensorManager.getOrientation; it stays 0 until the first successful
     * rotation matrix.
     */
    float azimut;
    /**
     * Latest accelerometer and magnetometer readings; a heading is computed only once both are
     * set.
     */
    float[] mGravity;
    float[] mGeomagnetic;
    /**
     * Starts as LocationHelper's most recent location and is replaced by each fix locationHandler
     * receives; a provider of "empty" means no fix, and the compass listener and the first
     * distance label check for it.
     */
    private Location lastLocation;
    private Status status;
    /**
     * Resolved from the saved stop name once stations load; it stays null when the name matches no
     * station. It gates the pointer, the distance, the alerts and the map button.
     */
    private Station guideStation;
    /**
     * Shared by getStations and every callback that reads it; it is refilled in place, never
     * replaced.
     */
    private ArrayList<Station> stations = new ArrayList<>();
    /**
     * Set when the matching alert is first shown and never cleared here, so each alert appears at
     * most once per activity instance.
     */
    boolean isNearby = false;
    boolean isArrive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_guide);
        this.status = UserHelper.getCurrentStatus();
        // The first distance in init is computed from this location, before any new fix arrives.
        this.lastLocation = LocationHelper.getInstance().getMostRecentLocation();
        this.mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        this.compassPointer = (RotateImageView) findViewById(R.id.compass_pt);
        this.compassBackground = (RotateImageView) findViewById(R.id.compass_bg);
        ((TextView) findViewById(R.id.NavigationTitle)).setText(getString(R.string.app_guid_title));
        ((Button) findViewById(R.id.NavigationLeftButton)).setText(getString(R.string.btn_historyback));
        ((Button) findViewById(R.id.NavigationLeftButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppGuideActivity.this.finish();
            }
        });
        ((Button) findViewById(R.id.NavigationRightButton)).setVisibility(View.GONE);
        ((Button) findViewById(R.id.NavigationRightButton)).setText(getString(R.string.app_guid_btn_map));
        ((Button) findViewById(R.id.NavigationRightButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MapShowActivity receives a one-element station list under "STATION" with
                // map_type 1.
                Bundle bundle = new Bundle();
                ArrayList<Station> stations = new ArrayList<>();
                stations.add(AppGuideActivity.this.guideStation);
                bundle.putSerializable("STATION", stations);
                bundle.putInt("map_type", 1);
                AppGuideActivity.this.redirect(MapShowActivity.class, bundle);
            }
        });
        // No saved stop: show only the edit panel and return before init, so mListener stays null
        // and onResume registers nothing until the user confirms a stop.
        if (this.status.getCurrent_stop() == null || "".equals(this.status.getCurrent_stop())) {
            findViewById(R.id.guide_target_edit_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.guide_target_panel).setVisibility(View.GONE);
            findViewById(R.id.compass_panel).setVisibility(View.GONE);
            findViewById(R.id.guide_target_edit_dropdown).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppGuideActivity.this.selectTarget();
                }
            });
            findViewById(R.id.guide_target_edit_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppGuideActivity.this.findViewById(R.id.guide_target_edit_panel).setVisibility(View.GONE);
                    AppGuideActivity.this.findViewById(R.id.guide_target_panel).setVisibility(View.VISIBLE);
                    AppGuideActivity.this.findViewById(R.id.compass_panel).setVisibility(View.VISIBLE);
                    // The typed or picked name becomes the current stop and is saved through
                    // UserHelper before init reads it for the target label.
                    AppGuideActivity.this.status.setCurrent_stop(((EditText) AppGuideActivity.this.findViewById(R.id.guide_target_target_station)).getText().toString());
                    UserHelper.saveCurrentStatus(AppGuideActivity.this.status);
                    AppGuideActivity.this.init();
                    // This repeats what onResume would have done had a stop been set when it ran.
                    AppGuideActivity.this.mSensorManager.registerListener(AppGuideActivity.this.mListener, AppGuideActivity.this.accelerometer, SensorManager.SENSOR_DELAY_UI);
                    AppGuideActivity.this.mSensorManager.registerListener(AppGuideActivity.this.mListener, AppGuideActivity.this.magnetometer, SensorManager.SENSOR_DELAY_UI);
                    LocationHelper.getInstance().setOnLocationChangeListener(AppGuideActivity.this.locationHandler);
                    // A second fetch besides the one init starts; this callback also resolves
                    // guideStation and reveals the map button, and shows a toast only when the
                    // station list is empty.
                    AppGuideActivity.this.getStations(new BaseAsyncTask.BaseAsyncTaskListener() {
                        @Override
                        public void doOnPostExecuteCore() {
                            // A non-empty list with a name that matches no station ends silently,
                            // leaving guideStation null and the map button hidden.
                            if (AppGuideActivity.this.stations != null && AppGuideActivity.this.stations.size() != 0) {
                                if (AppGuideActivity.this.status.getCurrent_stop() != null && !"".equals(AppGuideActivity.this.status.getCurrent_stop())) {
                                    AppGuideActivity.this.guideStation = Utils.getStationByName(AppGuideActivity.this.stations, AppGuideActivity.this.status.getCurrent_stop());
                                    if (AppGuideActivity.this.guideStation.getLat_e6() == 0)
                                        AppGuideActivity.this.guideStation = null; // the empty Station of an unmatched name
                                    if (AppGuideActivity.this.guideStation != null) {
                                        ((Button) AppGuideActivity.this.findViewById(R.id.NavigationRightButton)).setVisibility(View.VISIBLE);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            ToastHelper.showMessage("无法获得当前线路信息");
                        }
                    });
                }
            });
            return;
        }
        // A stop is already saved, so the compass starts at once; onResume then registers the
        // listeners built here.
        init();
    }

    /**
     * Shows a wait dialog, loads the line's stations, then lists them in a StationDialog; picking
     * one writes its name into the target field and enables the OK button.
     */
    private void selectTarget() {
        waitDialog(null, "请稍候..");
        getStations(new BaseAsyncTask.BaseAsyncTaskListener() {
            @Override
            public void doOnPostExecuteCore() {
                // Closed before the empty-list check so the wait dialog goes away on both
                // outcomes.
                AppGuideActivity.this.closeWaitDialog();
                if (AppGuideActivity.this.stations == null || AppGuideActivity.this.stations.size() == 0) {
                    ToastHelper.showMessage("无法获得当前线路信息");
                    return;
                }
                StationDialog dialog = new StationDialog(AppGuideActivity.this, AppGuideActivity.this.stations);
                dialog.setTitle("请选择站点");
                dialog.show();
                dialog.setOnListClickListener(new StationDialog.OnListItemClick() {
                    @Override
                    public void onListItemClick(StationDialog dialog, Station item) {
                        ((EditText) AppGuideActivity.this.findViewById(R.id.guide_target_target_station)).setText(item.getStation());
                        AppGuideActivity.this.findViewById(R.id.guide_target_edit_ok).setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Runs GetStations for the current line's full name, passing the optional listener in which
     * callers read the shared stations list.
     */
    private void getStations(BaseAsyncTask.BaseAsyncTaskListener listener) {
        GetStations s = new GetStations(this.status.getCurrent_busline_fullname(), new GetStations.OnGetStations() {
            @Override
            public void onGetStationsFinish(int result, List<LineDetail> lds) {
                // Only result 0 fills the list: for each LineDetail whose fullname equals the
                // current line, its stations replace the list's contents. If two details match,
                // the later one with stations wins.
                if (result == 0) {
                    for (int i = 0; i < lds.size(); i++) {
                        LineDetail ld = lds.get(i);
                        if (ld.getFullname().equals(AppGuideActivity.this.status.getCurrent_busline_fullname())) {
                            List<Station> stationList = ld.getStations();
                            // A matching line with a null or empty station list leaves the
                            // previous contents in place.
                            if (stationList != null && stationList.size() > 0) {
                                AppGuideActivity.this.stations.clear();
                                AppGuideActivity.this.stations.addAll(stationList);
                            }
                        }
                    }
                    return;
                }
                // Any other result empties the list, so callers' size checks treat it as "no line
                // information".
                AppGuideActivity.this.stations.clear();
            }
        });
        if (listener != null) {
            s.setListener(listener);
        }
        s.execute();
    }

    /**
     * Looks up the sensors and builds both listeners; registering them is left to onResume or the
     * OK handler. It also requests a location for the coordinate labels and starts a station fetch
     * to resolve guideStation.
     */
    private void init() {
        // Either sensor may be null on a given device; onResume skips null sensors.
        this.accelerometer = this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.magnetometer = this.mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Only a missing magnetometer is reported; with no magnetometer reading mGeomagnetic stays
        // null and no heading is ever computed.
        if (this.magnetometer == null) {
            ToastHelper.showLongMessage("提示：本手机不自带方向传感器，所以无法使用指南针功能！");
        }
        ((TextView) findViewById(R.id.guide_target_name)).setText(this.status.getCurrent_stop());
        this.mListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Each event updates only the reading of its own sensor type; the heading below
                // uses whichever pair is newest.
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    AppGuideActivity.this.mGravity = event.values;
                }
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    AppGuideActivity.this.mGeomagnetic = event.values;
                }
                // When either reading is missing or getRotationMatrix fails, the previous azimut
                // is reused and the dial animates to the same angle again.
                if (AppGuideActivity.this.mGravity != null && AppGuideActivity.this.mGeomagnetic != null) {
                    float[] R = new float[9];
                    float[] I = new float[9];
                    boolean success = SensorManager.getRotationMatrix(R, I, AppGuideActivity.this.mGravity, AppGuideActivity.this.mGeomagnetic);
                    if (success) {
                        float[] orientation = new float[3];
                        SensorManager.getOrientation(R, orientation);
                        AppGuideActivity.this.azimut = orientation[0];
                    }
                }
                // azimuth in radians to degrees
                float degree = (AppGuideActivity.this.azimut * 360.0f) / 6.28318f;
                // The dial turns opposite to the heading so its north mark keeps pointing north.
                // For example, facing east (azimut ≈ 1.5708) gives degree 90 and a rotation to
                // -90°. The pivot is the view's own centre.
                RotateAnimation ra = new RotateAnimation(AppGuideActivity.this.currentBgDegree, -degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                ra.setDuration(200);
                AppGuideActivity.this.compassBackground.startAnimation(ra);
                // Saved as the next start angle; without it every animation would begin from the
                // initial 0.
                AppGuideActivity.this.currentBgDegree = -degree;
                // The pointer and the nearby check wait for a resolved target and a real fix.
                if (AppGuideActivity.this.guideStation != null && !"empty".equals(AppGuideActivity.this.lastLocation.getProvider())) {
                    // The user's position passes through GeoHelper.fromRealCoordToMapCoord while
                    // the station's e6 coordinates are used as they are.
                    float bearing = LocationHelper.getDegreeToNorth(GeoHelper.fromRealCoordToMapCoord(LocationHelper.toGeoPoint(AppGuideActivity.this.lastLocation)), new GeoPoint(AppGuideActivity.this.guideStation.getLat_e6(), AppGuideActivity.this.guideStation.getLon_e6()));
                    // The pointer angle is the bearing relative to the heading. For example,
                    // heading 90 and bearing 180 give -(90 - 180) = 90, a quarter turn clockwise
                    // from the top of the screen.
                    RotateAnimation ra2 = new RotateAnimation(AppGuideActivity.this.currentPtDegree, -(degree - bearing), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    ra2.setDuration(200);
                    AppGuideActivity.this.compassPointer.startAnimation(ra2);
                    AppGuideActivity.this.currentPtDegree = -(degree - bearing);
                    // The same distance locationHandler computes, here from the last stored fix
                    // rather than a new one.
                    int dis = LocationHelper.distance(GeoHelper.fromRealCoordToMapCoord(LocationHelper.toGeoPoint(AppGuideActivity.this.lastLocation)), new GeoPoint(AppGuideActivity.this.guideStation.getLat_e6(), AppGuideActivity.this.guideStation.getLon_e6()));
                    // Nearby means a distance strictly between 50 and 100, or below the fix's
                    // reported accuracy: 75 qualifies, while exactly 50 or 100 qualifies only if
                    // under the accuracy. Only the location listener ever raises the arrival
                    // alert.
                    if ((dis > 50 && dis < 100 || dis < AppGuideActivity.this.lastLocation.getAccuracy()) && AppGuideActivity.this.nearbyDialog == null && !AppGuideActivity.this.isNearby) {
                        AppGuideActivity.this.isNearby = true;
                        AppGuideActivity.this.nearbyDialog = new BaseAlertDialog(AppGuideActivity.this, "请注意", "您快要到达目标站点附近");
                        AppGuideActivity.this.nearbyDialog.setButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AppGuideActivity.this.nearbyDialog.show();
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // Fills the longitude, latitude and accuracy labels from the location LocationHelper
        // returns; lastLocation is not updated here.
        LocationHelper.getInstance().getLocation(new LocationHelper.LocationChangeListener() {
            @Override
            public void onLocationChanged(Location location) {
                ((TextView) AppGuideActivity.this.findViewById(R.id.guide_target_lon)).setText(Utils.formatDecimal(location.getLongitude(), "#0.0000"));
                ((TextView) AppGuideActivity.this.findViewById(R.id.guide_target_lat)).setText(Utils.formatDecimal(location.getLatitude(), "#0.0000"));
                ((TextView) AppGuideActivity.this.findViewById(R.id.guide_target_accuracy)).setText(Utils.getAccuracyString(location.getAccuracy()));
            }
        }, false);
        // Registered with LocationHelper in onResume or by the OK handler; it stores each fix,
        // then refreshes the labels and checks the alerts when a target is known.
        this.locationHandler = new LocationHelper.LocationChangeListener() {
            @Override
            public void onLocationChanged(Location location) {
                AppGuideActivity.this.lastLocation = location;
                if (AppGuideActivity.this.guideStation != null) {
                    // The label rounds down to a multiple of 10 by integer division: 137 shows as
                    // 130.
                    int dis = LocationHelper.distance(GeoHelper.fromRealCoordToMapCoord(LocationHelper.toGeoPoint(AppGuideActivity.this.lastLocation)), new GeoPoint(AppGuideActivity.this.guideStation.getLat_e6(), AppGuideActivity.this.guideStation.getLon_e6()));
                    ((TextView) AppGuideActivity.this.findViewById(R.id.guide_target_distance)).setText((dis / 10) * 10 + " 米");
                    ((TextView) AppGuideActivity.this.findViewById(R.id.guide_target_lon)).setText(Utils.formatDecimal(AppGuideActivity.this.lastLocation.getLongitude(), "#0.0000"));
                    ((TextView) AppGuideActivity.this.findViewById(R.id.guide_target_lat)).setText(Utils.formatDecimal(AppGuideActivity.this.lastLocation.getLatitude(), "#0.0000"));
                    ((TextView) AppGuideActivity.this.findViewById(R.id.guide_target_accuracy)).setText(Utils.getAccuracyString(AppGuideActivity.this.lastLocation.getAccuracy()));
                    // The nearby test runs first, so a distance under 50 that is also below the
                    // accuracy counts as nearby. With accuracy 30, a distance of 20 stays nearby;
                    // with accuracy 10 it reaches the arrival branch.
                    if ((dis > 50 && dis < 100) || dis < AppGuideActivity.this.lastLocation.getAccuracy()) {
                        if (AppGuideActivity.this.nearbyDialog == null && !AppGuideActivity.this.isNearby) {
                            AppGuideActivity.this.isNearby = true;
                            AppGuideActivity.this.nearbyDialog = new BaseAlertDialog(AppGuideActivity.this, "请注意", "您快要到达目标站点附近");
                            AppGuideActivity.this.nearbyDialog.setButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            AppGuideActivity.this.nearbyDialog.show();
                            return;
                        }
                        return;
                    } else if (dis < 50) {
                        // The nearby alert is closed before the arrival alert replaces it.
                        if (AppGuideActivity.this.nearbyDialog != null && AppGuideActivity.this.nearbyDialog.isShowing()) {
                            AppGuideActivity.this.nearbyDialog.dismiss();
                        }
                        if (AppGuideActivity.this.arriveDialog == null && !AppGuideActivity.this.isArrive) {
                            AppGuideActivity.this.isArrive = true;
                            AppGuideActivity.this.arriveDialog = new BaseAlertDialog(AppGuideActivity.this, "请注意", "您已经接近目标站点");
                            // Confirming arrival ends the guide screen.
                            AppGuideActivity.this.arriveDialog.setButton("是的到了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppGuideActivity.this.finish();
                                }
                            });
                            AppGuideActivity.this.arriveDialog.show();
                            return;
                        }
                        return;
                    } else {
                        // Distances of 100 or more, and exactly 50 when not below the accuracy,
                        // change nothing.
                        return;
                    }
                }
                return;
            }
        };
        // Resolves guideStation from the saved stop name. The first distance uses the location
        // taken in onCreate, before any fix from locationHandler, unless that is the "empty"
        // stand-in LocationHelper gives when there is no fix.
        getStations(new BaseAsyncTask.BaseAsyncTaskListener() {
            @Override
            public void doOnPostExecuteCore() {
                if (AppGuideActivity.this.stations == null || AppGuideActivity.this.stations.size() == 0) {
                    ToastHelper.showMessage("无法获得当前线路信息");
                } else if (AppGuideActivity.this.status.getCurrent_stop() != null && !"".equals(AppGuideActivity.this.status.getCurrent_stop())) {
                    AppGuideActivity.this.guideStation = Utils.getStationByName(AppGuideActivity.this.stations, AppGuideActivity.this.status.getCurrent_stop());
                    if (AppGuideActivity.this.guideStation.getLat_e6() == 0)
                        AppGuideActivity.this.guideStation = null; // the empty Station of an unmatched name
                    if (AppGuideActivity.this.guideStation != null) {
                        // The distance is computed even without a fix, but the label is written
                        // only when the provider is not "empty".
                        int dis = LocationHelper.distance(GeoHelper.fromRealCoordToMapCoord(LocationHelper.toGeoPoint(AppGuideActivity.this.lastLocation)), new GeoPoint(AppGuideActivity.this.guideStation.getLat_e6(), AppGuideActivity.this.guideStation.getLon_e6()));
                        if (!"empty".equals(AppGuideActivity.this.lastLocation.getProvider()))
                            ((TextView) AppGuideActivity.this.findViewById(R.id.guide_target_distance)).setText((dis / 10) * 10 + " 米");
                        ((Button) AppGuideActivity.this.findViewById(R.id.NavigationRightButton)).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Sensors and location callbacks are registered only after init has built mListener for a
        // saved stop. A null sensor is skipped, since registering it would fail.
        if (!(this.status.getCurrent_stop() == null || "".equals(this.status.getCurrent_stop()) || this.mListener == null)) {
            if (this.accelerometer != null) {
                this.mSensorManager.registerListener(this.mListener, this.accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
            if (this.magnetometer != null) {
                this.mSensorManager.registerListener(this.mListener, this.magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
            LocationHelper.getInstance().setOnLocationChangeListener(this.locationHandler);
        }
        // Location updates and the wake lock start on every resume, even on the edit panel, and
        // onPause undoes both.
        LocationHelper.getInstance().start(false);
        // A new wake lock on each resume keeps the screen bright while guiding; ON_AFTER_RELEASE
        // leaves the screen on briefly after onPause releases it.
        this.wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "GuideActivity");
        this.wakeLock.acquire();
        super.onResume();
    }

    @Override
    public void onPause() {
        // unregisterListener with only the listener removes it from both sensors at once;
        // mListener is null if no stop was ever set.
        if (this.mListener != null) {
            this.mSensorManager.unregisterListener(this.mListener);
        }
        LocationHelper.getInstance().stop();
        if (this.wakeLock != null) {
            this.wakeLock.release();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the location handler and alert references when the activity is destroyed.
        this.locationHandler = null;
        this.nearbyDialog = null;
        this.arriveDialog = null;
        super.onDestroy();
    }
}
