/*
 * Stores and reads chat messages in a local SQLite table named messages, reached through the
 * shared DatabaseHelper, one row per message keyed by the local _id. Each row also holds the
 * server msg_id, the user, the content and read and sync flags. After a row is inserted,
 * updateMessage records the server id and time and marks it synced, or updateMessageToFailed marks
 * the send as failed. Reading one user's messages also marks them read, and getUserMessages sums
 * up the newest row per user. A single shared instance is reached through getInstance.
 */
package com.syrolia.chengchebao.helper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrolia.chengchebao.model.Message;
import com.syrolia.chengchebao.model.UserMessage;
import com.syrolia.ui.util.AutoLog;

import java.util.ArrayList;
import java.util.List;

public class MessageHelper {

	private DatabaseHelper helper;
	private boolean pause = false;
	private boolean isInited = false;
	
	
	public static MessageHelper _global_cache = new MessageHelper();
	private boolean isGettingMsg = false;
	public static MessageHelper getInstance(){
		return _global_cache;
	}
	
	public MessageHelper(){
		helper = DatabaseHelper.getInstance();
	}
	
	/**
	 * 插入message
	 * @param msg
	 * @param sync
	 * @return
	 */
	public long putMessage(Message msg,int sync){
		// last_insert_rowid() is per connection, so the insert and this query must use the same
		// database object. The result, also set as msg's id, is the new row's _id, or -1 if the
		// query gives no row.
		SQLiteDatabase database = this.helper.getWritableDatabase();  
		String sql = "Insert into messages(msg_id,user_id,user_name,content,create_time,photo_url,isread,sync,flag,type) "+
		   " values(?,?,?,?,?,?,?,?,?,?)";
		database.execSQL(sql, new Object[]{msg.getMsg_id(), msg.getUser_id(), msg.getUser_name(), msg.getContent(),
		   msg.getCreated_time(), msg.getPhoto_url(), msg.getIsread(), sync, msg.getFlag(), msg.getType()}); 
		sql = "select last_insert_rowid()";
        Cursor cursor= database.rawQuery(sql, null);  
        long rtn = 0;
        if(cursor.getCount()==0){
        	 rtn=-1;
        	 cursor.close(); 
        } else{
	        cursor.moveToFirst();  
	        rtn = cursor.getLong(0);
	        cursor.close();
        }    
		msg.setId(rtn);
		return rtn;
		
	}
	/**
	 * 得到未读消息数量
	*/
	public int getUnReadCount(){
		SQLiteDatabase database = this.helper.getWritableDatabase();
		
		int cnt = 0;
		// count(1) always yields one row, so cnt is 0 only when no row has isread=0.
		String sql = " select count(1) from messages where isread=0";
		Cursor cursor= database.rawQuery(sql, null);

        if(cursor.getCount()!=0){  
        	cursor.moveToFirst();     
        	cnt = cursor.getInt(0);
        } 
        cursor.close();
        return cnt;
	}
	/**
	 * 提交Message    
	 * @param id
	 * @param msg_id
	 * @param create_time
	 */
	public void updateMessage(long id,long msg_id,String create_time){
		SQLiteDatabase database = this.helper.getWritableDatabase();
		
		// Sets sync=1 and the server's msg_id; only create_time is bound as a parameter, while
		// msg_id and the local id are written into the SQL text as numbers.
		String sql = "update messages set msg_id="+msg_id+",create_time=?,sync=1 where _id="+id;
		database.execSQL(sql, new Object[]{create_time});
	}
	/**
	 * 更新为发送失败
	 * @param id
	 */
	public void updateMessageToFailed(long id){
		SQLiteDatabase database = this.helper.getWritableDatabase();
		
		// Marks the send as failed only through msg_id=-2; the sync and isread columns keep their
		// values.
		String sql = "update messages set msg_id=-2 where _id="+id;
		database.execSQL(sql);
	}
	/**
	 * 得到本地已同步的最大msg_id
	 * @return
	 */
	public int getMaxSyncedMsgId(){
		SQLiteDatabase database = this.helper.getWritableDatabase();
		
		int maxid = 0;
		// The case turns the null max of an empty table into 0; if every row holds a negative
		// msg_id, such as -2 after failed sends, the result is negative.
		String sql = " select case when max(msg_id) is null then 0 else max(msg_id)  end msg_id from messages";
		Cursor cursor= database.rawQuery(sql, null);   
		
        if(cursor.getCount()!=0){  
        	cursor.moveToFirst();     
        	maxid = cursor.getInt(0);
        }  
        cursor.close();
        return maxid;
	}
	
	/**
	 * 删除Message
	 * @param msg_id
	 */
	public void removeMessage(long msg_id){
		SQLiteDatabase database = this.helper.getWritableDatabase();
		
		// Removes every row carrying this server msg_id, whichever user it belongs to.
		String sql = "delete from messages where msg_id="+msg_id;
		database.execSQL(sql);
		
	}
	/**
	 * 删除本地一条Message
	 * @param id
	 */
	public void removeLocalMessage(long id){
		SQLiteDatabase database = this.helper.getWritableDatabase();
		
		// Matches the local _id, so a sending (-1) or failed (-2) message goes alone.
		database.execSQL("delete from messages where _id=?", new Object[]{id});
	}
/**
 * 删除全部Message
 */
	public void removeAllMessage(){
		SQLiteDatabase database = this.helper.getWritableDatabase();
		
		String sql = "delete from messages";
		database.execSQL(sql);
	}
	/**
	 * 清除客户MSG详情
	 * @param userid
	 */
	public void cleanMessages(long userid){
		SQLiteDatabase database = this.helper.getWritableDatabase();
		
		// Deletes all of one user's rows, read or unread.
		String sql = "delete from messages where user_id="+userid;
		database.execSQL(sql);
	}
	
	
	public List<UserMessage> getUserMessages(){
		SQLiteDatabase database = this.helper.getWritableDatabase();  
		// The subquery takes, for each user_id and user_name pair, the largest _id and the row
		// count; joining on that _id gives each pair's most recently inserted row, chosen by _id,
		// not by create_time. A user stored under two names appears once per name.
		String sql = "select a.user_id,a.user_name,a.cnt,m.content,m.isread,m.create_time,photo_url from messages m,(select user_id,user_name,max(_id) _id,count(1) cnt from messages group by user_id,user_name) a " +
				" where m._id=a._id order by a.user_id asc";
		AutoLog.d("###### "+ sql);
        Cursor cursor= database.rawQuery(sql, null); 
        // Returns null, not an empty list, when the table has no rows.
        List<UserMessage> msgList = null;
        if(cursor.getCount()!=0){
        	msgList = new ArrayList<UserMessage>();
        
        	cursor.moveToFirst();  
        	while(!cursor.isAfterLast()){
        		UserMessage um = new UserMessage();
        		um.setUser_id(cursor.getLong(0));
        		um.setUser_name(cursor.getString(1));
        		um.setCount(cursor.getInt(2));
        		um.setContent(cursor.getString(3));
        		um.setIsread(cursor.getInt(4));
        		um.setCreated_time(cursor.getString(5));
        		um.setPhoto_url(cursor.getString(6));
        		
        		msgList.add(um);
        		cursor.moveToNext();
        	}
        	cursor.close(); 
        	return msgList;
        } else {
        	cursor.close(); 
        	return msgList;
        }	
	}
	/**
	 * 得到一个客户所有消息，并把所有msg置为已读
	 * @param userid
	 * @return
	 */
	public List<Message> getMessages(long userid){
		SQLiteDatabase database = this.helper.getWritableDatabase();  
		// Rows come back sorted by create_time ascending, and _id is read last into the message's
		// local id.
		String sql = "select msg_id,user_id,user_name,content,create_time,isread,photo_url,flag,type,_id from messages where user_id ="+userid + " order by create_time asc";
        Cursor cursor= database.rawQuery(sql, null);    
        List<Message> msgList = null;
        if(cursor.getCount()!=0){
        	msgList = new ArrayList<Message>();
        
        	cursor.moveToFirst();  
        	while(!cursor.isAfterLast()){
        		Message msg = new Message();
        		msg.setMsg_id(cursor.getLong(0));
        		msg.setUser_id(cursor.getLong(1));
        		msg.setUser_name(cursor.getString(2));
        		msg.setContent(cursor.getString(3));
        		msg.setCreated_time(cursor.getString(4));
        		msg.setIsread(cursor.getInt(5));
        		msg.setPhoto_url(cursor.getString(6));
        		msg.setFlag(cursor.getInt(7));
        		msg.setType(cursor.getInt(8));
        		msg.setId(cursor.getLong(9));
        		
        		msgList.add(msg);
        		cursor.moveToNext();
        	}
            // The read flag is set only after all rows are copied, so the returned messages keep
            // their old isread values; when the user has no rows, nothing is updated and null is
            // returned.
            sql = "update messages set isread=1 where isread=0 and user_id ="+userid;
            database.execSQL(sql);
        	cursor.close(); 
        	return msgList;
        } else {
        	cursor.close(); 
        	return msgList;
        }
	}
	
}
