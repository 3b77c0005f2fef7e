/*
 * Keeps typed settings as text rows in a local SQLite table named config, each row scoped by the
 * instance's email and a key. Every typed put turns the value into a string and goes through
 * putStringValue, which looks the key up with getRaw and then either inserts a row or updates the
 * found one. Every typed get goes through getStringValue, which writes the default back when the
 * key is missing and then parses the text. putObjectValue and getObjectValue map a bean's declared
 * fields to keys through getX/setX accessor pairs, storing lists as serialized Base64 text. The
 * static methods forward to one shared instance, globalConfig.
 */
package com.syrolia.chengchebao.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrolia.chengchebao.helper.DatabaseHelper;
import com.syrolia.ui.util.AutoLog;
import com.syrolia.ui.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Instances carry their own email scope and database helper, but the static methods and the typed
 * writes inside putObjectValue go through globalConfig.
 */
@Deprecated
public class Config {

    /**
     * Created when the class initialises, so DatabaseHelper.getInstance() runs at that point.
     * putObjectValue writes through this instance whichever instance it was called on, so those
     * rows get globalConfig's email scope.
     */
    private static Config globalConfig = new Config();
    /**
     * Holds the row id and the stored text from one lookup, so a caller can update that row in
     * place by id.
     */
    private class GetRawReturn{
        public int id;
        public String value;
    }

    /**
     * Scope for every row this instance reads or writes: the same key under a different email is a
     * separate row. It starts empty and nothing in this class assigns it.
     */
    String email= "";


    /**
     * Skips zero and empty values, so a bean's unset numbers and blank strings leave the existing
     * rows untouched.
     */
    public void putObjectValue(Object o) {
        putObjectValue(o, false);
    }


    /**
     * Walks only the object's own declared fields, not inherited ones. A field is written under
     * its own name only when it has a public getter and a public setter that takes the field's
     * type. With putZero false, values of 0, 0.0 and empty text are skipped; with putZero true
     * they overwrite the stored value. All writes share one transaction, which is marked
     * successful at the end even if some fields failed.
     */
    public void putObjectValue(Object o, boolean putZero) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        Class objectClz = o.getClass();
        Field[] fields = objectClz.getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            String name = field.getName();
            Class fieldClz = field.getType();
            // Only the first letter is capitalised: a field named speedLimit gives getSpeedLimit
            // and setSpeedLimit.
            String first = name.substring(0, 1).toUpperCase();
            String getName  = "get" + first + name.substring(1);
            String setName  = "set" + first + name.substring(1);

            try{
                // Either lookup throws when the accessor is missing or not public; the catch below
                // then skips just this field and the loop goes on.
                Method get = objectClz.getMethod(getName);
                Method set = objectClz.getMethod(setName, fieldClz);
                Class paramClz = set.getParameterTypes()[0];
                Object v = get.invoke(o);
                if(v!= null){
                    if(v instanceof Integer){
                        if(((Integer)v).intValue() != 0 || putZero){
                            globalConfig.putIntValue(db, name, (Integer)v);
                        }
                    }else if(v instanceof Long){
                        if(((Long)v).longValue() != 0 || putZero){
                          globalConfig.putLongValue(db, name, (Long)v);
                        }
                    }else if(v instanceof Double){
                        if(((Double)v).doubleValue() != 0.0 || putZero){
                          globalConfig.putDoubleValue(db, name, (Double)v);
                        }
                    }else if(v instanceof Float){
                        // A float is widened and stored through putDoubleValue, so the stored text
                        // is the double form of the float value.
                        if(((Float)v).floatValue() != 0.0 || putZero){
                            globalConfig.putDoubleValue(db, name, (Float)v);
                        }
                    }else if(v instanceof String){
                        if(!"".equals(v) || putZero){
                          globalConfig.putStringValue(db, name, (String)v);
                        }
                    }else if(v instanceof Boolean){
                        // A Boolean never equals the empty string, so this branch writes true and
                        // false alike, whatever putZero is.
                        if(!"".equals(v) || putZero){
                          globalConfig.putBooleanValue(db, name, (Boolean)v);
                        }
                    }else if(v instanceof ArrayList){
                        // Lists ignore putZero: putArrayList stores an empty list, or one that
                        // fails to serialise, as empty text.
                        putArrayList(name, (ArrayList) v);
                    }

                }else{
                    // A null String property is stored as empty text; null values of any other
                    // type leave their row as it was.
                    if( paramClz == String.class ){
                            putString(name, "");
                    }
                }

            }catch(Exception e){
              // Any reflection or database error is confined to the current field.
              e.printStackTrace();
            }
        }

        // Marked successful unconditionally, because per-field failures are already caught inside
        // the loop.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Builds a fresh instance with the no-argument constructor. Each declared field that has a
     * matching setter is filled from the stored value of the same name, with defaults of 0, 0.0,
     * false or empty text when the key is absent. Each read goes through getStringValue, so
     * missing keys are written with those defaults as a side effect. Returns null only if
     * construction fails; a per-field error is logged and that field keeps its constructor value.
     * Fields of other types, float included, are not set.
     */
    public <T> T getObjectValue(Class <T> objectClz) {
        T o = null;
        try{
          o = objectClz.newInstance();

          Field[] fields = objectClz.getDeclaredFields();

          for (int i = 0; i < fields.length; i++) {
              Field field = fields[i];
              String name = field.getName();
              String first = name.substring(0, 1).toUpperCase();
              String setName  = "set" + first + name.substring(1);
              try{
                  Class fieldClz = field.getType();
                  // The setter must take exactly the field's declared type, so a field declared
                  // int needs setX(int).
                  Method set = objectClz.getMethod(setName, fieldClz);

                  if(fieldClz == String.class){
                      // The static getters read through globalConfig, not through this instance.
                      set.invoke(o, getString(name, ""));
                  }else if(fieldClz == Integer.class || fieldClz == int.class){
                      set.invoke(o, getInt(name, 0));
                  }else if( fieldClz == Long.class || fieldClz == long.class ){
                      set.invoke(o, getLong(name, 0));
                  }else if(fieldClz == Double.class || fieldClz == double.class){
                      set.invoke(o, getDouble(name, 0));
                  }else if(fieldClz == Boolean.class || fieldClz == boolean.class){
                      set.invoke(o, getBoolean(name, false));
                  }else if(fieldClz == ArrayList.class){
                        // Expects the text that putArrayList wrote, Base64 of a Java-serialised
                        // list. Any other text makes the decode or readObject throw, and the catch
                        // below skips the field.
                        String str = getString(name, "");
                        byte[] base64 = Base64.decode(str.getBytes(), 0);
                        ByteArrayInputStream bis = new ByteArrayInputStream(base64);
                        ObjectInputStream ois = new ObjectInputStream(bis);

                        ArrayList obj = (ArrayList) ois.readObject();
                      if(obj!= null)
                        set.invoke(o, obj);
                  }
              }catch(Exception e){
                  e.printStackTrace();
                  AutoLog.i("can not get [" + name + "] from conofig");
              }
          }

        }catch(Exception e){
          e.printStackTrace();
          return null;
        }

        return o;

    }

    /**
     * The elements must be Serializable for writeObject to succeed; otherwise the exception path
     * stores empty text. Flag 0 matches the decode in getObjectValue, and the write goes through
     * this instance rather than through globalConfig.
     */
    public void putArrayList(String key, ArrayList values) {
        if(values!=null && values.size() != 0){
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try{
                ObjectOutputStream out = new ObjectOutputStream(bos);
                out.writeObject(values);
                String str = new String(Base64.encode(bos.toByteArray(), 0));
                putStringValue(key, str);
            }catch(Exception e){
                e.printStackTrace();
                AutoLog.e("putArrayList to config error");
                putStringValue(key, "");
            }
        }else{
            putStringValue(key, "");
        }
    }


    /**
     * Taken once when the instance is created; each method that is not handed a database opens one
     * through it.
     */
    DatabaseHelper helper = DatabaseHelper.getInstance();

    /**
     * Inserts without checking for an existing row. putStringValue calls getRaw first, so through
     * it a key gets one row per email.
     */
    public void putRaw(String key, String value){
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("email", email);
        cv.put("key", key);
        cv.put("value", value);

        db.insert("config", "", cv);

    }


    /**
     * The same insert on a database the caller supplies, which lets putObjectValue group its
     * writes inside one transaction.
     */
    public void putRaw(SQLiteDatabase db, String key, String value){

        ContentValues cv = new ContentValues();
        cv.put("email", email);
        cv.put("key", key);
        cv.put("value", value);

        db.insert("config", "", cv);

    }

    private void updateRaw(int id, String value){
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("value", value);

        // The id comes from getRaw's cursor as an int, so the where clause holds only digits.
        db.update("config", cv, "_id="+id, null);
    }


    private void updateRaw(SQLiteDatabase db, int id, String value){

        ContentValues cv = new ContentValues();
        cv.put("value", value);

        db.update("config", cv, "_id="+id, null);
    }

    /**
     * Returns null when no row matches. If several rows share the email and key, only the first
     * one the cursor yields is used. The cursor is closed on both paths.
     */
    private GetRawReturn getRaw(String key){
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT _id, value FROM config WHERE email=? and key=?";

        Cursor cursor = db.rawQuery(sql, new String[]{email, key});
        if(cursor.getCount() == 0){
            AutoLog.d("getRaw no data");
            cursor.close();
            return null;
        }else{
            cursor.moveToFirst();
            int id = cursor.getInt(0);
            String value = cursor.getString(1);
            cursor.close();
            GetRawReturn  ret= new GetRawReturn();
            ret.id = id;
            ret.value = value;
            return ret;
        }

    }

    ////////////////////////////////////////////////////
    ////////////////    putGet String    /////////////////
    ////////////////////////////////////////////////////
    public void putStringValue(String key, String value){
       // An upsert: the lookup decides between inserting a new row and updating the found row by
       // its id.
       GetRawReturn ret = getRaw(key);
       if(ret == null){
          putRaw(key, value);
       }else{
           updateRaw(ret.id, value);
       }

    }

    public void putStringValue(SQLiteDatabase db, String key, String value){
        // Only the insert or the update uses the given database; the lookup still opens the
        // helper's readable one.
        GetRawReturn ret = getRaw(key);
        if(ret == null){
            putRaw(db,key, value);
        }else{
            updateRaw(db, ret.id, value);
        }

    }

    public String getStringValue(String key, String defValue){
        // A missing key is stored with defValue, so the first default wins. getString("k", "a") on
        // an empty table writes and returns "a", and a later getString("k", "b") returns "a".
        GetRawReturn ret = getRaw(key);
        if(ret == null){
          putStringValue(key, defValue);
        }else{
          defValue =  ret.value;
        }

        return defValue;
    }

    ///////////////////////////////////////////////////
    ////////////////    putGet Int    /////////////////
    ///////////////////////////////////////////////////

    public void putIntValue(String key, int value){
      putStringValue(key, String.valueOf(value));
    }

    public void putIntValue(SQLiteDatabase db, String key, int value){
        putStringValue(db, key, String.valueOf(value));
    }

    public int getIntValue(String key, int defValue){
        // The default is passed as text, so 5 becomes "5". parseInt throws NumberFormatException
        // when the stored text is not a whole number, such as "2.5".
        String defValueS = getString(key, String.valueOf(defValue));
        return  Integer.parseInt(defValueS);
    }

    ////////////////////////////////////////////////////
    ////////////////    putGet Long    /////////////////
    ////////////////////////////////////////////////////
    public void putLongValue(String key, long value){
        putStringValue(key, String.valueOf(value));
    }

    public void putLongValue(SQLiteDatabase db, String key, long value){
        putStringValue(db, key, String.valueOf(value));
    }

    public long getLongValue(String key, long defValue){
        String defValueS = getString(key, String.valueOf(defValue));
        return  Long.parseLong(defValueS);
    }


    ////////////////////////////////////////////////////
    ////////////////    putGet Boolean    /////////////////
    ////////////////////////////////////////////////////
    public void putBooleanValue(String key, boolean value){
        putStringValue(key, String.valueOf(value));
    }

    public void putBooleanValue(SQLiteDatabase db, String key, boolean value){
        putStringValue(db, key, String.valueOf(value));
    }

    public boolean getBooleanValue(String key, boolean defValue){
        String defValueS = getString(key, String.valueOf(defValue));
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other stored
        // text reads as false.
        return  Boolean.parseBoolean(defValueS);
    }



    ////////////////////////////////////////////////////
    ////////////////    putGet Double    /////////////////
    ////////////////////////////////////////////////////
    public void putDoubleValue(String key, double value){
        putStringValue(key, String.valueOf(value));
    }

    public void putDoubleValue(SQLiteDatabase db, String key, double value){
        putStringValue(db, key, String.valueOf(value));
    }

    public double getDoubleValue(String key, double defValue){
        String defValueS = getString(key, String.valueOf(defValue));
        return  Double.parseDouble(defValueS);
    }

    ////////////////////////////////////////////////////
    ////////////////    putGet Float    /////////////////
    ////////////////////////////////////////////////////
    public void putFloatValue(String key, float value){
        putStringValue(key, String.valueOf(value));
    }

    public void putFloatValue(SQLiteDatabase db, String key, float value){
        putStringValue(db, key, String.valueOf(value));
    }

    public float getFloatValue(String key, float defValue){
        String defValueS = getString(key, String.valueOf(defValue));
        return  Float.parseFloat(defValueS);
    }


    public void putCurrentEmailValue(String email){
        // Stored under the fixed key lastlogin_email and scoped by this instance's email field,
        // like any other key.
        putStringValue("lastlogin_email", email);
    }

    public void putCurrentEmailValue(SQLiteDatabase db, String email){
        putStringValue("lastlogin_email", email);
    }

    public String getCurrentEmailValue(){
        // When nothing has been saved yet, this stores empty text under the key and returns it.
        return getStringValue("lastlogin_email","");
    }

    ////////////////////////////////////////////////
    //////////////////////////////////////////////
    ///////////   		static          /////////////
    ////////////////////////////////////////////////



    public static void putCurrentEmail(String email){
        // Each static method below forwards to globalConfig, so they all share its email scope and
        // helper.
        globalConfig.putCurrentEmailValue(email);
    }

    public static String getCurrentEmail(){
        return globalConfig.getCurrentEmailValue();
    }

    public static void putString(String key, String value){
        globalConfig.putStringValue(key, value);
    }

    public static String getString(String key, String defValue){
        return globalConfig.getStringValue(key, defValue);
    }

    public static void putInt(String key, int value){
        globalConfig.putIntValue(key, value);
    }

    public static int getInt(String key, int defValue){
        return globalConfig.getIntValue(key, defValue);
    }

    public static void putLong(String key, long value){
        globalConfig.putLongValue(key, value);
    }

    public static long getLong(String key, long defValue){
        return globalConfig.getLongValue(key, defValue);
    }


    public static void putBoolean(String key, boolean value){
        globalConfig.putBooleanValue(key, value);
    }

    public static boolean getBoolean(String key, boolean defValue){
        return globalConfig.getBooleanValue(key, defValue);
    }

    public static void putFloat(String key, float value){
        globalConfig.putFloatValue(key, value);
    }

    public static float getFloat(String key, float defValue){
        return globalConfig.getFloatValue(key, defValue);
    }

    public static void putDouble(String key, double value){
        globalConfig.putDoubleValue(key, value);
    }

    public static double getDouble(String key, double defValue){
        return globalConfig.getDoubleValue(key, defValue);
    }

    public static void putObject(Object obj) {
      globalConfig.putObjectValue(obj);
    }

    public static void putObject(Object o, boolean putZero) {
        globalConfig.putObjectValue(o, putZero);
    }

    public static <T> T getObject(Class <T> objectClz) {
      // Returns null if the class cannot be built with a no-argument constructor.
      return globalConfig.getObjectValue(objectClz);
    }

}
