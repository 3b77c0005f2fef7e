/*
 * Fills plain objects from JSON by reflection: for each declared field it looks up a public setter
 * named set plus the field name with a capitalised first letter, and passes it the JSON value
 * stored under the field's own name. Strings, numbers and booleans are read by their type,
 * ArrayList fields are skipped, and any other class type recurses into a nested JSON object.
 * jsonToArray applies this to each element of an array.
 */
package com.syrolia.chengchebao.helper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {

	/**
	 * An exception ends the loop but keeps what was already added, so a failure on the fourth
	 * element returns the first three; jsonToObject returns null on its own failures, and that
	 * null is added as an item.
	 */
	public static <T> ArrayList<T> jsonToArray(JSONArray jsonArray,Class<T> classType){
		ArrayList<T> array = new ArrayList<T>();
		try {
			for(int i=0;i<jsonArray.length();i++){
				JSONObject j = jsonArray.getJSONObject(i);
				T item = classType.newInstance();
				item = jsonToObject(j, classType);
				array.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}
	
	
	public static <T> T jsonToObject(JSONObject j,Class<T> classType){
		T item = null;
		
		try {
			// Needs a public no-argument constructor; without one the outer catch makes the result
			// null.
			item = classType.newInstance();
			
			Field[] fields = classType.getDeclaredFields();     //获取所有字段 
			for(int idx=0;idx<fields.length;idx++){
				Field field=fields[idx];           //字段 
				
			    String fieldname = field.getName();     //字段名称 
			    // For a field user_id the setter looked up is setUser_id, taking exactly the
			    // field's declared type.
			    String stringLetter = fieldname.substring(0, 1).toUpperCase(); 
			    String setterName = "set"+stringLetter + fieldname.substring(1); 
			    try{
				    Class fieldType = field.getType();   //字段类型
				    Method setter = classType.getMethod(setterName, fieldType); 
				    
		        if(fieldType == String.class) {
		        	setter.invoke(item,j.getString(fieldname));
		        } else if((fieldType == Integer.class) || (fieldType == int.class)) {
		        	setter.invoke(item,j.getInt(fieldname));
		        } else if((fieldType == Long.class)||(fieldType == long.class)) {
		          setter.invoke(item, j.getLong(fieldname));
		        } else if((fieldType == Double.class) || (fieldType == double.class)) {
		        	setter.invoke(item, j.getDouble(fieldname));
		        } else if((fieldType == Float.class) || (fieldType == float.class)) {
		          // A float is parsed from the string form of the JSON double value.
		          setter.invoke(item, Float.parseFloat(String.valueOf(j.getDouble(fieldname))));
		        } else if((fieldType == Boolean.class) || (fieldType == boolean.class)) {
		          setter.invoke(item, j.getBoolean(fieldname));
		        } else if(fieldType == ArrayList.class){
		        	//ArrayList 类型的先不处理
		        } else {
		          //如果类型是一个类则递归调用  
		          Class subobjclass = setter.getParameterTypes()[0];   
		          // The nested object's class is the setter's parameter type, the same as the
		          // field type used to find that setter.
		          setter.invoke(item, jsonToObject(j.getJSONObject(fieldname),subobjclass));  
		        } 

			    }catch(Exception ex){
			    }
			}
		}catch (Exception e) {
			e.printStackTrace();
			item = null;
		}
		return item;	
	}
	
}
