/*
 * Keeps one shared device position fed by the platform LocationManager's GPS and network providers
 * and by LocationService, and adds distance and bearing helpers over E6 coordinates. init()
 * fetches the LocationManager, records which providers are enabled and registers the two
 * listeners. getLocation and getMostRecentLocation read each provider's last known fix, prefer the
 * newer one and merge it through updateMostRecentLocation. The listeners merge into the same
 * mostRecentLocation and forward to the registered LocationChangeListener. bestProvider follows
 * the kept fix and drives getLocationType and getCoordType.
 */
package com.syrolia.ui.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import com.syrolia.chengchebao.service.LocationService;
import com.syrolia.ui.base.CloudApp;
import com.syrolia.ui.util.Utils;
import com.sydedex.mapapi.GeoPoint;

public class LocationHelper {

  private LocationMessageListener onMsgListener;

  private LocationChangeListener onLocationChangeListener;

  public interface LocationMessageListener {
    void showPrompt(String msg);
  }

  public interface LocationChangeListener {
    public void onLocationChanged(Location location);
  }

  private LocationManager locationManager;

  /**
   * The fix kept across all sources; it is null until one arrives, which is why
   * getMostRecentLocation falls back to dummyLocation.
   */
  private Location mostRecentLocation;

  /**
   * Provider of the kept fix; while it is PROVIDER_NONE, getLocationType and getCoordType both
   * return 0.
   */
  private String bestProvider = PROVIDER_NONE;

  /**
   * When true, each provider listener drops onLocationChangeListener and unregisters itself after
   * one fix; start sets this flag and stop resets it to true.
   */
  private boolean autoRemoveListener = true;

  private LocationService locationService;

  public final static String KEY_OF_CENTER_LAE6 = "center_la_e6";
  public final static String KEY_OF_CENTER_LOE6 = "center_lo_e6";
  public final static String KEY_OF_DISTANCE = "distance";

  public static int COORD_TYPE_MAP = 0;
  public static int COORD_TYPE_SATELLITE = 0;
  public static int COORD_TYPE_GPS = 2;
  // 此用户坐标为无线 网络坐标，基站和WIFI定位时使用
  public static int COORD_TYPE_NETWORK = 1;
  public final static String PROVIDER_NONE = "";

  private boolean serviceReady = false;// 定位服务是否就绪。不可用时，不用做任何运算。
  private boolean gps_enabled = false;// 是否使用gps
  private boolean network_enabled = false;// 是否使用network

  // 最小定位间隔时间，单位ms
  private static final long mLocationUpdateMinTime = 1000;// 默认：1秒
  // 最小定位偏移距离，单位:米
  private static final float mLocationUpdateMinDistance = 2;// 默认：2米
  // 定位时间过期，满15分钟强制更新
  private static final int LOCATION_OUT_OF_DATE_VALUE = 1000 * 60 * 15; // 15分钟

  /**
   * Returned instead of null when no fix is known; distance(long,long) recognizes it by its
   * "empty" provider and returns -1 rather than measuring from 0,0.
   */
  private Location dummyLocation = new Location("empty");

  public static LocationHelper _global_helper;

  static {
    _global_helper = new LocationHelper();
  }

  public static LocationHelper getInstance() {
    return _global_helper;
  }

  public LocationHelper() {
    // Every fix LocationService reports replaces mostRecentLocation outright, skipping the time
    // check that updateMostRecentLocation applies.
    locationService = LocationService.getInstance();
    locationService.setOnNewLocationListener(new LocationService.OnNewLocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        mostRecentLocation = location;
        bestProvider = mostRecentLocation.getProvider();
      }
    });
  }

  /**
   * With isUseCallback false, the newer last-known fix is merged and sent to listener at once,
   * then the listener is cleared; with true, it stays set so a provider listener registered by the
   * trailing init() delivers the fix later. When neither provider has a last-known fix, any
   * previously kept fix is sent regardless of the flag. locationManager is only set by init(), so
   * on a fresh helper the first call takes the outer else branch.
   */
  public void getLocation(LocationChangeListener listener, boolean isUseCallback) {
    onLocationChangeListener = listener;
    Location gps_loc = null;
    Location net_loc = null;

    Location fina_loc = null;

    if (locationManager != null) {
      if (gps_enabled) {
        gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      }

      if (network_enabled) {
        net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      }

      if (gps_loc != null && net_loc != null) {
        long gpsTime = gps_loc.getTime();
        long netTime = net_loc.getTime();

        // Ties go to the network fix: with both times at 5000 ms, gpsTime > netTime is false.
        if (gpsTime > netTime) {
          fina_loc = gps_loc;
        } else {
          fina_loc = net_loc;
        }

        updateMostRecentLocation(fina_loc);
        if (!isUseCallback) {
          onLocationChangeListener.onLocationChanged(mostRecentLocation);
          onLocationChangeListener = null;
        }
        init();
      } else {
        if (net_loc == null && gps_loc != null) {
          fina_loc = gps_loc;
          updateMostRecentLocation(fina_loc);
          if (!isUseCallback) {
            onLocationChangeListener.onLocationChanged(mostRecentLocation);
            onLocationChangeListener = null;
          }
          init();
        } else if (gps_loc == null && net_loc != null) {
          fina_loc = net_loc;
          updateMostRecentLocation(fina_loc);
          if (!isUseCallback) {
            onLocationChangeListener.onLocationChanged(mostRecentLocation);
            onLocationChangeListener = null;
          }
          init();
        } else {
          // A null argument makes updateMostRecentLocation ask LocationService.getLocationFromCell
          // and leave the field unchanged, so only an earlier fix can be delivered here.
          updateMostRecentLocation(null);
          if (mostRecentLocation != null) {
            onLocationChangeListener.onLocationChanged(mostRecentLocation);
          }
          onLocationChangeListener = null;
          init();
        }
      }
    } else {
      // The listener is not cleared on this path, so a provider fix after the init() below can
      // reach it too.
      updateMostRecentLocation(null);
      if (mostRecentLocation != null) {
        onLocationChangeListener.onLocationChanged(mostRecentLocation);
      }
      init();
    }
  }

  /**
   * Fetches the LocationManager once and reports an event if it is unavailable. It then re-reads
   * both provider flags and registers a listener for each enabled provider, with updates at least
   * 1000 ms and 2 m apart.
   */
  public void init() {
    CloudApp app = (CloudApp) CloudApp.getContext();

    if (locationManager == null) {
      locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    if (locationManager == null) {
      serviceReady = false;
      UmengHelper.onEvent(CloudApp.getContext(), "event_location_service_not_ready");
    } else {

      serviceReady = true;

      // If isProviderEnabled throws, the flag keeps its previous value instead of becoming false.
      try {
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      } catch (Exception ex) {
      }

      try {
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      } catch (Exception ex) {
      }

      if (gps_enabled || network_enabled) {

        if (gps_enabled) {
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
              mLocationUpdateMinTime, mLocationUpdateMinDistance, locationListenerGps);
        }
        if (network_enabled) {
          locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
              mLocationUpdateMinTime, mLocationUpdateMinDistance, locationListenerNetwork);
        }
      }
    }

  }

  /**
   * A null loc, or no LocationManager, triggers a cell lookup in LocationService and leaves the
   * state unchanged. The first fix is taken as is. A later fix replaces the current one only if it
   * is at least as new, unless checkFixedLocation flags it. In that case updateLocation's result
   * decides: 0 applies the same time rule, 1 swaps in LocationService's cell-derived position, and
   * any other value discards the fix and leaves bestProvider untouched.
   */
  private void updateMostRecentLocation(Location loc) {

    if (!serviceReady || loc == null) {
      locationService.getLocationFromCell();
      return;
    }

    if (mostRecentLocation == null) {
      mostRecentLocation = loc;
    } else {

      boolean fromCell = locationService.checkFixedLocation(loc, network_enabled);

      if (fromCell) {
        boolean isGpsWork = false;
        if ((LocationManager.GPS_PROVIDER.equals(loc.getProvider()) && !network_enabled)) {
          isGpsWork = true;
        }
        int ret = locationService.updateLocation(loc, isGpsWork);

        if (ret == 0) {
          if (mostRecentLocation.getTime() <= loc.getTime()) {
            mostRecentLocation = loc;
          }
        } else if (ret == 1) {
          mostRecentLocation = locationService.getLocationFromRecentCellInfo();
        } else {
          return;
        }
      } else {
        if (mostRecentLocation.getTime() <= loc.getTime()) {
          mostRecentLocation = loc;
        }
      }
    }
    bestProvider = mostRecentLocation.getProvider();
  }

  /**
   * Synchronous variant of getLocation: it runs init() first so the flags are current, then merges
   * the newer last-known fix without calling any listener.
   */
  public Location getMostRecentLocation() {
    Location gps_loc = null;
    Location net_loc = null;

    init();
    
    Location fina_loc = null;

    if (gps_enabled) {
      gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    if (network_enabled) {
      net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    if (gps_loc != null && net_loc != null) {
      long gpsTime = gps_loc.getTime();
      long netTime = net_loc.getTime();

      if (gpsTime > netTime) {
        fina_loc = gps_loc;
      } else {
        fina_loc = net_loc;
      }
      updateMostRecentLocation(fina_loc);
      return mostRecentLocation;
    }

    if (gps_loc != null) {
      fina_loc = gps_loc;
      updateMostRecentLocation(fina_loc);
    } else if (net_loc != null) {
      fina_loc = net_loc;
      updateMostRecentLocation(fina_loc);
    } else {
      updateMostRecentLocation(null);
    }

    return mostRecentLocation == null ? dummyLocation : mostRecentLocation;
  }

  /**
   * Passing false keeps both provider listeners and onLocationChangeListener active for every fix
   * until stop().
   */
  public void start(boolean autoRemoveListener) {
    this.autoRemoveListener = autoRemoveListener;
    init();
  }

  /**
   * Maps bestProvider to 1 for GPS, 2 for network and 0 for any other name.
   */
  public int getLocationType() {
    int ret;
    if (LocationManager.GPS_PROVIDER.equals(bestProvider)) {
      ret = 1;
    } else if (LocationManager.NETWORK_PROVIDER.equals(bestProvider)) {
      ret = 2;
    } else {
      ret = 0;
    }

    return ret;
  }

  /**
   * The numbering differs from getLocationType: here GPS gives COORD_TYPE_GPS (2) and network
   * gives COORD_TYPE_NETWORK (1).
   */
  public int getCoordType() {
    int ret;
    if (LocationManager.GPS_PROVIDER.equals(bestProvider)) {
      ret = COORD_TYPE_GPS;
    } else if (LocationManager.NETWORK_PROVIDER.equals(bestProvider)) {
      ret = COORD_TYPE_NETWORK;
    } else {
      ret = 0;
    }
    return ret;
  }

  /**
   * Relies on init() having run, since locationManager is only assigned there.
   */
  public void stop() {
    locationManager.removeUpdates(locationListenerGps);
    locationManager.removeUpdates(locationListenerNetwork);
    autoRemoveListener = true;
  }

  public void setOnMsgListener(LocationMessageListener l) {
    this.onMsgListener = l;
  }

  public void setOnLocationChangeListener(LocationChangeListener listener) {
    onLocationChangeListener = listener;
  }

  public String getCurrentBestLocationProvider() {
    return bestProvider;
  }

  public static int distance(GeoPoint pointFrom, GeoPoint pointTo) {
    return distance(pointFrom.getLatitudeE6(), pointFrom.getLongitudeE6(), pointTo.getLatitudeE6(),
        pointTo.getLongitudeE6());
  }

  /**
   * Converts E6 values to degrees (39900000 becomes 39.9) and rounds Location.distanceBetween's
   * result to whole metres, so 1234.6 becomes 1235.
   */
  public static int distance(long fromLatitudeE6, long fromLongitudeE6, long toLatitudeE6,
      long toLongitudeE6) {
    // 参数为1E6倍的度，结果是米
    double fromLatitude = fromLatitudeE6 / 1E6;
    double fromLongitude = fromLongitudeE6 / 1E6;
    double toLatitude = toLatitudeE6 / 1E6;
    double toLongitude = toLongitudeE6 / 1E6;
    float[] results = new float[1];
    Location.distanceBetween(fromLatitude, fromLongitude, toLatitude, toLongitude, results);
    float ret = results[0];
    return Math.round(Math.abs(ret));
  }

  /**
   * This goes through getMostRecentLocation, so it also runs init() and may register the provider
   * listeners.
   */
  public static int distance(long latitudeE6, long longitudeE6) {
    Location loc = getInstance().getMostRecentLocation();

    boolean noLoc = true;
   
    if (loc != null && (!"empty".equals(loc.getProvider()))) {
      noLoc = false;
    } else {
      noLoc = true;
    }
    int dis = -1;

    if (!noLoc) {
      dis = distance(Utils.toE6(loc.getLatitude()), Utils.toE6(loc.getLongitude()), latitudeE6,
          longitudeE6);
    }
    return dis;
  }

  /**
   * Above 1000 m the value is shown in kilometres, so 2500 becomes formatDecimal(2.5) + "km";
   * exactly 1000 stays "1000m".
   */
  public static String formatDistance(int dis) {
    String value;
    if (dis > 1000) {
      value = Utils.formatDecimal(dis / 1000D) + "km";
    } else {
      value = dis + "m";
    }

    return value;
  }

  /**
   * 求另一个点 到北极点的夹角，顺时针 0度为正上方
   */
  public static float getDegreeToNorth(GeoPoint local, GeoPoint target) {

    // NStoPoint is the north-south leg along the local longitude; EWtoPoint is the east-west leg
    // along the target latitude.
    double NStoPoint =
        distance(target.getlongLatitudeE6(), local.getlongLongitudeE6(), local.getlongLatitudeE6(),
            local.getlongLongitudeE6());
    double EWtoPoint =
        distance(target.getlongLatitudeE6(), local.getlongLongitudeE6(), target.getlongLatitudeE6(),
            target.getlongLongitudeE6());

    // The atan of the leg ratio gives 0 to 90 degrees from the north axis (100 m and 100 m give
    // 45). If the points share a latitude or a longitude, no quadrant branch below matches and
    // this value is returned as is.
    float degree = (float) (Math.atan(EWtoPoint / NStoPoint) / Math.PI * 180);

    // 另一个点在右上角
    if (target.getlongLongitudeE6() > local.getlongLongitudeE6()
        && target.getlongLatitudeE6() > local.getlongLatitudeE6()) {

    }
    // 另一个点在右下角
    else if (target.getlongLongitudeE6() > local.getlongLongitudeE6()
        && target.getlongLatitudeE6() < local.getlongLatitudeE6()) {
      // The angle is measured back from south, so 30 becomes 150; the other quadrants give 210 and
      // 330.
      degree = 180f - degree;
    }
    // 另一个点在左下角
    else if (target.getlongLongitudeE6() < local.getlongLongitudeE6()
        && target.getlongLatitudeE6() < local.getlongLatitudeE6()) {
      degree = 180f + degree;
    }
    // 另一个点在左上角
    else if (target.getlongLongitudeE6() < local.getlongLongitudeE6()
        && target.getlongLatitudeE6() > local.getlongLatitudeE6()) {
      degree = 360f - degree;
    }

    return degree;
  }

  public static GeoPoint toGeoPoint(Location loc) {
    GeoPoint point = new GeoPoint(Utils.toE6(loc.getLatitude()), Utils.toE6(loc.getLongitude()));
    return point;
  }

  /**
   * A GPS fix also stops network updates until init() registers them again. The caller receives
   * the raw fix, not the merged one.
   */
  LocationListener locationListenerGps = new LocationListener() {
    public void onLocationChanged(Location location) {
      updateMostRecentLocation(location);

      locationManager.removeUpdates(locationListenerNetwork);

      if (onLocationChangeListener != null) {
        onLocationChangeListener.onLocationChanged(location);
      }

      if (autoRemoveListener) {
        onLocationChangeListener = null;
        locationManager.removeUpdates(this);
      }
    }

    public void onProviderDisabled(String provider) {

    }

    public void onProviderEnabled(String provider) {

    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
  };

  /**
   * Same flow as the GPS listener, but GPS updates keep running.
   */
  LocationListener locationListenerNetwork = new LocationListener() {
    public void onLocationChanged(Location location) {
      TelephonyManager tm =
          (TelephonyManager) CloudApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);

      CellLocation cellLocation = tm.getCellLocation();

      updateMostRecentLocation(location);

      if (onLocationChangeListener != null) {
        onLocationChangeListener.onLocationChanged(location);
      }

      if (autoRemoveListener) {
        onLocationChangeListener = null;
        locationManager.removeUpdates(this);
      }
    }

    public void onProviderDisabled(String provider) {

    }

    public void onProviderEnabled(String provider) {

    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
  };
}
