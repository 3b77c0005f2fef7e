/*
 * Shows a map centred on the device's most recent location, with a bubble view pinned there, plus
 * extra content chosen by the intent's "map_type" extra: station bubbles, a destination bubble or
 * a drawn trip path. onCreate wires the navigation and zoom buttons, places the bubble, then hands
 * the extras to init. It then adds a location overlay. Location updates from that overlay move the
 * bubble through Handler message 0, and compass readings rotate it. GetRoute loads a route off the
 * UI thread and adds one MyMarkerOverlay per pair of consecutive coordinates. Listening starts in
 * onResume and stops in onPause; onDestroy also removes the bubbles and clears the map.
 */
package com.syrolia.chengchebao.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.helper.GeoHelper;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Route;
import com.syrolia.chengchebao.model.Station;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.util.LocalMemory;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.base.BaseMapActivity;
import com.syrolia.ui.helper.LocationHelper;
import com.syrolia.ui.util.Utils;
import com.syrolia.ui.views.CloudMapView;
import com.sydedex.mapapi.GeoPoint;
import com.sydedex.mapapi.MapController;
import com.sydedex.mapapi.MapView;
import com.sydedex.mapapi.MapView.LayoutParams;
import com.sydedex.mapapi.MyLocationOverlay;
import com.sydedex.mapapi.Overlay;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MapShowActivity extends BaseMapActivity {
    private MyLocationOverlayProxy mLocationOverlay;
    private Location lastLocation;
    private CloudMapView mMapView;
    
    private MapController mMapController;
    private SoftReference<CloudMapView> mapViewRef;
    private List<View> popViews = new ArrayList<View>();
    private int type;
    private Status status;
    private Button zoomin;
    private Button zoomout;
    /**
     * Latitude and longitude in microdegrees (degrees × 1E6, truncated to int). It is refreshed by
     * onCreate, myposition, init type 2 and each location change. It is passed through
     * GeoHelper.fromRealCoordToMapCoord wherever it anchors the bubble.
     */
    private GeoPoint point; //中心点
    private View myposition; //自己位置的气泡标记视图
    /**
     * Heading of the last compass rotation, so each new RotateAnimation starts where the previous
     * one ended rather than from zero.
     */
    private float currentArrowDegree;

    

    /**
     * Message 0 moves the position bubble to the current point by removing it and re-adding it
     * with new map-anchored LayoutParams. It is sent from onCreate and from every location update;
     * the null check covers a message arriving before the bubble exists.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0 && myposition != null) {
                mMapView.removeView(myposition);
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        GeoHelper.fromRealCoordToMapCoord(point), 0, 0,
                        Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                mMapView.addView(myposition, lp);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setMapMode(MAP_MODE_VECTOR);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.map);

        // Navigation
        ((TextView) this.findViewById(R.id.NavigationTitle))
                .setText(this.getString(R.string.map));
        ((Button) this.findViewById(R.id.NavigationLeftButton))
                .setText(this.getString(R.string.btn_historyback));
        ((Button) this.findViewById(R.id.NavigationLeftButton))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        ((Button) this.findViewById(R.id.NavigationRightButton))
        .setText("我的位置");
((Button) this.findViewById(R.id.NavigationRightButton))
        .setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	myposition();
            }
        });


        // The starting centre comes from the most recent fix known to LocationHelper; its
        // coordinates seed point below.
        lastLocation = LocationHelper.getInstance().getMostRecentLocation();

        // Map
        mapViewRef = new SoftReference<CloudMapView>(
                (CloudMapView) findViewById(R.id.mapView));
        // The SoftReference only wraps the lookup; mMapView holds the view strongly until
        // onDestroy sets it to null.
        mMapView = mapViewRef.get();
        mMapController = mMapView.getController();
       
        // Starting zoom 15 lies inside the 10–18 range that the zoom buttons keep.
        mMapController.setZoom(15);
        zoomout = (Button) findViewById(R.id.map_zoomout);
        zoomin = (Button) findViewById(R.id.map_zoomin);
        zoomout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Level 10 is the floor, where a click only shows a toast. For example, at level
                // 11 one click zooms out to 10 and the next click shows the toast.
                if (mMapView.getZoomLevel() == 10) {
                    ToastHelper.showMessage("已经为最小视图");
                } else {
                    mMapController.zoomOut();
                }

            }

        });
        zoomin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Level 18 is the ceiling, matching the zoom-out check.
                if (mMapView.getZoomLevel() == 18) {
                    ToastHelper.showMessage("已经为最大视图");
                } else {
                    mMapController.zoomIn();
                }

            }

        });
        
		// MyPosition 视图，注意：这里是LayoutInflater inflate
		myposition = getLayoutInflater().inflate(R.layout.map_position, null);
		// For example, latitude 31.234567 becomes 31234567; any digits beyond six decimals are
		// dropped by the cast.
		point = new GeoPoint((int) (lastLocation.getLatitude() * 1E6),
				(int) (lastLocation.getLongitude() * 1E6));

		mMapController.setCenter(point);
		// The bubble is anchored at the converted coordinate with bottom-centre gravity, so its
		// lower edge sits on the position.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				GeoHelper.fromRealCoordToMapCoord(point), 0, 0,
				Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		mMapView.addView(myposition, lp);

		Bundle bundle = this.getIntent().getExtras();
		// init runs after the bubble is placed, so any centring it does replaces the initial
		// centre on the device location.
		init(bundle);

		// UI
		mLocationOverlay = new MyLocationOverlayProxy(this, mMapView);
		mMapView.getOverlays().add(mLocationOverlay);
		// Sends message 0 once the overlay is in place, taking the same path each later location
		// change uses.
		handler.sendMessage(Message.obtain(handler, 0));
		// Registers this activity in LocalMemory; onDestroy clears the entry.
		LocalMemory.getInstance().setMapAct(this);
	}

	/**
	 * Called by the "我的位置" navigation button; re-reads the latest fix and centres on its
	 * GeoHelper-converted coordinate.
	 */
	public void myposition() {
		lastLocation = LocationHelper.getInstance().getMostRecentLocation();
		point = new GeoPoint(
				(int) (lastLocation.getLatitude() * 1E6), (int) (lastLocation
						.getLongitude() * 1E6));
		mMapController.setCenter(GeoHelper.fromRealCoordToMapCoord(point));	}
    public void hideNavigation(){
    	findViewById(R.id.Navigation).setVisibility(View.GONE);
    }
    /**
     * First removes child views whose id is LinearLayoutPopup, then dispatches on map_type. Type 1
     * marks the "STATION" list. Type 2 loads route "route_id" in the background. Type 3 shows the
     * current status's guide point and text. Type 4 shows the point from "lat"/"lon" with the text
     * "destString". Any other value adds nothing.
     */
    public void init(Bundle bundle) {
        for (int i = 0; i < mMapView.getChildCount(); i++) {
            if (mMapView.getChildAt(i).getId() == R.id.LinearLayoutPopup)
                mMapView.removeViewAt(i);
        }
        type = bundle.getInt("map_type");
        if (type==1) 
        {
        	ArrayList<Station> stations=(ArrayList<Station>)bundle.getSerializable("STATION");
        	markStation(stations);
        }
        else if (type == 2) 
        {
        	// Centres on the device position while the route loads; GetRoute later recentres on
        	// the route's start.
        	point = new GeoPoint((int) (lastLocation.getLatitude() * 1E6),
					(int) (lastLocation.getLongitude() * 1E6));
        	mMapController.setCenter(GeoHelper.fromRealCoordToMapCoord(point));
        	
            long routeId = bundle.getLong("route_id");
            // The wait dialog stays up until GetRoute's onPostExecuteCore closes it.
            this.waitDialog(null, "载入中");
            new GetRoute().execute(routeId);
		} 
        else if (type==3) 
        {
        	status = UserHelper.getCurrentStatus();
        	//绘出乘车卡片
    		GeoPoint p = status.getGuidePoint();
    		mMapController.setCenter(p);
    		LayoutParams slp = new LayoutParams(LayoutParams.WRAP_CONTENT,
    				LayoutParams.WRAP_CONTENT, p, 0, 0,
    				Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

    		View popUpView = getLayoutInflater().inflate(R.layout.map_popup, null);

    		TextView lineTV = (TextView) popUpView.findViewById(R.id.PoiName);
    		lineTV.setText("目的地");

    		TextView siteTV = (TextView) popUpView.findViewById(R.id.PoiAddress);
    		siteTV.setText(status.getGuideString());
    		mMapView.addView(popUpView, slp);
		}
        else if (type==4) 
        {
        	status = UserHelper.getCurrentStatus();
        	//绘出乘车卡片
    		GeoPoint p = new GeoPoint(bundle.getInt("lat"),bundle.getInt("lon"));
    		mMapController.setCenter(p);
    		LayoutParams slp = new LayoutParams(LayoutParams.WRAP_CONTENT,
    				LayoutParams.WRAP_CONTENT, p, 0, 0,
    				Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

    		View popUpView = getLayoutInflater().inflate(R.layout.map_popup, null);

    		TextView lineTV = (TextView) popUpView.findViewById(R.id.PoiName);
    		lineTV.setText("目的地");

    		TextView siteTV = (TextView) popUpView.findViewById(R.id.PoiAddress);
    		siteTV.setText(bundle.getString("destString"));
    		mMapView.addView(popUpView, slp);
		}
    }
    

   
    @Override
    protected void onResume() {
        this.resume();
        super.onResume();
    }

    /**
     * Refreshes status, which station bubble clicks read, before turning location and compass
     * listening back on.
     */
    public void resume() {
        status = UserHelper.getCurrentStatus();
        mLocationOverlay.enableMyLocation();
        mLocationOverlay.enableCompass();
    }

    @Override
    public void onPause() {
        pause();
        super.onPause();
    }

    /**
     * Stops location and compass updates while the activity is not in the foreground; resume turns
     * them on again.
     */
    public void pause() {
        mLocationOverlay.disableMyLocation();
        mLocationOverlay.disableCompass();
    }

    /**
     * 标出选择的公交线路
     * 
     * @param stations
     */
    public void markStation(ArrayList<Station> stations) {
        // Each station recentres the map, so the last station in the list ends up centred. An
        // empty list adds nothing and leaves the centre unchanged.
        for (int i = 0; i < stations.size(); i++) {
        	Station station=stations.get(i);
            GeoPoint p = new GeoPoint(station.getLat_e6(),
                    station.getLon_e6());
            mMapController.setCenter(p);
            LayoutParams slp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, p, 0, 0,
                    Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

            View popUpView = getLayoutInflater().inflate(R.layout.map_popup,
                    null);

            TextView lineTV = (TextView) popUpView
                    .findViewById(R.id.PoiName);
            // The title shows the station's line name, shortened and formatted by Utils; the
            // address field shows the station name.
            lineTV.setText(Utils.formatSimpleName(Utils.toSimpleLineName(station.getLine())));

            TextView siteTV = (TextView) popUpView
                    .findViewById(R.id.PoiAddress);
            siteTV.setText(station.getStation());
            
            // 设置气泡浮动View点击事件
            popUpView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Clicks do nothing while the status's current_status is 0 or 1. Otherwise the
                	// click opens SignActivity with sign_type 0 and this station's line and site.
                	if(status.getCurrent_status()==0||status.getCurrent_status()==1)
                        return;
					Bundle bundle = new Bundle();
					bundle.putInt("sign_type", 0);
					bundle.putString("sign_line", station.getLine());
					bundle.putString("sign_site", station.getStation());
					MapShowActivity.this.redirect(SignActivity.class, bundle);
                }
            });
            // Recorded in popViews so onDestroy can remove exactly these bubbles.
            popViews.add(popUpView);
            mMapView.addView(popUpView, slp);
        }
    }

    /**
     * 绘制行程曲线
     * 
     */
    public class GetRoute extends BaseAsyncTask<Long, Void, Integer> {
        private Route route;

        @Override
        protected Integer doInBackground(Long... params) {
            // Runs off the UI thread and keeps the route in a field; the result is always null
            // because onPostExecuteCore reads the field instead.
            DataService ds = new DataService();
            this.route = ds.getRouteById(params[0]);
            return null;
        }

        @Override
        protected void onPostExecuteCore(Integer result) {
            MapShowActivity.this.closeWaitDialog();
            if (this.route != null) {
                // Routes whose distance is under 10 only get a toast and no drawing.
                if (this.route.getDistance() < 10) {
                    ToastHelper.showMessage("您乘车的距离太短无法绘制行程曲线");
                } else {
                    // geoData is a flat list of alternating latitude and longitude in degrees,
                    // starting with the trip's start at indexes 0 and 1. For
                    // [lat0,lng0,lat1,lng1,lat2,lng2], gps_at 2 adds the segment from (0,1) to
                    // (2,3), gps_at 4 adds the segment from (2,3) to (4,5), and 6 ends the loop.
                    List<Double> geoData = this.route.getGeoData();
                    List<Overlay> ol = mMapView.getOverlays();
                    GeoPoint startPoint = new GeoPoint(
                            Utils.toE6(geoData.get(0)),
                            Utils.toE6(geoData.get(1)));
                    mMapController.setCenter(startPoint);
                    int gps_at = 2;
                    while (gps_at < geoData.size()) {
                        double o_lat = geoData.get(gps_at - 2);
                        double o_lng = geoData.get(gps_at - 1);
                        ol.add(new MyMarkerOverlay(o_lat, o_lng, geoData
                                .get(gps_at), geoData.get(gps_at + 1)));
                        GeoPoint in = new GeoPoint(Utils.toE6(geoData
                                .get(gps_at)), Utils.toE6(geoData
                                .get(gps_at + 1)));
                        Point out = new Point();
                        mMapView.getProjection().toPixels(in, out);

                        int diff = 100;
                        if (out.x < diff
                                || out.y < diff
                                || out.x > mMapView.getWidth() - diff
                                || out.y > mMapView.getHeight() - diff)
                            mMapView.getController();
                        gps_at = gps_at + 2;
                    }
                }
            }
            // Runs after the dialog is closed and the segments are added.
            super.onPostExecuteCore(result);
        }
    }

    /**
     * 自定义自己位置标记
     * 
     * 
     */
    public class MyLocationOverlayProxy extends MyLocationOverlay {

        private Location mLocation;

        protected final Paint mPaint = new Paint();
        protected final Paint mCirclePaint = new Paint();
        private Bitmap gps_marker = null;
        private Point mMapCoords = new Point();

        /**
         * Holds runnables registered before any fix. onLocationChanged starts each one on its own
         * thread and then empties the list.
         */
        private final LinkedList<Runnable> mRunOnFirstFix = new LinkedList<Runnable>();

        public MyLocationOverlayProxy(Context context, MapView mapView) {
            super(context, mapView);
        }

        /**
         * Once a fix exists, the runnable starts at once on a new thread and true is returned;
         * otherwise it is queued and false is returned.
         */
        @Override
        public boolean runOnFirstFix(Runnable runnable) {
            boolean started = false;
            if (mLocation != null) {
                new Thread(runnable).start();
                started = true;
            } else {
                mRunOnFirstFix.addLast(runnable);
                started = false;
            }
            return started;
        }

        /**
         * Left empty, so the overlay draws no marker of its own; the inflated myposition bubble
         * shows the position instead.
         */
        @Override
        protected void drawMyLocation(Canvas canvas, MapView mapView,
                Location lastFix, GeoPoint myLocation, long when) {
        }

        @Override
        public void onLocationChanged(Location location) {
            // Updates the activity's lastLocation and point, so the bubble and later re-centring
            // use this fix.
            lastLocation = location;
            point = new GeoPoint((int) (location.getLatitude() * 1E6),
                    (int) (location.getLongitude() * 1E6));
            mLocation = location;
            for (Runnable runnable : mRunOnFirstFix) {
                new Thread(runnable).start();
            }
            mRunOnFirstFix.clear();
            // Message 0 re-anchors the bubble at the new point on the handler's thread.
            handler.sendMessage(Message.obtain(handler, 0));
            super.onLocationChanged(location);
        }

        @Override
        public void onSensorChanged(int sensor, float[] values) {
            // values[0] is used as a heading in degrees. The bubble rotates about its own centre
            // over 200 ms from the previous heading; for example, going from 90 to 120 animates
            // through 30 degrees.
            float degree = values[0];

            RotateAnimation ra = new RotateAnimation(currentArrowDegree, degree,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(200);
            myposition.startAnimation(ra);
            currentArrowDegree = degree;
            super.onSensorChanged(sensor, values);
        }

    }

    /**
     * Draws one route point as a blue dot of radius 6 px, plus a 12 px line from the previous
     * point. The two-argument constructor leaves the previous point at 0,0.
     */
    class MyMarkerOverlay extends Overlay {
        double at_lat;
        double at_lng;
        double old_at_lat;
        double old_at_lng;

        MyMarkerOverlay(double _lat, double _lng) {
            this.at_lat = _lat;
            this.at_lng = _lng;
        }

        MyMarkerOverlay(double o_lat, double o_lng, double _lat, double _lng) {
            this.old_at_lat = o_lat;
            this.old_at_lng = o_lng;
            this.at_lat = _lat;
            this.at_lng = _lng;
        }

        @Override
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
                long when) {
            super.draw(canvas, mapView, shadow);
            if (!shadow) {
                // Both ends are converted to microdegrees and through GeoHelper, then projected on
                // every draw, so the segment follows pans and zooms.
                GeoPoint oin = GeoHelper.fromRealCoordToMapCoord(new GeoPoint(
                        (int) (old_at_lat * 1E6), (int) (old_at_lng * 1E6)));
                GeoPoint in = GeoHelper.fromRealCoordToMapCoord(new GeoPoint(
                        (int) (at_lat * 1E6), (int) (at_lng * 1E6)));
                Point outold = new Point();
                mapView.getProjection().toPixels(oin, outold);
                Point out = new Point();
                mapView.getProjection().toPixels(in, out);

                int r = 6;

                Paint p = new Paint();
                p.setColor(Color.BLUE);
                p.setAntiAlias(true);

                RectF oval = new RectF(out.x - r, out.y - r, out.x + r, out.y
                        + r);
                canvas.drawOval(oval, p);

                Paint paintLine = new Paint();
                paintLine.setColor(Color.BLUE);
                /* 粗细 */
                paintLine.setStrokeWidth((float) 12.0);
                paintLine.setStyle(Paint.Style.FILL);
                // The line is drawn only if the ends differ by more than 2 px on either axis. Very
                // close points, as at low zoom, show just their dots.
                if (Math.abs(outold.x-out.x)>2||Math.abs(outold.y-out.y)>2)
                canvas.drawLine(outold.x, outold.y, out.x, out.y, paintLine);
            }
            return true;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        ToastHelper.showError("GCGC");
        super.finalize();
    }

 
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops location and compass updates and drops the overlay, handler and LocalMemory
        // references.
        mLocationOverlay.disableMyLocation();
        mLocationOverlay.disableCompass();
        mLocationOverlay = null;
        handler = null;
        LocalMemory.getInstance().setMapAct(null);
        
        // Each removal is wrapped on its own, so one failure neither skips the remaining bubbles
        // nor the clear below.
        for(View view:popViews)
        {
            try {
               mMapView.removeView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        try {
            mMapView.clear();
            mMapView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
