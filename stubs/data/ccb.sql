-- Makes src/main/assets/ccb.db, the database the app copies on first start (DatabaseHelper.create):
-- the tables and columns that DatabaseHelper and MessageHelper query, their defaults, and the cities
-- rows from the city records of stubs/data/city.txt. Run from the project root:
--   rm -f src/main/assets/ccb.db && sqlite3 src/main/assets/ccb.db < stubs/data/ccb.sql
CREATE TABLE cities(city_id INTEGER, level1 TEXT, level2 TEXT, level3 TEXT DEFAULT '', tel_code_abc TEXT,
	flag INTEGER DEFAULT 1, lat INTEGER, lon INTEGER, lineversion INTEGER DEFAULT 0);
CREATE TABLE lines(name TEXT, city_id INTEGER);
CREATE TABLE stations(city_id INTEGER, line TEXT, data BLOB);
CREATE TABLE sign(sign_id INTEGER, city_id INTEGER, user_id INTEGER, category INTEGER, special INTEGER,
	line TEXT, sign_status INTEGER, data BLOB);
CREATE TABLE habit(_id INTEGER PRIMARY KEY AUTOINCREMENT, city_id INTEGER, bus_name TEXT, bus_stop TEXT,
	dest TEXT, is_workday INTEGER, min_hour INTEGER, max_hour INTEGER, purpose TEXT, times INTEGER DEFAULT 1,
	last_update_time TEXT DEFAULT (datetime('now', 'localtime')));
CREATE TABLE buses(_id INTEGER PRIMARY KEY AUTOINCREMENT, bus_name TEXT, city_id INTEGER, bus_stop TEXT,
	lat INTEGER, lng INTEGER, times INTEGER DEFAULT 1, last_sign_time TEXT DEFAULT (datetime('now', 'localtime')));
CREATE TABLE routes(_id INTEGER PRIMARY KEY AUTOINCREMENT, city_id INTEGER, line TEXT, start_wait_time TEXT,
	start_drive_time TEXT, end_time TEXT, distance REAL, cost REAL);
CREATE TABLE search(type INTEGER, data BLOB,
	last_update_time TEXT DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now', 'localtime')));
CREATE TABLE messages(_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, user_id INTEGER, user_name TEXT,
	content TEXT, create_time TEXT, photo_url TEXT, isread INTEGER DEFAULT 0, sync INTEGER DEFAULT 0,
	flag INTEGER DEFAULT 0, type INTEGER DEFAULT 0);

CREATE TEMP TABLE city_record(kind TEXT, city_id INTEGER, name TEXT, province TEXT, tel_code TEXT, lat REAL, lon REAL);
.separator |
.import "|grep '^city|' stubs/data/city.txt" city_record
INSERT INTO cities(city_id, level1, level2, tel_code_abc, lat, lon)
	SELECT city_id, province, name, tel_code, CAST(round(lat * 1000000) AS INTEGER), CAST(round(lon * 1000000) AS INTEGER)
	FROM city_record;
-- Not above the string resource db_version, which SQLiteOpenHelper would refuse as a downgrade.
PRAGMA user_version = 1;
