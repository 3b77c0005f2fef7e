/*
 * Gathers the app's data access behind one object. Server calls post a relative endpoint path,
 * with parameters built by HttpHelper.toParam, and return HttpHelper's JSONObject unchanged. Local
 * city, line, sign, route and search-history data is read and written through a single
 * DatabaseHelper. Several remote fetches have local counterparts, such as getLinesFromRemote
 * alongside putLines and getLines. getWeather is the one method that parses a response itself,
 * reading an XML document by fixed element positions into a Weather.
 */
package com.syrolia.chengchebao.service;

import com.syrolia.chengchebao.cond.LineList;
import com.syrolia.chengchebao.cond.MessageGet;
import com.syrolia.chengchebao.cond.MessageSend;
import com.syrolia.chengchebao.cond.Relation;
import com.syrolia.chengchebao.cond.Sign;
import com.syrolia.chengchebao.cond.SignAdvance;
import com.syrolia.chengchebao.cond.SignList;
import com.syrolia.chengchebao.cond.StationNearby;
import com.syrolia.chengchebao.cond.UserLogin;
import com.syrolia.chengchebao.cond.UserModify;
import com.syrolia.chengchebao.cond.UserRegister;
import com.syrolia.chengchebao.helper.DatabaseHelper;
import com.syrolia.chengchebao.helper.HttpHelper;
import com.syrolia.chengchebao.model.City;
import com.syrolia.chengchebao.model.Line;
import com.syrolia.chengchebao.model.LineDetail;
import com.syrolia.chengchebao.model.Route;
import com.syrolia.chengchebao.model.Search;
import com.syrolia.chengchebao.model.Weather;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Its only state is the database helper taken when the object is constructed.
 */
public class DataService {

    /**
     * Endpoint paths are relative and are handed to HttpHelper unchanged.
     */
    private static final String url_user_register = "user/register-j/";
    private static final String url_user_login = "user/login-j/";
    private static final String url_user_logout = "user/logout-j/";
    private static final String url_user_autologin = "user/autologin-j/";
    private static final String url_user_modify = "user/moduser-j/";

    private static final String url_relation_others = "relation/others-j/";
	
    private static final String url_msg_send = "msg/send-j/";
    private static final String url_msg_update = "msg/update-j/";
    private static final String url_msg_remove = "msg/remove-j/";
    private static final String url_msg_clear = "msg/clear-j/";

    private static final String url_user_sign_list = "sign/user-j/";
    private static final String url_sign_put = "sign/put-j/";
    private static final String url_sign_list = "sign/list-j/";
    final static private String url_line_list = "bus/lines-j/";
    final static private String url_station_list = "bus/stations-j/";
    final static private String url_station_nearby = "bus/nearby-j/";

    final static private String url_photo_upload = "photo/upload-j/";
  /**
   * Absolute and ending in separators, so getWeather can append the coordinates directly as
   * lat,lng.
   */
  private static final String url_get_weather = "http://www.google.com/ig/api?hl=zh-cn&weather=,,,";


    private DatabaseHelper helper = DatabaseHelper.getInstance();

    /**
     * register, usermodify, login and autologin pass a trailing true to HttpHelper; logout and the
     * other calls omit it.
     */
    public JSONObject register(UserRegister user) {
      return HttpHelper.postRequestForJSON(url_user_register, HttpHelper.toParam(user), true);
    }

    public JSONObject usermodify(UserModify user) {
      return HttpHelper.postRequestForJSON(url_user_modify, HttpHelper.toParam(user), true);
    }

    public JSONObject login(UserLogin user) throws IOException {
        return HttpHelper.postRequestForJSON(url_user_login, HttpHelper.toParam(user), true);
    }

    public JSONObject autologin() throws IOException {
        return HttpHelper.postRequestForJSON(url_user_autologin, null, true);
    }

    public JSONObject logout() throws IOException {
        return HttpHelper.postRequestForJSON(url_user_logout, null);
    }

    public List<City> getProvinces(){
      return helper.getProvinces();
    }

    public List<City> getCities(long provinceId){
      return helper.getCities(provinceId);
    }

    public  City getCityById(long cityId){
      return helper.getCityById(cityId);
    }


    public String getProvinceByCityId(long cityId){
      return helper.getProvinceByCityId(cityId);
    }



    public JSONObject getOtherUsers(Relation cond){
        return HttpHelper.postRequestForJSON(url_relation_others, HttpHelper.toParam(cond));
    }
    
    //Message

    public JSONObject sendmessage(MessageSend msgSend) {
        return HttpHelper.postRequestForJSON(url_msg_send, HttpHelper.toParam(msgSend));
    }

    public JSONObject getmessages(MessageGet msgGet) {
        return HttpHelper.postRequestForJSON(url_msg_update, HttpHelper.toParam(msgGet), 600000);
    }
    
    public JSONObject removemessage(long msgid) {      
    	// The single id is sent under the parameter name msg_ids.
    	return HttpHelper.postRequestForJSON(url_msg_remove, HttpHelper.toParam("msg_ids", msgid ));
    }
    
   public JSONObject clearmessage(long userid) {
        return HttpHelper.postRequestForJSON(url_msg_clear, HttpHelper.toParam("c_user_id", userid) );
    }

    ////////////// sign Network//////
    public JSONObject putsign(Sign sign)    {
      // Both putsign overloads post to the same endpoint with toParam's flag set to true, as
      // listsign and listusersign also do.
      return HttpHelper.postRequestForJSON(url_sign_put, HttpHelper.toParam(sign, true));
    }

    public JSONObject putsign(SignAdvance sign)    {
      return HttpHelper.postRequestForJSON(url_sign_put, HttpHelper.toParam(sign, true));
    }

    public void updateLocalHistory(Sign _sign)    {
        // A Sign updates both the bus records and the habit history; the SignAdvance overload
        // below updates only the habit history.
        helper.updateBuses(_sign);
        helper.putHabit(_sign);
    }

    public void updateLocalHistory(SignAdvance _sign)    {
        helper.putHabit(_sign);
    }



    ////////////////////local Sign
    public List<Sign> getPossibleSign(long city_id, int latE6,
                                      int lngE6){
        // Reads only the local database; no request is sent.
        return helper.getPossibleSign(city_id, latE6, lngE6);
    }

    public JSONObject listsign(SignList cond){
      return HttpHelper.postRequestForJSON(url_sign_list, HttpHelper.toParam(cond, true));
    }

    public JSONObject listusersign(SignList cond){
        return HttpHelper.postRequestForJSON(url_user_sign_list, HttpHelper.toParam(cond, true));
    }



    public List<com.syrolia.chengchebao.model.Sign> listLocalSign(SignList cond){
        // Returns the model Sign, not the cond Sign imported above, which is why the type is
        // written with its full name.
        return helper.getSigns(cond);
    }

    public void putLocalSign(List<com.syrolia.chengchebao.model.Sign> signs){
        helper.putSigns(signs);
    }



    //////////////////Lines //////
    public JSONObject getLinesFromRemote(long city_id)    {
        return HttpHelper.postRequestForJSON(url_line_list, HttpHelper.toParam("city_id",city_id));
    }

     public void putLines(List<Line> lines,  long city_id) {
      // Local only; getLines reads the lines back by city and line name.
      helper.putLines(lines, city_id);

     }

     public boolean needSyncLine(long city_id) {
        // True only when the stored version for the city is 0; any other version returns false.
        return (helper.getVersion(city_id) == 0);
     }

     public List<Line> getLines(long city_id, String line_name) {
       return helper.getLines(city_id, line_name);
     }

     public  JSONObject getStationsFromRemote(LineList cond) {
       return HttpHelper.postRequestForJSON(url_station_list, HttpHelper.toParam(cond));
     }

     public LineDetail getLineDetailFromLocal(LineList cond) {
       // Unpacks the condition's city id and line for the helper; the plural variant below asks
       // the helper for a list using the same two arguments.
       return helper.getLineDetail(cond.getCity_id(), cond.getLine());
     }

    public List<LineDetail> getLineDetailsFromLocal(LineList cond) {
      return helper.getLineDetails(cond.getCity_id(), cond.getLine());
    }

    public void putLineDetail(LineDetail line, long city_id, String line_name) {
      helper.putLineDetail(line, city_id, line_name);
    }

    //////////////////staton //////
    public JSONObject getNearbyStation(StationNearby cond){
      return HttpHelper.postRequestForJSON(url_station_nearby, HttpHelper.toParam(cond));
    }

    //upload photo

     public JSONObject uploadPhoto(String filename, Map<String, String> param) throws IOException {
        // Unlike most methods here, this one declares the IOException that HttpHelper.uploadPhoto
        // can throw.
        return  HttpHelper.uploadPhoto(url_photo_upload, filename, param);
     }

    public void putRoute(Route route){
      // Routes go to the local database; no endpoint in this class handles them.
      helper.putRoute(route);
    }

    public List<Route> getRouteList(){
        return helper.getRouteList();
    }

    public Route getRouteById(long id){
        return helper.getRoute(id);
    }

    public void putSearchHistory(Search s, int type){
        // type selects which history the search is stored in, and getSearchHistory reads back with
        // the same values.
        helper.putSearch(s, type);
    }

    public List<Search> getSearchHistory(int type){
      return  helper.getSearchHistory(type);
    }

    public Weather getWeather(long lat,  long lng){

      // With lat 1 and lng 2, the URL ends in ",,,1,2".
      String url = url_get_weather + lat + "," + lng;
      Document doc = HttpHelper.getResponseForDom(url);

      try {
          // Reads children by position, not by tag: child 0 is the condition, 2 the temperature, 3
          // the humidity, 4 the icon URL and 5 the wind, each taken from its first attribute.
          // Child 1 is not read. A null document or any missing node throws inside the try, and
          // the method returns null.
          NodeList nodes = doc.getElementsByTagName("current_conditions").item(0).getChildNodes();
          String condition;
          String temp;
          String humidity;
          String _image;
          String wind;
          condition = nodes.item(0).getAttributes().item(0).getNodeValue();
          temp = nodes.item(2).getAttributes().item(0).getNodeValue();
          humidity = nodes.item(3).getAttributes().item(0).getNodeValue();
          _image = nodes.item(4).getAttributes().item(0).getNodeValue();
          wind = nodes.item(5).getAttributes().item(0).getNodeValue();
          Weather w = new Weather();
          w.setTemp(temp);
          w.setWind(wind);
          w.setHumidity(humidity);
          w.setCondition(condition);
          w.setType(Weather.urlToType(_image));

          //next 4days
          NodeList nodes_next = doc.getElementsByTagName("forecast_conditions");

          List<Weather.Forecast> fl = new ArrayList<Weather.Forecast>();
          // Reads exactly the first four forecast_conditions elements. If there are fewer than
          // four, item(i) is null, the call on it throws, and the whole result becomes null.
          // Within each element, children 0 to 4 are the day name, low, high, icon and condition.
          for (int i = 0; i < 4; i++) {
              Node node = nodes_next.item(i);
              NodeList childNodes = node.getChildNodes();
              Node _name = childNodes.item(0).getAttributes().item(0);
              Node _tlow = childNodes.item(1).getAttributes().item(0);
              Node _thigh = childNodes.item(2).getAttributes().item(0);
              Node _icon = childNodes.item(3).getAttributes().item(0);
              Node _condition = childNodes.item(4).getAttributes().item(0);

              Weather.Forecast f = w.getForecastInstance();
              f.setCondition(_condition.getNodeValue());
              f.setDayOfWeek(_name.getNodeValue());
              f.setTempLow(_tlow.getNodeValue());
              f.setTempHigh(_thigh.getNodeValue());
              f.setType(Weather.urlToType(_icon.getNodeValue()));

              fl.add(f);

          }
          w.setForecasts(fl);

          return w;

      }catch (Exception e){
        e.printStackTrace();
        return null;
      }


    }
}
