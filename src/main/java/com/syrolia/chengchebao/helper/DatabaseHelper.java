/*
 * Provides the app's single SQLite access object and all of its table reads and writes.
 * getInstance builds it once, placing the database file under an app folder on external storage
 * when Utils.isSDReady() is true, or under the internal databases path otherwise. create() must
 * run before any query: it copies the bundled ccb.db asset into place when the file is missing, or
 * when the db_version resource is higher than the file's stored version. The other methods read
 * and write the cities, habit, buses, sign, lines, stations, messages, routes and search tables,
 * often storing whole objects as serialized blobs. Each route is also written to a compressed file
 * whose name encodes the route's fields, so restoreRoute can rebuild rows from file names and
 * getRoute can load the full object.
 */
package com.syrolia.chengchebao.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.cond.Sign;
import com.syrolia.chengchebao.cond.SignAdvance;
import com.syrolia.chengchebao.cond.SignList;
import com.syrolia.chengchebao.model.City;
import com.syrolia.chengchebao.model.Line;
import com.syrolia.chengchebao.model.LineDetail;
import com.syrolia.chengchebao.model.Message;
import com.syrolia.chengchebao.model.Route;
import com.syrolia.chengchebao.model.Search;
import com.syrolia.ui.base.CloudApp;
import com.syrolia.ui.helper.CompressHelper;
import com.syrolia.ui.util.AutoLog;
import com.syrolia.ui.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String APPNAME = "com.syrolia.chengchebao";
	/**
	 * Used as the database directory whenever Utils.isSDReady() returns false.
	 */
	public static final String INTERNAL_STORAGE_PATH = "/data/data/com.syrolia.chengchebao/databases";
	public static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String DB_PATH = "";
	public static final String DB_NAME = "ccb.db";
	/**
	 * Full path of the database file, set in the constructor; checkDatabase, create and
	 * copyDataBase all work on this path rather than on the name passed to the superclass.
	 */
	private String path;
	/**
	 * Directory part of path; createDatabase creates it before copying the asset.
	 */
	private String dbDir;
	/**
	 * 是否需要更新数据库
	 */
	public boolean needToUpgrade = false;

	public static final String SQL_CREATE_TABLE_CONFIG = "CREATE TABLE config(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, key TEXT NOT NULL,value TEXT,email TEXT DEFAULT '',expire_time TIMESTAMP,sync INTEGER DEFAULT 0)";
	public static final String SQL_CREATE_TABLE_MESSAGES = "CREATE TABLE messages(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, user_id INTEGER,user_name VARCHAR(255),user_icon VARCHAR(256),user_icon_thumb VARCHAR(256),content VARCHAR(255),create_time VARCHAR(255),type INTEGER,status INTEGER DEFAULT 0, sync INTEGER DEFAULT 1)";

	/**
	 * Table names passed to db.insert; the raw SQL strings below spell table names inline, so
	 * renaming a table means changing both places.
	 */
	public static final String TABLE_MESSAGES_NAME = "messages";
	public static final String TABLE_CONFIG_NAME = "config";
	public static final String TABLE_SIGN_NAME = "sign";
	public static final String TABLE_CITIES_NAME = "cities";
	public static final String TABLE_LINE_NAME = "lines";
	public static final String TABLE_STATION_NAME = "stations";
	public static final String TABLE_SEARCH_NAME = "search";
	public static final String TABLE_ROUTE_NAME = "routes";

	/**
	 * Original application context, used to read the db_version resource and to open the bundled
	 * asset.
	 */
	public final Context ctx;

	/**
	 * Lazily created shared instance; every caller of getInstance gets the same helper and the
	 * same open connection.
	 */
	private static DatabaseHelper _global_instance = null; 
    
    /**
     * Synchronized so two threads calling it for the first time cannot build two helpers. The
     * version comes from the db_version string resource via Integer.valueOf, so a non-numeric
     * value throws NumberFormatException here.
     */
    public static synchronized DatabaseHelper getInstance(){  
        if(_global_instance == null){
        	String path = INTERNAL_STORAGE_PATH;
        	if (Utils.isSDReady())
        		path = new StringBuilder().append(EXTERNAL_STORAGE_PATH)  
        	        .append(File.separator).append(APPNAME)  
        	        .toString();
            // The full file path, e.g. EXTERNAL_STORAGE_PATH + "/com.syrolia.chengchebao/ccb.db",
            // is handed to SQLiteOpenHelper as the database name.
            _global_instance = new DatabaseHelper(CloudApp.getContext(), path + File.separator + DB_NAME, null,  Integer.valueOf(CloudApp.getContext().getString(R.string.db_version)));  
        }  
        return _global_instance;  
    }
    
    /**
     * Always returns null; the real location is held only in the private path field.
     */
    public String getPath(){
    	return null;
    }

	/**
	 * path_dir is passed to SQLiteOpenHelper as the database name, and getInstance supplies an
	 * absolute file path for it.
	 */
	public DatabaseHelper(Context context, String path_dir, SQLiteDatabase.CursorFactory factory, int version) {
		// The wrapped context overrides openOrCreateDatabase so the helper opens the given
		// absolute name directly instead of a file under the app's default databases folder; the
		// mode and factory arguments are ignored.
		super(new ContextWrapper(context) {
			@Override
			public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
				// Repeats the same SD-card test as getInstance so the parent folder of the
				// database file exists before SQLite opens it.
				String dbDir = INTERNAL_STORAGE_PATH;
				if (Utils.isSDReady())
					dbDir =     new StringBuilder()
                    .append(EXTERNAL_STORAGE_PATH)  
                    .append(File.separator)  
                    .append(APPNAME)  
                    .toString();
				File dbDirFile = new File(dbDir);
				if (!dbDirFile.exists()) {
					dbDirFile.mkdirs();
				}
				// CREATE_IF_NECESSARY lets SQLite create an empty file; its tables normally come
				// from the asset that create() copies.
				SQLiteDatabase result = SQLiteDatabase.openDatabase(name, null, SQLiteDatabase.CREATE_IF_NECESSARY);
				return result;
			}
		}, path_dir, factory, version);

		// path and dbDir are derived again from the storage state, not from path_dir, so create()
		// works on the file location chosen at construction time.
		if (Utils.isSDReady()) {
			dbDir = new StringBuilder()
            .append(EXTERNAL_STORAGE_PATH)  
            .append(File.separator)  
            .append(APPNAME)  
            .toString();
			path = dbDir + File.separator + DB_NAME;
		} else {
			dbDir = INTERNAL_STORAGE_PATH;
			path = dbDir + File.separator + DB_NAME;
		}
		ctx = context;
	}

	/**
	 * Decides between a fresh copy and an upgrade copy. Example: the file reports version 3 and
	 * db_version is 4, so needToUpgrade becomes true and the asset overwrites the file. Equal or
	 * lower resource versions leave the file alone. Any exception on the upgrade path is printed
	 * and swallowed, which leaves the old file in place.
	 */
	public void create() throws IOException {
		boolean dbExist = checkDatabase();
		SQLiteDatabase db = null;
		if (dbExist) {
			try {
				// Opened only to read SQLite's stored user_version, then closed on both branches
				// so the file is not held open while copyDataBase overwrites it.
				db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
				int newversion = Integer.valueOf(ctx.getString(R.string.db_version));
				AutoLog.i("oldversion:" + db.getVersion());
				AutoLog.i("newversion:" + newversion);
				if (newversion > db.getVersion()) {
					needToUpgrade = true;
					AutoLog.i("#########  Upgrade database");
					db.close();
					// the bundled database replaces the old one
					copyDataBase();
				} else {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			createDatabase();
	}

	/**
	 * Checks only that the file exists, not that it holds valid tables.
	 */
	private boolean checkDatabase() {
		return new File(path).exists();
	}

	/**
	 * Builds the directory and copies the asset. An IOException becomes an unchecked Error, so the
	 * failure propagates out of create() instead of being returned.
	 */
	private void createDatabase() {
		try {
			File dbDirFile = new File(dbDir);
			if (!dbDirFile.exists()) {
				dbDirFile.mkdirs();
			}
			// Delete old database
			File dbf = new File(path);
			// Clears any leftover file at path before the copy writes a new one.
			if (dbf.exists()) {
				dbf.delete();
			}
			copyDataBase();
		} catch (IOException e) {
			throw new Error("数据库创建失败");
		}
	}

	/**
	 * Copies the ccb.db asset byte for byte into path with a 1 MiB buffer. FileOutputStream
	 * truncates an existing file, so the copied asset replaces all local data, including rows
	 * written by the methods below.
	 */
	private void copyDataBase() throws IOException {
		long startTime = System.currentTimeMillis();

		AutoLog.i("####### Need to copy db!!!!!!!!!");

		InputStream myInput = ctx.getAssets().open(DB_NAME);

		String outFileName = path;

		OutputStream myOutput = new FileOutputStream(outFileName);

		byte[] buffer = new byte[1024 * 1024];
		int length;
		// The loop ends when read returns 0 or -1, i.e. at end of the asset stream.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		myOutput.close();
		myInput.close();
		long endTime = System.currentTimeMillis();

		AutoLog.i(" ######## Copy db use " + (endTime - startTime));
	}

	/**
	 * SQLiteOpenHelper calls onCreate for a file with stored version 0 and onUpgrade when the
	 * stored version is lower than the constructor's version; neither adds or changes tables here,
	 * because the schema comes from the copied asset.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		AutoLog.d("ryker", "###############################init SQLite start");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Adds a bus stop only when no row already has the same city, line name and stop; an existing
	 * row is left unchanged. Coordinates are integers in microdegrees (E6).
	 */
	public void insertBus(String bus_name, long city_id, String bus_stop,
			int latE6, int lngE6) {
		SQLiteDatabase db = this.getWritableDatabase();
		String _selectSql = "select _id from buses where city_id=" + city_id
				+ " and bus_name=? and bus_stop=?";
		Cursor c = db.rawQuery(_selectSql, new String[] { String.valueOf(bus_name), String.valueOf(bus_stop) });
		if (c.getCount() == 0) {
			String sql = "insert into buses(bus_name,city_id,bus_stop,lat,lng) values(?,?,?,?,?)";
			db.execSQL(sql, new Object[] { bus_name, city_id, bus_stop,
					latE6, lngE6 });
		}
		c.close();
	}

	/**
	 * Each level matches either exactly or as a prefix through LIKE 'x%', and the first matching
	 * row is used. A null argument becomes the literal text "null" through String.valueOf. With no
	 * match, moveToFirst fails, the read throws and is caught, and a City with default fields is
	 * returned.
	 */
	public City getCityIdByName(String province, String city, String dept) {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select city_id,tel_code_abc,flag,lat,lon from cities where "
				+ "(level1=? or level1 like ?) and "
				+ "(level2=? or level2 like ?) and "
				+ "(level3=? or level3 like ?)";
		City ci = new City();
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(province), province + "%",
				String.valueOf(city), city + "%", String.valueOf(dept), dept + "%" });
		try {
			c.moveToFirst();
			ci.setCity_id(c.getLong(0));
			ci.setTel_code(c.getString(1));
			ci.setFlag(c.getInt(2));
			ci.setLat(c.getLong(3));
			ci.setLon(c.getLong(4));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		return ci;
	}
	
	/**
	 * Matching runs the other way from the three-argument version: the stored level must be a
	 * prefix of the given text. Example: a stored level1 "Hebei" matches the input "Hebei
	 * Province", because substr keeps the stored length. A null city is replaced by the province,
	 * so a single name is tested against both levels.
	 */
	public City getCityIdByName(String province, String city) {
		SQLiteDatabase db = this.getReadableDatabase();
		if(city==null)
			city = province;
		String sql = "select city_id,tel_code_abc,flag,level1,level2,lat,lon from cities where "
				+ "level1=substr(?,1,length(level1)) and "
				+ "level2=substr(?,1,length(level2)) limit 0,1";
		City ci = new City();
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(province), String.valueOf(city) });
		try {
			c.moveToFirst();
			// Column indexes follow the select list: 4 is level2, used as the name, and 5 and 6
			// are lat and lon.
			ci.setName(c.getString(4));
			ci.setCity_id(c.getLong(0));
			ci.setTel_code(c.getString(1));
			ci.setFlag(c.getInt(2));
			ci.setLat(c.getLong(5));
			ci.setLon(c.getLong(6));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		return ci;
	}
	
	/**
	 * Returns 0 when the city has no row or the read fails.
	 */
	public int getVersion(long city_id){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select lineversion from cities where city_id=" + city_id;
		int result = 0;
		Cursor c = db.rawQuery(sql, null);
		try {
			c.moveToFirst();
			result = c.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		return result;
	}
	
	/**
	 * Sets lineversion to the fixed value 1 rather than incrementing it, so getVersion returns 1
	 * for this city afterwards.
	 */
	public void updateVersion(long city_id){
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "update cities set lineversion=1 where city_id=" + city_id;
		db.execSQL(sql);
	}
	
	/**
	 * Copies the shared fields into a SignAdvance; purpose is not copied, so it keeps
	 * SignAdvance's default value.
	 */
	public void putHabit(Sign cond) {
		SignAdvance sa = new SignAdvance();
		sa.setCity_id(cond.getCity_id());
		sa.setLine(cond.getLine());
		sa.setCur_station(cond.getCur_station());
		sa.setDst_station(cond.getDst_station());
		sa.setLat_e6(cond.getLat_e6());
		sa.setLon_e6(cond.getLon_e6());
		putHabit(sa);
	}

	/**
	 * Keeps one habit row per city, line, stop and destination. An existing row widens its hour
	 * window to include the current hour; e.g. with min 7 and max 8 at hour 9, max becomes 9.
	 * is_workday is overwritten with today's value and times goes up by one. A new row starts with
	 * min_hour and max_hour both set to the current hour.
	 */
	public void putHabit(SignAdvance cond) {
		SQLiteDatabase db = this.getWritableDatabase();
		String selectSql = "select _id,min_hour,max_hour from habit where city_id="
				+ cond.getCity_id()
				+ " and bus_name=? and bus_stop=? and dest=?";
		Cursor c = db.rawQuery(selectSql, new String[] { String.valueOf(cond.getLine()),
				String.valueOf(cond.getCur_station()), String.valueOf(cond.getDst_station()) });

		if (c.getCount() > 0) {
			c.moveToFirst();
			long _id = c.getLong(0);
			int min_hour = c.getInt(1);
			int max_hour = c.getInt(2);
			Date now = new Date();
			int hour = Utils.getHour(now);
			if (hour < min_hour)
				min_hour = hour;
			if (hour > max_hour)
				max_hour = hour;
			int is_workday = 1;
			if (Utils.isWeekend(new Date()))
				is_workday = 0;
			String update_sql = "update habit set min_hour= " + min_hour
					+ " ,max_hour= " + max_hour + " ,is_workday= " + is_workday
					+ ",times=times+1," + "last_update_time=datetime('now', 'localtime')";
			update_sql += " where _id=" + _id;
			db.execSQL(update_sql);
		} else {
			String insert_sql = "insert into habit(city_id,bus_name,bus_stop,dest,is_workday,min_hour,max_hour,purpose) values(?,?,?,?,?,?,?,?) ";
			int is_workday = 1;
			if (Utils.isWeekend(new Date()))
				is_workday = 0;
			Date now = new Date();
			int hour = Utils.getHour(now);
			db.execSQL(insert_sql, new Object[] { cond.getCity_id(),
					cond.getLine(), cond.getCur_station(), cond.getDst_station(),
					is_workday, hour, hour, cond.getPurpose() });
		}
		c.close();
	}

	/**
	 * Keeps one buses row per city, line and stop: it inserts with coordinates on first use,
	 * otherwise increments times and stamps last_sign_time. The coordinates of an existing row are
	 * never changed.
	 */
	public void updateBuses(Sign cond) {
		SQLiteDatabase db = this.getWritableDatabase();
		String selectSql = "select _id from buses where city_id="
				+ cond.getCity_id() + " and bus_name=? and bus_stop=?";
		Cursor c = db.rawQuery(selectSql, new String[] { String.valueOf(cond.getLine()),
				String.valueOf(cond.getCur_station()) });
		if (c.getCount() == 0) {
			String sql = "insert into buses(bus_name,city_id,bus_stop,lat,lng) values(?,?,?,?,?)";
			db.execSQL(sql, new Object[] { cond.getLine(),
					cond.getCity_id(), cond.getCur_station(), cond.getLat_e6(),
					cond.getLon_e6() });
		} else {
			c.moveToFirst();
			String update_sql = "update buses set times=times+1,last_sign_time=datetime('now', 'localtime')";
			update_sql += " where _id=" + c.getLong(0);
			db.execSQL(update_sql);
		}
		c.close();
	}

	/**
	 * Converts to Sign, dropping the destination and purpose, which the buses table does not
	 * store.
	 */
	public void updateBuses(SignAdvance cond) {
		Sign sc = new Sign();
		sc.setCity_id(cond.getCity_id());
		sc.setLine(cond.getLine());
		sc.setCur_station(cond.getCur_station());
		sc.setLat_e6(cond.getLat_e6());
		sc.setLon_e6(cond.getLon_e6());
		updateBuses(sc);
	}
	
	public List<Sign> getPossibleSign(long city_id){
		return getPossibleSign(city_id, 0, 0);
	}

	/**
	 * Selects habits whose hour window, widened by one hour on each side, contains the current
	 * hour. Example: min 7 and max 9 match at hours 6 to 10 but not at 11. Rows are sorted by
	 * ascending times, so the most used habit comes last. Returns null, not an empty list, when
	 * nothing matches.
	 */
	public List<Sign> getPossibleSign(long city_id, int lat, int lon) {
		List<Sign> signs = new ArrayList<Sign>();
		SQLiteDatabase db = this.getReadableDatabase();

		Date now = new Date();
		int hour = Utils.getHour(now);
		String sql = "select h.bus_name,h.bus_stop,h.dest,h.purpose from habit h where h.city_id="
				+ city_id
				+ " and  (min_hour-1)<="
				+ hour
				+ " and (max_hour+1)>=" + hour + " order by h.times";
		AutoLog.d(sql);
		Cursor c = db.rawQuery(sql, null);
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		c.moveToFirst();

		while (!c.isAfterLast()) {
			Sign s = new Sign();
			s.setLine(c.getString(0));
			s.setCur_station(c.getString(1));
			s.setDst_station(c.getString(2));
			s.setPurpose(c.getString(3));
			signs.add(s);
			c.moveToNext();
		}
		c.close();
		return signs;
	}
	
	/**
	 * Stores each sign's filter columns next to its full serialized form in data, all inside one
	 * transaction; a missing user is stored as user_id 0. db.insert returns -1 on a failed row
	 * instead of throwing, so a failed row is skipped silently.
	 */
	public void putSigns(List<com.syrolia.chengchebao.model.Sign> signlist){
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		for(com.syrolia.chengchebao.model.Sign s : signlist){
			byte[] data = Utils.serializeObj(s);
			ContentValues cv = new ContentValues();
			cv.put("sign_id", s.getSign_id());
			cv.put("city_id", s.getCity_id());
			cv.put("user_id", s.getUser() == null?0L:s.getUser().getUser_id());
			cv.put("category", s.getCategory());
			cv.put("special", s.getSpecial());
			cv.put("line", s.getLine());
			cv.put("sign_status", s.getSign_status());
			cv.put("data", data);
			db.insert(TABLE_SIGN_NAME, null, cv);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * A value of -1 turns off the category, special and status filters; 0 turns off the user, city
	 * and min_id filters; a null or empty line turns off the line filter. min_id pages backwards:
	 * with min_id 500 and count 20 it returns up to 20 signs with sign_id 499 and below, newest
	 * first. Returns an empty list rather than null when nothing matches.
	 */
	public List<com.syrolia.chengchebao.model.Sign> getSigns(SignList sl){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select data from sign where 1=1 ";
		String[] args = null;
		if(sl.getCategory() != -1)
			sql += " and category= " + sl.getCategory();
		if(sl.getSpecial() != -1)
			sql += " and special=" + sl.getSpecial();
		if(sl.getSign_status() != -1)
			sql += " and sign_status=" + sl.getSign_status();
		if(sl.getLine()!=null && !"".equals(sl.getLine())) {
			sql += " and line=?";
			args = new String[] { sl.getLine() };
		}
		if(sl.getUser_id()!=0){
			sql += " and user_id='" + sl.getUser_id() + "'";
		}
		if(sl.getCity_id()!=0){
			sql += " and city_id=" + sl.getCity_id();
		}
		if(sl.getMin_id() != 0)
			sql += " and sign_id <" + sl.getMin_id();
		sql += " order by sign_id desc ";
		if(sl.getCount()>0)
			sql += "limit 0," + sl.getCount();
		Cursor c = db.rawQuery(sql, args);
		if(c.getCount() == 0){
			c.close();
			return new ArrayList<com.syrolia.chengchebao.model.Sign>();
		}
		List<com.syrolia.chengchebao.model.Sign> signs = new ArrayList<com.syrolia.chengchebao.model.Sign>();
		c.moveToFirst();
        while (!c.isAfterLast()){
        	byte[] value = c.getBlob(0);
            com.syrolia.chengchebao.model.Sign s = (com.syrolia.chengchebao.model.Sign) Utils.deserializeObj(value);
            signs.add(s);
            c.moveToNext();
        }
        c.close();
        return signs;
	}
	
	/**
	 * Inserts all line names for a city in one transaction and then closes the database; later
	 * calls through this helper reopen it. Existing rows are not checked, so loading the same city
	 * twice stores each name twice.
	 */
	public void putLines(List<Line> lines, long city_id){
		long startTime = System.currentTimeMillis();
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			for(Line l : lines){
				ContentValues cv = new ContentValues();
				cv.put("name", l.getFullname());
				cv.put("city_id", city_id);
				db.insert(TABLE_LINE_NAME, null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
		long endTime = System.currentTimeMillis();
		AutoLog.i("copy city lines to sqlite use:" + (endTime - startTime)); 
	}
	
	/**
	 * @param q null or part of a line name
	 */
	public List<Line> getLines(long city_id, String q){
		// A non-null q matches anywhere in the name through LIKE '%q%'. With no rows, isAfterLast
		// is true at once and an empty list is returned.
		SQLiteDatabase db = this.getReadableDatabase();
		List<Line> lines = new ArrayList<Line>();
		String sql = "select name from lines where city_id=" + city_id;
		String[] args = null;
		if(q != null){
			sql += " and name like ?";
			args = new String[] { "%" + q + "%" };
		}
		Cursor c = db.rawQuery(sql, args);
		c.moveToFirst();
		while (!c.isAfterLast()){
			lines.add(new Line(c.getString(0)));
            c.moveToNext();
	    }
		return lines;
	}
	
	/**
	 * Works as a write-once cache: if a stations row already exists for the city and line, the
	 * method returns without storing the new detail.
	 */
	public void putLineDetail(LineDetail lineDetail, long city_id, String line){
		SQLiteDatabase db = this.getWritableDatabase();
		String select_sql = "select data from stations where city_id=" + city_id + " and line=?";
		Cursor c = db.rawQuery(select_sql, new String[] { String.valueOf(line) });
		if (c.getCount() != 0){
			c.close();
			return;
		}
		byte[] data = Utils.serializeObj(lineDetail);
		ContentValues cv = new ContentValues();
		cv.put("city_id", city_id);
		cv.put("line", line);
		cv.put("data", data);
		db.insert(TABLE_STATION_NAME, null, cv);
	}
	
	/**
	 * Exact line match; returns null when nothing is stored for it.
	 */
	public LineDetail getLineDetail(long city_id, String line){
		LineDetail ld = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select data from stations where city_id=" + city_id + " and line=?";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(line) });
		if(c.getCount() == 0){
			c.close();
			return ld;
		}
		c.moveToFirst();
		ld = (LineDetail) Utils.deserializeObj(c.getBlob(0));
		c.close();
		return ld;
	}
	
	/**
	 * Prefix match: the line "12" returns stored details for "12", "120" and any other name
	 * starting with "12". Returns an empty list when none match.
	 */
	public List<LineDetail> getLineDetails(long city_id, String line){
		SQLiteDatabase db = this.getReadableDatabase();
		List<LineDetail> lds = new ArrayList<LineDetail>();
		String sql = "select data from stations where city_id=" + city_id + " and line like ?";
		AutoLog.d("######### " + sql);
		Cursor c = db.rawQuery(sql, new String[] { line + "%" });
		if(c.getCount() == 0){
			c.close();
			return lds;
		}
		c.moveToFirst();
		while (!c.isAfterLast()){
			LineDetail ld = (LineDetail) Utils.deserializeObj(c.getBlob(0));
			lds.add(ld);
            c.moveToNext();
	    }
		c.close();
		return lds;
	}
	
	public List<City> getProvinces(){
		SQLiteDatabase db = this.getReadableDatabase();
		// A province code is the first two characters of city_id; e.g. 130100 gives "13", which
		// getLong parses back to 13. Grouping uses both the code and level1, so a level1 that
		// appears under two codes is listed twice.
		String sql = "select substr(city_id,1,2),level1 from cities group by level1,substr(city_id,1,2)";
		Cursor c = db.rawQuery(sql, null);
		List<City> cs = new ArrayList<City>();
		// Returns null rather than an empty list when the cities table is empty.
		if(c.getCount() == 0){
			c.close();
			return null;
		}
		c.moveToFirst();
		while(!c.isAfterLast()){
			City city = new City();
			city.setCity_id(c.getLong(0));
			city.setName(c.getString(1));
			cs.add(city);
			c.moveToNext();
		}
		c.moveToFirst();
		c.close();
		return cs;
	}
	
	/**
	 * Returns null when no city has this id.
	 */
	public String getProvinceByCityId(long cityId){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select level1 from cities where city_id=" + cityId;
		Cursor c = db.rawQuery(sql, null);
		String level1 = null;
		if(c.getCount() == 0){
			c.close();
			return null;
		}
		c.moveToFirst();
		level1 = c.getString(0);
		c.close();
		return level1;
	}
	
	/**
	 * Compares the two-character prefix of city_id, as text, with the province code from
	 * getProvinces. Returns null when no city matches.
	 */
	public List<City> getCities(long provinceId){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select city_id,level2  from cities where substr(city_id,1,2)='" + provinceId + "'";
		Cursor c = db.rawQuery(sql, null);
		List<City> cs = new ArrayList<City>();
		if(c.getCount() == 0){
			c.close();
			return null;
		}
		c.moveToFirst();
		while(!c.isAfterLast()){
			City city = new City();
			city.setCity_id(c.getLong(0));
			city.setName(c.getString(1));
			cs.add(city);
			c.moveToNext();
		}
		c.moveToFirst();
		c.close();
		return cs;
	}
	
	/**
	 * Returns the level2 column, or null when the id is not found.
	 */
	public String getCityName(long cityId){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select level2  from cities where city_id=" + cityId;
		Cursor c = db.rawQuery(sql, null);
		String level2 = null;
		if(c.getCount() == 0){
			c.close();
			return null;
		}
		c.moveToFirst();
		level2 = c.getString(0);
		c.close();
		return level2;
	}
	
	/**
	 * Reads the same columns as the two-argument getCityIdByName, but by id; a missing id yields a
	 * City with default fields.
	 */
	public City getCityById(long cityId){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select city_id,tel_code_abc,flag,level1,level2,lat,lon  from cities where city_id=" + cityId;
		City city = new City();
		Cursor c = db.rawQuery(sql, null);
		try {
			c.moveToFirst();
			city.setName(c.getString(4));
			city.setCity_id(c.getLong(0));
			city.setTel_code(c.getString(1));
			city.setFlag(c.getInt(2));
			city.setLat(c.getLong(5));
			city.setLon(c.getLong(6));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		return city;
	}
	
	/**
	 * Numeric fields and the sync flag go directly into the SQL, the content goes in as a quoted
	 * literal after Utils.sqlString, and user_name, created_time and photo_url are bound to the
	 * three ? marks in that order. A null bound value is stored as the text "null" because of
	 * String.valueOf.
	 */
	public void putMessage(Message msg, int sync){
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "Insert into messages(msg_id,user_id,user_name,content,create_time,photo_url,isread,sync,flag,type)  values(" 
					+ msg.getMsg_id() + ","
					+ msg.getUser_id() + ","
					+ "?,"
					+ "'" + Utils.sqlString(msg.getContent()) + "',"
					+ "?,"
					+ "?,"
					+ msg.getIsread() + ","
					+ sync + ","
					+ msg.getFlag() + ","
					+ msg.getType() + ")";
		db.execSQL(sql, new Object[] { String.valueOf(msg.getUser_name()),
				String.valueOf(msg.getCreated_time()), String.valueOf(msg.getPhoto_url()) });
	}
	
	/**
	 * Rebuilds routes rows from the .rt files that putRoute writes, passing false so no files are
	 * written again. Rows are inserted without any duplicate check, so running it twice doubles
	 * the rows.
	 */
	public void restoreRoute(){
		String dir = "data/data/com.syrolia.chengchebao/files"; // where putRoute writes them
		List<String> paths = Utils.GetFiles(dir, ".rt", false);
		for(String p : paths){
			// file name: end_wait_geton_cityId_line_distance[_cost].rt
			String[] routesArray = p.substring(dir.length() + 1, p.length() - 3).split("_");
			if(routesArray.length != 7 && routesArray.length != 6){
				continue;
			}
			Route r = new Route();
			r.setEndTime(Utils.stringToDate(routesArray[0], "yyyyMMddHHmmss"));
			r.setStartWaitingTime(Utils.stringToDate(routesArray[1], "yyyyMMddHHmmss"));
			r.setStartGetonTime(Utils.stringToDate(routesArray[2], "yyyyMMddHHmmss"));
			r.setCity_id(Long.parseLong(routesArray[3]));
			r.setLineName(routesArray[4]);
			r.setDistance(Double.parseDouble(routesArray[5]));
			if(routesArray.length == 7){
				r.setCost(Float.parseFloat(routesArray[6]));
			}
			this.putRoute(r, false);
		}
	}
	
	/**
	 * Defaults to also writing the route's .rt file.
	 */
	public void putRoute(Route route){
		putRoute(route, true);
	}
	
	/**
	 * The row stores times as "yyyy-MM-dd HH:mm:ss", while the file name uses "yyyyMMddHHmmss".
	 * getRoute rebuilds the file name from the row, so both places must append distance and cost
	 * with the same text form, e.g. 3500.0 becomes "3500.0" each time.
	 */
	public void putRoute(Route route, boolean createFile){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		
		cv.put("city_id", route.getCity_id());
		cv.put("line", route.getLineName());
		cv.put("start_wait_time", Utils.dateToString(route.getStartWaitingTime(), "yyyy-MM-dd HH:mm:ss"));
		cv.put("start_drive_time", Utils.dateToString(route.getStartGetonTime(), "yyyy-MM-dd HH:mm:ss"));
		cv.put("end_time", Utils.dateToString(route.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
		cv.put("distance", route.getDistance());
		cv.put("cost", route.getCost());
		
		db.insert(TABLE_ROUTE_NAME, null, cv);
		
		// File errors are only printed; the row has already been inserted, so a route can exist in
		// the table without its file.
		if(createFile){
			try {
				StringBuilder sb = new StringBuilder();
				sb
				.append("data/data/com.syrolia.chengchebao/files/")
				.append(Utils.dateToString(route.getEndTime(), "yyyyMMddHHmmss"))
				.append("_")
				.append(Utils.dateToString(route.getStartWaitingTime(), "yyyyMMddHHmmss"))
				.append("_")
				.append(Utils.dateToString(route.getStartGetonTime(), "yyyyMMddHHmmss"))
				.append("_")
				.append(route.getCity_id())
				.append("_")
				.append(route.getLineName())
				.append("_")
				.append(route.getDistance())
				.append("_")
				.append(route.getCost())
				.append(".rt");
				FileOutputStream outStream = new FileOutputStream(sb.toString());
				outStream.write(CompressHelper.zipSerializable(route));		
				outStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The join with cities supplies the city name and leaves out routes whose city_id has no
	 * cities row. Sorting end_time as text gives newest first, because the fixed-width format
	 * sorts in time order.
	 */
	public List<Route> getRouteList(){
		SQLiteDatabase db = this.getReadableDatabase();
		List<Route> routes = new ArrayList<Route>();
		String sql = "select _id,r.city_id,line,start_wait_time,start_drive_time,end_time,distance,cost,c.level2 as city_name from routes r, cities c where r.city_id=c.city_id order by end_time desc";
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		while (!c.isAfterLast()){
			Route r = new Route();
			r.setId(c.getLong(0));
			r.setCity_id(c.getLong(1));
			r.setLineName(c.getString(2));
			r.setStartWaitingTime(Utils.stringToDate(c.getString(3), "yyyy-MM-dd HH:mm:ss"));
			r.setStartGetonTime(Utils.stringToDate(c.getString(4), "yyyy-MM-dd HH:mm:ss"));
			r.setEndTime(Utils.stringToDate(c.getString(5), "yyyy-MM-dd HH:mm:ss"));
			r.setDistance(c.getDouble(6));
			r.setCost(c.getFloat(7));
			r.setCityName(c.getString(8));
			routes.add(r);
            c.moveToNext();
	    }
		return routes;
	}
	
	/**
	 * Loads the full route from its file; returns null if the file can't be read.
	 */
	public Route getRoute(long id){
		// The row's fields are used only to rebuild the file name; on a successful read, r is
		// replaced by the object decompressed from the file. With no row, the name is built from a
		// default Route.
		Route r = new Route();
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select _id,city_id,line,start_wait_time,start_drive_time,end_time,distance,cost from routes where _id=" + id;
		Cursor c = db.rawQuery(sql, null);
		if(c.getCount() == 0){
			c.close();
		} else {
			c.moveToFirst();
			r.setCity_id(c.getLong(1));
			r.setLineName(c.getString(2));
			r.setStartWaitingTime(Utils.stringToDate(c.getString(3), "yyyy-MM-dd HH:mm:ss"));
			r.setStartGetonTime(Utils.stringToDate(c.getString(4), "yyyy-MM-dd HH:mm:ss"));
			r.setEndTime(Utils.stringToDate(c.getString(5), "yyyy-MM-dd HH:mm:ss"));
			r.setDistance(c.getDouble(6));
			r.setCost(c.getFloat(7));
			c.close();
		}
		// Must match the file name that putRoute builds. Cost is stored as REAL and read back with
		// getFloat, so it prints the same as the float written.
		StringBuilder sb = new StringBuilder();
		sb
		.append("data/data/com.syrolia.chengchebao/files/")
		.append(Utils.dateToString(r.getEndTime(), "yyyyMMddHHmmss"))
		.append("_")
		.append(Utils.dateToString(r.getStartWaitingTime(), "yyyyMMddHHmmss"))
		.append("_")
		.append(Utils.dateToString(r.getStartGetonTime(), "yyyyMMddHHmmss"))
		.append("_")
		.append(r.getCity_id())
		.append("_")
		.append(r.getLineName())
		.append("_")
		.append(r.getDistance())
		.append("_")
		.append(r.getCost())
		.append(".rt");
		try {
			FileInputStream inStream = new FileInputStream(sb.toString());
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			byte[] buffer=new byte[1024];
			int length = -1;
			while((length = inStream.read(buffer))!=-1){
				stream.write(buffer, 0, length);
			}
			stream.close();
			inStream.close();
			r = (Route) (CompressHelper.unZipSerializable(stream.toByteArray()));
		} catch (Exception e) {
			r = null;
			e.printStackTrace();
		}
		return r;
	}
	
	/**
	 * Serializes the search and inserts one row of the given type inside a transaction.
	 */
	public void putSearch(Search s, int type){
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		byte[] data = Utils.serializeObj(s);
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("data", data);
		db.insert(TABLE_SEARCH_NAME, null, cv);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Returns at most the 50 most recent searches of this type, by last_update_time, as an empty
	 * list when none exist.
	 */
	public List<Search> getSearchHistory(int type){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select data from search where type=" + type + " order by last_update_time desc limit 0,50";
		List<Search> ss = new ArrayList<Search>();
		Cursor c = db.rawQuery(sql, null);
		if(c.getCount() == 0){
			c.close();
			return ss;
		}
		c.moveToFirst();
		while (!c.isAfterLast()){
			byte[] value = c.getBlob(0);
            Search s = (Search) Utils.deserializeObj(value);
            ss.add(s);
            c.moveToNext();
        }
        c.close();
        return ss;
	}
}
