/*
 * Stores settings and whole bean objects as strings in one private SharedPreferences file, with
 * each key and value passed through Crypto.encrypt under a fixed seed. The typed putValue
 * overloads turn values into strings, and the typed getters parse what getValue returns.
 * putObjectValue and getObjectValue walk a class's declared fields through their getX/setX pairs.
 * ArrayList fields are serialized with ObjectOutputStream and Base64-encoded. Access goes through
 * the lazily created singleton, which putObjectValue also writes through.
 */
package com.syrolia.ui.helper;

import android.R;
import android.content.Context;
import android.content.SharedPreferences;

import com.syrolia.ui.base.CloudApp;
import com.syrolia.ui.util.AutoLog;
import com.syrolia.ui.util.Base64;
import com.syrolia.ui.util.Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SharedPreferencesHelper {

  private static final String PREFERENCE_NAME = "localperference";
  /**
   * Keys are looked up by their encrypted form, so changing this seed makes every stored entry
   * unreachable.
   */
  private static final String SEED = "ENCRYPTION_SEED_PLACEHOLDER";

  private static SharedPreferencesHelper instance = null;

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public synchronized static SharedPreferencesHelper getInstance() {
    if (instance == null) {
      instance = new SharedPreferencesHelper();
    }

    return instance;
  }

  public void putObjectValue(Object object) {
    putObjectValue(object, false);
  }

  /**
   * A field is written only if a public getter and a setter taking the field's type both exist;
   * otherwise the exception is printed and the field is skipped. With flag false, zero numbers and
   * "" are left out so they don't overwrite stored values. A null getter result stores "" only for
   * String fields, and ArrayList values are always written.
   */
  public void putObjectValue(Object object, boolean flag) {
    Class<?> classType = object.getClass();
    Field[] fields = classType.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      Field f = fields[i];
      String key = f.getName();
      Class<?> fieldTypeCls = f.getType();
      // Bean naming: a field "userName" maps to getUserName and setUserName.
      String methodSuffix = key.substring(0, 1).toUpperCase() + key.substring(1);
      String methodGetName = "get" + methodSuffix;
      String methodSetName = "set" + methodSuffix;
      Method getMt;
      Method setMt;
      try {
        getMt = classType.getMethod(methodGetName);
        setMt = classType.getMethod(methodSetName, fieldTypeCls);
        Class<?>[] types = setMt.getParameterTypes();
        Object returnObject = getMt.invoke(object);
        if (returnObject != null) {
          if (returnObject instanceof Integer) {
            int value = ((Integer) returnObject).intValue();
            if (value != 0 || flag) {
              instance.putValue(key, ((Integer) returnObject).intValue());
            }
          } else if (returnObject instanceof Long) {
            long value = ((Long) returnObject).longValue();
            if (value != 0 || flag) {
              instance.putValue(key, ((Long) returnObject).longValue());
            }
          } else if (returnObject instanceof Double) {
            double value = ((Double) returnObject).doubleValue();
            if (value != 0.0 || flag) {
              instance.putValue(key, ((Double) returnObject).doubleValue());
            }
          } else if (returnObject instanceof Float) {
            float value = ((Float) returnObject).floatValue();
            if (value != 0.0 || flag) {
              instance.putValue(key, ((Float) returnObject).floatValue());
            }
          } else if (returnObject instanceof String) {
            if (!"".equals(returnObject) || flag) {
              instance.putValue(key, (String) returnObject);
            }
          } else if (returnObject instanceof Boolean) {
            // A Boolean never equals "", so both true and false are always stored.
            if (!"".equals(returnObject) || flag) {
              instance.putValue(key, ((Boolean) returnObject).booleanValue());
            }
          } else if (returnObject instanceof ArrayList) {
            putArrayList(key, (ArrayList<?>)returnObject);
          }
        } else {
          if (types[0] == String.class || types[0] == R.string.class) {
            putValue(key, "");
          }
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Null or empty lists are stored as "". Every element must be Serializable, or the catch also
   * stores "".
   */
  public void putArrayList(String key, ArrayList<?> objects) {
    if (objects == null || objects.size() == 0) {
      putValue(key, "");
      return;
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos;
    try {
      oos = new ObjectOutputStream(baos);
      oos.writeObject(objects);
      String body = new String(Base64.encode(baos.toByteArray(), 0));
      putValue(key, body);
    } catch (Exception ex) {
      ex.printStackTrace();
      putValue(key, "");
    }
  }

  /**
   * <p>
   * Method: getObjectValue
   * <p>
   * Description: 将缓存的所有值读入对象
   * 
   * @param clz 类型
   * @return
   */
  public <T> T getObjectValue(Class<T> clz) {
    // Needs a public no-argument constructor; if newInstance fails the result is null, while a
    // failure on one field only leaves that field as constructed.
    T result = null;
    try {
      result = clz.newInstance();
      Field[] fields = clz.getDeclaredFields();
      for (int i = 0; i < fields.length; i++) {

        Field field = fields[i];
        String fieldName = field.getName();
        String methodSuffix = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        String methodSetName = "set" + methodSuffix;

        try {
          Class<?> fieldType = field.getType();
          Method m = clz.getMethod(methodSetName, fieldType);
          // Only String, int, long, double, boolean (boxed or primitive) and ArrayList fields are
          // filled; a float field keeps its initial value even though putObjectValue stores
          // floats.
          if (fieldType == String.class) {
            m.invoke(result, getValue(fieldName, ""));
          } else if (fieldType == Integer.class || fieldType == int.class) {
            m.invoke(result, Integer.valueOf(getIntValue(fieldName, 0)));
          } else if (fieldType == Long.class || fieldType == long.class) {
            m.invoke(result, Long.valueOf(getLongValue(fieldName, 0)));
          } else if (fieldType == Double.class || fieldType == double.class) {
            m.invoke(result, Double.valueOf(getDoubleValue(fieldName, 0.0)));
          } else if (fieldType == Boolean.class || fieldType == boolean.class) {
            m.invoke(result, Boolean.valueOf(getBooleanValue(fieldName, false)));
          } else if (fieldType == ArrayList.class) {
            // An empty list is stored as "", which yields no serialized data, so such a field is
            // logged by the catch below rather than set.
            String body = getValue(fieldName, "");
            byte[] data = Base64.decode(body.getBytes(), 0);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            ArrayList<?> list = (ArrayList<?>)ois.readObject();
            if (list != null) {
              m.invoke(result, list);
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          AutoLog.i("can not get [" + fieldName + "] from conofig");
        }
      }
    } catch (Exception ex) {
      result = null;
      ex.printStackTrace();
    }

    return result;

  }

  /**
   * Encrypts both key and value and commits synchronously; if encryption throws, the error is
   * printed and nothing is written.
   */
  public void putValue(String key, String value) {
    Context context = CloudApp.getContext();
    SharedPreferences myPreference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = myPreference.edit();
    try {
      editor.putString(Crypto.encrypt(SEED, key), Crypto.encrypt(SEED, value));
      editor.commit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  };

  /**
   * Stores the decimal text, for example 15L as "15", for the typed getters to parse back.
   */
  public void putValue(String key, long cfgValue) {
    putValue(key, String.valueOf(cfgValue));
  };

  public void putValue(String key, int cfgValue) {
    putValue(key, String.valueOf(cfgValue));
  }

  public void putValue(String key, double cfgValue) {
    putValue(key, String.valueOf(cfgValue));
  }

  public void putValue(String key, float cfgValue) {
    putValue(key, String.valueOf(cfgValue));
  }

  public void putValue(String key, boolean cfgValue) {
    putValue(key, String.valueOf(cfgValue));
  }

  /**
   * A stored string equal to defaultValue is returned without decryption, and that is how the
   * default passes through for a missing key. Any other string is decrypted, and a decryption
   * error yields defaultValue.
   */
  public String getValue(String key, String defaultValue) {
    String result = null;

    Context context = CloudApp.getContext();
    SharedPreferences myPreference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

    try {
      result = myPreference.getString(Crypto.encrypt(SEED, key), defaultValue);
      if (result == null) {
        result = null;
      } else {
        // For example, getIntValue(k, 0) passes "0", and a missing key returns "0" here, which
        // parses to 0.
        if (defaultValue != null && defaultValue.equals(result)) {
          result = defaultValue;
        } else {
          result = Crypto.decrypt(SEED, result);
        }
      }
    } catch (Exception e) {
      result = defaultValue;
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Parsing happens outside getValue's try block, so stored text that is not a valid number throws
   * NumberFormatException here.
   */
  public long getLongValue(String key, long defaultValue) {
    return Long.valueOf(getValue(key, String.valueOf(defaultValue)));
  }

  public double getDoubleValue(String key, double defaultValue) {
    return Double.valueOf(getValue(key, String.valueOf(defaultValue)));
  }

  public float getFloatValue(String key, float defaultValue) {
    return Float.valueOf(getValue(key, String.valueOf(defaultValue)));
  }

  public int getIntValue(String key, int defaultValue) {
    return Integer.valueOf(getValue(key, String.valueOf(defaultValue)));
  }

  /**
   * Anything other than "true", ignoring case, reads as false.
   */
  public boolean getBooleanValue(String key, boolean defaultValue) {
    return Boolean.valueOf(getValue(key, String.valueOf(defaultValue)));
  }

}
