/*
 * Keeps the app's local SQLite store: it creates and migrates the schema, and offers static
 * helpers that cache account values, search keywords, snaps, groups, members, comments, friends,
 * read markers and font sizes. Every helper reaches the data through getInstance, which opens one
 * writable database on first use and shares it for the rest of the process; opening it is what
 * makes the framework run onCreate or the chained upgrade steps. Feed and group lists store only
 * snap ids, which are joined back to the shared SNAPDETAILSCACHE rows when read, so a snap shown
 * in several lists is stored once. Most helpers catch and print their own exceptions, so a failure
 * shows up as an empty list, false, 0, null or an empty string instead of a thrown error.
 */
package com.renlefen.wesnap.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.Comment;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.apiobject.GroupDetail;
import com.renlefen.wesnap.apiobject.Snap;
import com.renlefen.wesnap.apiobject.User;
import com.renlefen.wesnap.apiobject.UserFriendModel;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLiteOpenHelper subclass used for its create and upgrade callbacks; all data access is static,
 * so callers never keep a Database object and only pass a Context to each helper.
 */
public class Database extends SQLiteOpenHelper {

	/**
	 * The one open database shared by every static helper; getInstance sets it once and this class
	 * never closes or resets it, so the Context passed to later calls no longer matters once it
	 * exists.
	 */
	private static SQLiteDatabase instance;
	
	private static String DATABASE_NAME = "wesnap.db";
	/**
	 * Raising this number makes the framework call onUpgrade with the stored version on the next
	 * open. Each raise needs a matching case and step in onUpgrade, and the same schema change in
	 * the CREATE strings used by onCreate for fresh installs.
	 */
	private static int DATABASE_VERSION = 14;
	
	/**
	 * Key-value store for account settings; VALUE is NOT NULL, which is why the writers below
	 * store an empty string in place of null.
	 */
	private static final String CREATE_TABLE_ACCOUNT = 
			"CREATE TABLE ACCOUNT (VARIABLE TEXT PRIMARY KEY, VALUE TEXT NOT NULL);";
	
	/**
	 * KEY holds the lowercased keyword and is unique, PRESENTATION is the text shown back to the
	 * user, and TIMESTAMP decides the order of the history.
	 */
	private static final String CREATE_TABLE_SEARCHHISTORY = 
			"CREATE TABLE SEARCHHISTORY (KEY TEXT PRIMARY KEY, PRESENTATION TEXT NOT NULL, TIMESTAMP INTEGER NOT NULL);";

	/**
	 * The feed list tables hold only snap ids; the primary key keeps each id at most once per
	 * list, and the snap's fields come from SNAPDETAILSCACHE through a join.
	 */
	private static final String CREATE_TABLE_TOPSNAPCACHE =  "CREATE TABLE TOPSNAPCACHE (SNAPID INTEGER PRIMARY KEY);";

	private static final String CREATE_TABLE_RECENTSNAPCACHE =  "CREATE TABLE RECENTSNAPCACHE (SNAPID INTEGER PRIMARY KEY);";
	
	private static final String CREATE_TABLE_FRIENDSNAPCACHE =  "CREATE TABLE FRIENDSNAPCACHE (SNAPID INTEGER PRIMARY KEY);";
	
	private static final String CREATE_TABLE_INBOXSNAPCACHE =  "CREATE TABLE INBOXSNAPCACHE (SNAPID INTEGER PRIMARY KEY);";
	
	private static final String CREATE_TABLE_MYSNAPCACHE =  "CREATE TABLE MYSNAPCACHE (SNAPID INTEGER PRIMARY KEY);";
	
	/**
	 * One row per snap, shared by every feed list and by group lists; LIKED holds the snap's
	 * Supporting value as an integer.
	 */
	private static final String CREATE_TABLE_SNAPDETAILSCACHE =  
			"CREATE TABLE SNAPDETAILSCACHE (SNAPID INTEGER PRIMARY KEY, TITLE TEXT, DESCRIPTION TEXT, MOODID INTEGER,  " +  "FRAMEID INTEGER, " +  
							" PROFILEIMAGEURL TEXT, NAME TEXT, " +  "USERNAME TEXT, " + 
							"TIMESTAMP INTEGER, " +	"LOCATION TEXT, " +
							"LIKECOUNT INTEGER, LIKED INTEGER, " + "IMAGEURL TEXT);";
	
	/**
	 * The ALTER steps use the same DEFAULT 0, so rows that existed before a column was added and
	 * rows inserted without it both read 0.
	 */
	private static final String CREATE_TABLE_MYGROUPS =  
			"CREATE TABLE MYGROUPS (GROUPID INTEGER PRIMARY KEY, " +
			"NAME TEXT, IMAGEURL TEXT, FAVOURITE INTEGER, UNREADCOUNT INTEGER, " +
			"NEEDUPDATE INTEGER DEFAULT 0, " +
			"LASTACCESSTIME INTEGER DEFAULT 0, " +
			"SNAPCOUNT INTEGER DEFAULT 0, " +
			"TIMESTAMP INTEGER);";
	
	/**
	 * The composite key lets one user belong to many groups while appearing only once in each
	 * group.
	 */
	private static final String CREATE_TABLE_GROUPMEMBERCACHE = 
			"CREATE TABLE GROUPMEMBER(" +
			"GROUPID INTEGER, " +
			"USERNAME TEXT, NAME TEXT, IMAGEURL TEXT, " +
			"PRIMARY KEY (GROUPID, USERNAME));";
	
	/**
	 * SNAPID alone is the key, so a snap id can be linked to only one group at a time. GROUPID is
	 * declared LONG, which SQLite gives NUMERIC affinity, so whole-number ids are still stored as
	 * integers.
	 */
	private static final String CREATE_TABLE_GROUPSNAPCACHE =  
			"CREATE TABLE GROUPSNAPCACHE (SNAPID INTEGER PRIMARY KEY, GROUPID LONG);";
	
	/**
	 * A row's presence is the read flag; there is no other column.
	 */
	private static final String CREATE_TABLE_READNOTIFICATION =  "CREATE TABLE READNOTIFICATION (NOTIFICATIONID INTEGER PRIMARY KEY);";
	
	/**
	 * READTIME is the wall-clock time in milliseconds when the marker was set, compared by
	 * isSnapRead(time).
	 */
	private static final String CREATE_TABLE_READSNAP =  "CREATE TABLE READSNAP (SNAPID INTEGER PRIMARY KEY, READTIME INTEGER);";
	
	/**
	 * The table is named FONTMEMORY; it keeps one remembered text size per title and font type
	 * pair.
	 */
	private static final String CREATE_TABLE_FONTSIZE =  "CREATE TABLE FONTMEMORY (TITLE TEXT, FONTTYPE TEXT, TEXTSIZE INTEGER, PRIMARY KEY (TITLE, FONTTYPE));";
	
	/**
	 * Keyed per snap and comment, so refreshing a snap's comments means deleting them first,
	 * because plain inserts of an existing pair are rejected.
	 */
	private static final String CREATE_TABLE_COMMENTSCACHE =  
			"CREATE TABLE COMMENTSCACHE (SNAPID INTEGER, COMMENTID INTEGER, MESSAGE TEXT, " +
			"TIMESTAMP INTEGER, LIKECOUNT INTEGER, ISLIKED INTEGER, USERNAME TEXT, " +
			"NAME TEXT, PROFILEPICTUREURL TEXT, PRIMARY KEY (SNAPID, COMMENTID))";
	
	/**
	 * Group ids in this table are TEXT, unlike MYGROUPS, and are parsed to long when read.
	 */
	private static final String CREATE_TABLE_FACEBOOK_GROUP = 
			"CREATE TABLE FACEBOOKGROUP " +
			"(GROUPID TEXT PRIMARY KEY, GROUPNAME TEXT)";
	
	/**
	 * Members are keyed by group and member id; no foreign key ties them to FACEBOOKGROUP, so
	 * deleting a group leaves its member rows alone.
	 */
	private static final String CREATE_TABLE_FACEBOOK_GROUP_MEMBER =
			"CREATE TABLE FACEBOOKGROUPMEMBER " +
			"(GROUPID TEXT, FACEBOOKID TEXT, NAME TEXT, " +
			"PRIMARY KEY (GROUPID, FACEBOOKID))";
	
	/**
	 * Friends keyed by username; insertFriendsCache uses plain inserts, so a reload needs the
	 * table emptied first.
	 */
	private static final String CREATE_TABLE_FRIENDSCACHE =  
			"CREATE TABLE FRIENDSCACHE (USERNAME TEXT PRIMARY KEY, NAME TEXT, IMAGEURL TEXT )";
	
	/**
	 * Three groups of public int codes; values are distinct within each group so they can be
	 * compared with ==.
	 */
	public static final int STATUS_NEW = 1;
	public static final int STATUS_PROCESSING = 2;
	public static final int STATUS_DONE = 3;
	
	public static final int METHOD_REGISTER = 1;
	public static final int METHOD_MESSAGE = 2;
	public static final int METHOD_STATUS = 3;
	
	public static final int STATUS_INSERT_EXCEPTION = 0;
	public static final int STATUS_INSERT_OK = 1;
	public static final int STATUS_INSERT_CONSTRAINT = 2;

	/**
	 * Passes a null CursorFactory so the framework's default cursors are used; the file is not
	 * opened here but on the first getWritableDatabase call.
	 */
	public Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when no database file exists and builds the latest schema directly, so a fresh
	 * install never passes through the upgrade steps. A table added later must appear both here
	 * and in a new upgrade step.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Creating Tables
		db.execSQL(CREATE_TABLE_ACCOUNT);
		db.execSQL(CREATE_TABLE_SEARCHHISTORY);
		db.execSQL(CREATE_TABLE_TOPSNAPCACHE);
		db.execSQL(CREATE_TABLE_RECENTSNAPCACHE);
		db.execSQL(CREATE_TABLE_FRIENDSNAPCACHE);
		db.execSQL(CREATE_TABLE_SNAPDETAILSCACHE);
		db.execSQL(CREATE_TABLE_MYGROUPS);
		db.execSQL(CREATE_TABLE_GROUPMEMBERCACHE);
		db.execSQL(CREATE_TABLE_GROUPSNAPCACHE);
		db.execSQL(CREATE_TABLE_READNOTIFICATION);
		db.execSQL(CREATE_TABLE_READSNAP);
		db.execSQL(CREATE_TABLE_FONTSIZE);
		db.execSQL(CREATE_TABLE_COMMENTSCACHE);
		db.execSQL(CREATE_TABLE_FACEBOOK_GROUP);
		db.execSQL(CREATE_TABLE_FACEBOOK_GROUP_MEMBER);
		db.execSQL(CREATE_TABLE_INBOXSNAPCACHE);
		db.execSQL(CREATE_TABLE_MYSNAPCACHE);
		db.execSQL(CREATE_TABLE_FRIENDSCACHE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The cases have no break, so control enters at the stored version and falls through every
		// later step in order. Example: a device at version 11 runs updateToVersion12, 13 and 14
		// and ends at 14. newVersion is not read, so the chain always runs to the last case, and
		// an oldVersion outside 1 to 13 runs no step.
		switch (oldVersion) {
			case 1:
				updateToVersion2(db);
			case 2:
				updateToVersion3(db);
			case 3:
				updateToVersion4(db);
			case 4:
				updateToVersion5(db);
			case 5:
				updateToVersion6(db);
			case 6:
				updateToVersion7(db);
			case 7:
				updateToVersion8(db);
			case 8:
				updateToVersion9(db);
			case 9:
				updateToVersion10(db);
			case 10:
				updateToVersion11(db);
			case 11:
				updateToVersion12(db);
			case 12:
				updateToVersion13(db);
			case 13:
				updateToVersion14(db);
		}
	}
	
	/**
	 * Builds these seven tables from the current CREATE strings rather than their version 2 shape,
	 * which is why later ALTER steps first check for their column.
	 */
	private void updateToVersion2(SQLiteDatabase db){
		
		info(null, "Updating DB to v2!");
		
		db.execSQL(CREATE_TABLE_TOPSNAPCACHE);
		db.execSQL(CREATE_TABLE_RECENTSNAPCACHE);
		db.execSQL(CREATE_TABLE_SNAPDETAILSCACHE);
		db.execSQL(CREATE_TABLE_MYGROUPS);
		db.execSQL(CREATE_TABLE_GROUPMEMBERCACHE);
		db.execSQL(CREATE_TABLE_GROUPSNAPCACHE);
		db.execSQL(CREATE_TABLE_READNOTIFICATION);
	}
	
	private void updateToVersion3(SQLiteDatabase db){
		
		info(null, "Updating DB to v3!");
		
		// On a v1 device, updateToVersion2 has just made MYGROUPS from the current statement,
		// which already holds NEEDUPDATE, so the column is added only when it is absent. The same
		// holds for the v12 and v13 steps on MYGROUPS and for the v7 and v9 steps on
		// SNAPDETAILSCACHE.
		if (!hasColumn(db, "MYGROUPS", "NEEDUPDATE")) {
			db.execSQL("ALTER TABLE MYGROUPS ADD COLUMN NEEDUPDATE INTEGER DEFAULT 0");
		}
	}
	
	private void updateToVersion4(SQLiteDatabase db){
		
		info(null, "Updating DB to v4!");
		
		// Plain CREATE TABLE without IF NOT EXISTS, so this step relies on the table being absent
		// at this version.
		db.execSQL(CREATE_TABLE_FONTSIZE);
	}
	
	private void updateToVersion5(SQLiteDatabase db){
		
		info(null, "Updating DB to v5!");
		
		db.execSQL(CREATE_TABLE_FRIENDSNAPCACHE);
	}
	
	private void updateToVersion6(SQLiteDatabase db){
		
		info(null, "Updating DB to v6!");
		
		db.execSQL(CREATE_TABLE_COMMENTSCACHE);
	}
	
	private void updateToVersion7(SQLiteDatabase db){
		
		info(null, "Updating DB to v7!");
		
		if (!hasColumn(db, "SNAPDETAILSCACHE", "USERNAME")) {
			db.execSQL("ALTER TABLE SNAPDETAILSCACHE ADD COLUMN USERNAME TEXT");
		}
	}
	
	private void updateToVersion8(SQLiteDatabase db){
		
		info(null, "Updating DB to v8!");
		
		// Creates three tables in one step; the framework runs onUpgrade inside a transaction, so
		// if any statement throws, the whole upgrade rolls back and the stored version is left
		// unchanged.
		db.execSQL(CREATE_TABLE_FACEBOOK_GROUP);
		db.execSQL(CREATE_TABLE_FACEBOOK_GROUP_MEMBER);
		db.execSQL(CREATE_TABLE_INBOXSNAPCACHE);
	}
	
	private void updateToVersion9(SQLiteDatabase db){
		
		info(null, "Updating DB to v9!");
		if (!hasColumn(db, "SNAPDETAILSCACHE", "PROFILEIMAGEURL")) {
			db.execSQL("ALTER TABLE SNAPDETAILSCACHE ADD COLUMN PROFILEIMAGEURL TEXT");
		}
	}
	
	private void updateToVersion10(SQLiteDatabase db){
		
		info(null, "Updating DB to v10!");
		db.execSQL(CREATE_TABLE_READSNAP);
	}
	
	private void updateToVersion11(SQLiteDatabase db){
		
		info(null, "Updating DB to v11!");
		db.execSQL(CREATE_TABLE_MYSNAPCACHE);
	}
	
	private void updateToVersion12(SQLiteDatabase db){
		
		info(null, "Updating DB to v12!");
		if (!hasColumn(db, "MYGROUPS", "LASTACCESSTIME")) {
			db.execSQL("ALTER TABLE MYGROUPS ADD COLUMN LASTACCESSTIME INTEGER DEFAULT 0");
		}
	}
	
	private void updateToVersion13(SQLiteDatabase db){
		
		info(null, "Updating DB to v13!");
		if (!hasColumn(db, "MYGROUPS", "SNAPCOUNT")) {
			db.execSQL("ALTER TABLE MYGROUPS ADD COLUMN SNAPCOUNT INTEGER DEFAULT 0");
		}
	}
	
	private void updateToVersion14(SQLiteDatabase db){
		
		info(null, "Updating DB to v14!");
		db.execSQL(CREATE_TABLE_FRIENDSCACHE);
	}
	
	/**
	 * LIMIT 0 returns no rows but the cursor still carries the result's column names, so
	 * getColumnIndex answers whether the column exists. Example: on a MYGROUPS table without
	 * LASTACCESSTIME the index is -1 and the v12 ALTER runs. The table name is joined into the SQL
	 * text, and callers pass fixed names; errors here are not caught and reach the upgrade step.
	 */
	private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
		try {
			return cursor.getColumnIndex(column) != -1;
		} finally {
			cursor.close();
		}
	}
	
	
	/**
	 * Synchronized so two threads making the first call open one database, not two; every later
	 * call returns the same handle. Opening it is what runs onCreate or onUpgrade, so the first
	 * call bears that cost.
	 */
	private static synchronized SQLiteDatabase getInstance(Context c) {
		if (instance == null) {
			instance = new Database(c).getWritableDatabase();
			return instance;
		} else {
			return instance;
		}
	}

	/**
	 * Registers a key with an empty value only when it is absent, so calling it again keeps any
	 * stored value. updateAccountDetail depends on this row existing, because it only updates.
	 */
	public static void insertAccountDetail(Context c, final String key) {
		try {
			if (!isAccountVariableExists(c, key)) {
				SQLiteDatabase db = getInstance(c);
				ContentValues insertValues = new ContentValues();
				insertValues.put("VARIABLE", key);
				insertValues.put("VALUE", "");
				db.insert("ACCOUNT", null, insertValues);
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}

	/**
	 * Like insertAccountDetail but seeds the given value; an existing key keeps its current value
	 * instead of being reset. A null default violates the NOT NULL column, which insert reports by
	 * its return value, so no row is created.
	 */
	public static void insertAccountDetailWithDefaultValue(Context c, final String key, final String defaultValue) {
		try {
			if (!isAccountVariableExists(c, key)) {
				SQLiteDatabase db = getInstance(c);
				ContentValues insertValues = new ContentValues();
				insertValues.put("VARIABLE", key);
				insertValues.put("VALUE", defaultValue);
				db.insert("ACCOUNT", null, insertValues);
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}

	/**
	 * Null becomes an empty string because VALUE is NOT NULL. Only existing rows change; with an
	 * unknown key zero rows are updated and nothing is created.
	 */
	public static void updateAccountDetail(Context c, String key, String value) {
		try {
			if (value == null) {
				value = "";
			}
			SQLiteDatabase db = getInstance(c);
			ContentValues values = new ContentValues();
			values.put("VALUE", value);
			db.update("ACCOUNT", values, "VARIABLE = ?",new String[] { key });
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}

	/**
	 * Deletes every account key, so later getAccountDetail calls return empty strings until keys
	 * are inserted again.
	 */
	public static void wipeAccountDetail(Context c) {
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "DELETE FROM ACCOUNT;";
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Reports whether a row for the key exists regardless of its value; this is the only way to
	 * tell a missing key from one that holds an empty string.
	 */
	public static boolean isAccountVariableExists(Context c, final String key) {
		boolean found = false;
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT VALUE FROM ACCOUNT WHERE VARIABLE = ?;";
			Cursor cursor = db.rawQuery(sql, new String[] { key });
			if (cursor.moveToFirst()) {
				do {
					found = true;
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return found;
	}

	/**
	 * Returns an empty string both when the key is missing and on any error. The loop keeps the
	 * last row read, and the primary key on VARIABLE allows at most one.
	 */
	public static String getAccountDetail(Context c, String key) {
		String value = "";
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT VALUE FROM ACCOUNT WHERE VARIABLE = ?;";
			Cursor cursor = db.rawQuery(sql, new String[] { key });
			if (cursor.moveToFirst()) {
				do {
					value = cursor.getString(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return value;
	}
	
	/**
	 * Lowercases before the lookup to match insertNewKeyword, so Cafe and cafe count as the same
	 * entry. toLowerCase runs before the try, so a null key throws to the caller.
	 */
	public static boolean checkSearchKeyExists(Context c, final String key){
		String lowerKey = key.toLowerCase();
		boolean found = false;
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT 1 FROM SEARCHHISTORY WHERE KEY = ?;";
			Cursor cursor = db.rawQuery(sql, new String[] { lowerKey });
			if (cursor.moveToFirst()) {
				do {
					found = true;
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return found;
	}

	/**
	 * Stores the lowercased key with the display text and the current time. A key already present
	 * breaks the primary key, which insert reports by its return value, so an existing keyword is
	 * refreshed through updateKeyPresentation instead.
	 */
	public static void insertNewKeyword(Context c, final String key, final String presentation) {
		try {
			SQLiteDatabase db = getInstance(c);
			ContentValues insertValues = new ContentValues();
			insertValues.put("KEY", key.toLowerCase());
			insertValues.put("PRESENTATION", presentation);
			insertValues.put("TIMESTAMP", System.currentTimeMillis());
			db.insert("SEARCHHISTORY", null, insertValues);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Refreshes the display text and stamps the current time, which moves the entry to the front
	 * of getSearchHistories. The WHERE matches KEY exactly as passed while stored keys are
	 * lowercase, so the key must already be lowercased for a row to change.
	 */
	public static void updateKeyPresentation(Context c, final String key, final String presentation){
		try {
			SQLiteDatabase db = getInstance(c);
			ContentValues values = new ContentValues();
			values.put("PRESENTATION", presentation);
			values.put("TIMESTAMP", System.currentTimeMillis());
			db.update("SEARCHHISTORY", values, "KEY = ?",new String[] { key });
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Returns at most 20 display strings, newest TIMESTAMP first; the limit is bound as a string,
	 * which SQLite turns back into an integer. With no history the list is empty.
	 */
	public static List<String> getSearchHistories(Context c){
		List<String> searchHistories = new ArrayList<String>();
		int noOfHistories = 20;
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT PRESENTATION FROM SEARCHHISTORY ORDER BY TIMESTAMP DESC LIMIT ?";
			Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(noOfHistories) });
			if (cursor.moveToFirst()) {
				do {
					searchHistories.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return searchHistories;
	}
	
	/**
	 * Chooses the write by a prior existence check: insertSnapDetailsCache ignores conflicts and
	 * would leave an existing row untouched, so snaps already cached must go through
	 * updateSnapDetailsCache. Null input is skipped.
	 */
	public static void insertOrUpdateSnapDetailsCache(Context c, final Snap snapModel){
		if(snapModel != null){
			boolean exists = isSnapExists(c, snapModel.ID);
			if(!exists){
				insertSnapDetailsCache(c, snapModel);
			}else{
				updateSnapDetailsCache(c, snapModel);
			}
		}
	}
	
	/**
	 * Builds a partial row: null text fields are left out, so an existing row keeps its earlier
	 * value for them, while MOODID, FRAMEID, TIMESTAMP, LIKECOUNT and LIKED are always written.
	 * Example: Title null, MoodId 0 and Timestamp -5 over a row titled A leave the title A, set
	 * MOODID to 1 and TIMESTAMP to 0. An id with no row changes nothing.
	 */
	public static void updateSnapDetailsCache(Context c, final Snap snapModel){
		if(snapModel != null){
			try {
				SQLiteDatabase db = getInstance(c);
				ContentValues values = new ContentValues();
				values.put("SNAPID", snapModel.ID);
				if(snapModel.Title != null){
					values.put("TITLE", snapModel.Title);
				}
				if(snapModel.Description != null){
					values.put("DESCRIPTION", snapModel.Description);
				}
				// 0 is treated as unset and stored as 1, so MOODID and FRAMEID are never 0 in rows
				// written here.
				if(snapModel.MoodId != 0){
					values.put("MOODID", snapModel.MoodId);
				}else{
					values.put("MOODID", 1);
				}
				if(snapModel.FrameId != 0){
					values.put("FRAMEID", snapModel.FrameId);
				}else{
					values.put("FRAMEID", 1);
				}
				// Each user column checks User first, so a snap without a User skips all three
				// instead of throwing.
				if(snapModel.User != null && snapModel.User.ProfilePictureURL != null){
					values.put("PROFILEIMAGEURL", snapModel.User.ProfilePictureURL);
				}
				if(snapModel.User != null && snapModel.User.Username != null){
					values.put("USERNAME", snapModel.User.Username);
				}
				if(snapModel.User != null && snapModel.User.Name != null){
					values.put("NAME", snapModel.User.Name);
				}
				// Zero or negative timestamps are stored as 0.
				if(snapModel.Timestamp > 0){
					values.put("TIMESTAMP", snapModel.Timestamp);
				}else{
					values.put("TIMESTAMP", 0);
				}
				if(snapModel.LocationName != null){
					values.put("LOCATION", snapModel.LocationName);
				}
				if(snapModel.ImageURL != null){
					values.put("IMAGEURL", snapModel.ImageURL);
				}
				values.put("LIKECOUNT", snapModel.CountSupport);
				values.put("LIKED", snapModel.Supporting);
				db.update("SNAPDETAILSCACHE", values, "SNAPID = ?" ,new String[] { String.valueOf(snapModel.ID) });
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
	}
	
	/**
	 * Writes the same column set as the update path, but omitted columns become NULL in a new row.
	 * CONFLICT_IGNORE means an id already present is left as it was, with no error.
	 */
	public static void insertSnapDetailsCache(Context c, final Snap snapModel){
		if(snapModel != null){
			try {
				SQLiteDatabase db = getInstance(c);
				ContentValues insertValues = new ContentValues();
				insertValues.put("SNAPID", snapModel.ID);
				if(snapModel.Title != null){
					insertValues.put("TITLE", snapModel.Title);
				}
				if(snapModel.Description != null){
					insertValues.put("DESCRIPTION", snapModel.Description);
				}
				if(snapModel.MoodId != 0){
					insertValues.put("MOODID", snapModel.MoodId);
				}else{
					insertValues.put("MOODID", 1);
				}
				if(snapModel.FrameId != 0){
					insertValues.put("FRAMEID", snapModel.FrameId);
				}else{
					insertValues.put("FRAMEID", 1);
				}
				if(snapModel.User != null && snapModel.User.ProfilePictureURL != null){
					insertValues.put("PROFILEIMAGEURL", snapModel.User.ProfilePictureURL);
				}
				if(snapModel.User != null && snapModel.User.Username != null){
					insertValues.put("USERNAME", snapModel.User.Username);
				}
				if(snapModel.User != null && snapModel.User.Name != null){
					insertValues.put("NAME", snapModel.User.Name);
				}
				if(snapModel.Timestamp > 0){
					insertValues.put("TIMESTAMP", snapModel.Timestamp);
				}else{
					insertValues.put("TIMESTAMP", 0);
				}
				if(snapModel.LocationName != null){
					insertValues.put("LOCATION", snapModel.LocationName);
				}
				if(snapModel.ImageURL != null){
					insertValues.put("IMAGEURL", snapModel.ImageURL);
				}
				insertValues.put("LIKECOUNT", snapModel.CountSupport);
				insertValues.put("LIKED", snapModel.Supporting);
				db.insertWithOnConflict("SNAPDETAILSCACHE", null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
	}
	
	/**
	 * The id is bound as text; SNAPID has integer affinity, so SQLite converts the argument to a
	 * number before comparing and the match still works.
	 */
	public static boolean isSnapExists(Context c, final long snapId){
		boolean found = false;
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT 1 FROM SNAPDETAILSCACHE WHERE SNAPID = ?";
			Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(snapId) });
			if(cursor.moveToFirst()){
				do{
					found = true;
				}while(cursor.moveToNext());
			}
		}catch(Exception ex){
			ex.printStackTrace(System.out);
		}
		return found;
	}
	
	/**
	 * Empties only the id list; the details rows in SNAPDETAILSCACHE stay, so a later insert of
	 * the same snaps updates those rows rather than creating them.
	 */
	public static void removeTopSnapsCache(Context c){
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "DELETE FROM TOPSNAPCACHE;";
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	public static void removeRecentSnapsCache(Context c){
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "DELETE FROM RECENTSNAPCACHE;";
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	public static void removeFriendSnapsCache(Context c){
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "DELETE FROM FRIENDSNAPCACHE;";
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	public static void removeInboxSnapsCache(Context c){
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "DELETE FROM INBOXSNAPCACHE;";
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	public static void removeMySnapsCache(Context c){
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "DELETE FROM MYSNAPCACHE;";
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Clears FRIENDSCACHE so insertFriendsCache can reload it; otherwise reinserting a known
	 * username is rejected by the primary key.
	 */
	public static void removeFriendsCache(Context c){
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "DELETE FROM FRIENDSCACHE;";
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * For each snap, refreshes its shared details first and then links its id into TOPSNAPCACHE;
	 * CONFLICT_IGNORE makes a repeated id a no-op. Each item has its own try, so a bad snap is
	 * skipped and the rest still go in: a null element passes insertOrUpdateSnapDetailsCache, then
	 * throws on val.ID and is caught. A null list throws out of the method, since the loop is
	 * outside the try.
	 */
	public static void insertTopSnapsCache(Context c, List<Snap> values){
		for(Snap val: values){
			try {
				insertOrUpdateSnapDetailsCache(c, val);
				SQLiteDatabase db = getInstance(c);
				ContentValues insertValues = new ContentValues();
				insertValues.put("SNAPID", val.ID);
				db.insertWithOnConflict("TOPSNAPCACHE", null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
	}
	
	/**
	 * Same per-item steps as insertTopSnapsCache with RECENTSNAPCACHE as the list; no position is
	 * stored, because the reader sorts by id.
	 */
	public static void insertRecentSnapsCache(Context c, List<Snap> values){
		for(Snap val: values){
			try {
				insertOrUpdateSnapDetailsCache(c, val);
				SQLiteDatabase db = getInstance(c);
				ContentValues insertValues = new ContentValues();
				insertValues.put("SNAPID", val.ID);
				db.insertWithOnConflict("RECENTSNAPCACHE", null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
	}
	
	public static void insertFriendSnapsCache(Context c, List<Snap> values){
		for(Snap val: values){
			try {
				insertOrUpdateSnapDetailsCache(c, val);
				SQLiteDatabase db = getInstance(c);
				ContentValues insertValues = new ContentValues();
				insertValues.put("SNAPID", val.ID);
				db.insertWithOnConflict("FRIENDSNAPCACHE", null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
	}
	
	public static void insertInboxSnapsCache(Context c, List<Snap> values){
		for(Snap val: values){
			try {
				insertOrUpdateSnapDetailsCache(c, val);
				SQLiteDatabase db = getInstance(c);
				ContentValues insertValues = new ContentValues();
				insertValues.put("SNAPID", val.ID);
				db.insertWithOnConflict("INBOXSNAPCACHE", null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
	}
	
	public static void insertMySnapsCache(Context c, List<Snap> values){
		for(Snap val: values){
			try {
				insertOrUpdateSnapDetailsCache(c, val);
				SQLiteDatabase db = getInstance(c);
				ContentValues insertValues = new ContentValues();
				insertValues.put("SNAPID", val.ID);
				db.insertWithOnConflict("MYSNAPCACHE", null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Rebuilds Snap objects from the id list joined to the details. The LEFT JOIN keeps ids whose
	 * details row is gone, giving a Snap with its ID but null text fields. There is no ORDER BY,
	 * so the order is whatever SQLite returns.
	 */
	public static List<Snap> getCachedTopComplaints(Context c){
		List<Snap> cachedTopComplaints = new ArrayList<Snap>();
		try{
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT TNC.SNAPID, SDC.TITLE, " +
		                 "SDC.DESCRIPTION, SDC.MOODID, SDC.FRAMEID, SDC.NAME, " +
					     "SDC.USERNAME, SDC.PROFILEIMAGEURL, SDC.TIMESTAMP, SDC.LOCATION, " +
					     "SDC.LIKECOUNT, SDC.LIKED, SDC.IMAGEURL " +
			             "FROM TOPSNAPCACHE TNC LEFT JOIN SNAPDETAILSCACHE SDC " +
			             "ON TNC.SNAPID = SDC.SNAPID";
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor.moveToFirst()){
				do{
					// index walks the SELECT list in order, so a column added to the query must be
					// read at the same position; NAME comes before USERNAME in this list.
					int index = 0;
					Snap snapModel = new Snap();
					// SNAPID comes from the list table rather than the details, so ID is set even
					// when the join found nothing.
					snapModel.ID = cursor.getLong(index++);
					snapModel.Title = cursor.getString(index++);
					snapModel.Description = cursor.getString(index++);
					snapModel.MoodId = cursor.getInt(index++);		// MoodId
					snapModel.FrameId =  cursor.getInt(index++);	// FrameId
					// A fresh User is made for every row, so even a snap without author data has a
					// non-null User.
					snapModel.User = new User();
					snapModel.User.Name = cursor.getString(index++);
					snapModel.User.Username = cursor.getString(index++);
					snapModel.User.ProfilePictureURL = cursor.getString(index++);
					snapModel.Timestamp = cursor.getLong(index++);
					snapModel.LocationName = cursor.getString(index++);
					snapModel.CountSupport = cursor.getInt(index++);
					snapModel.Supporting =  cursor.getInt(index++);
					snapModel.ImageURL = cursor.getString(index++);
					cachedTopComplaints.add(snapModel);
				}while(cursor.moveToNext());
			}
		}catch(Exception ex){
			ex.printStackTrace(System.out);
		}
		return cachedTopComplaints;
	}
	
	/**
	 * Same mapping as getCachedTopComplaints, but ORDER BY SNAPID DESC returns the highest id
	 * first.
	 */
	public static List<Snap> getCachedRecentComplaints(Context c){
		List<Snap> cachedTopComplaints = new ArrayList<Snap>();
		try{
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT RNC.SNAPID, SDC.TITLE, " +
		                 "SDC.DESCRIPTION, SDC.MOODID, SDC.FRAMEID, SDC.NAME, " +
					     "SDC.USERNAME, SDC.PROFILEIMAGEURL, SDC.TIMESTAMP, SDC.LOCATION, " +
					     "SDC.LIKECOUNT, SDC.LIKED, SDC.IMAGEURL " +
			             "FROM RECENTSNAPCACHE RNC LEFT JOIN SNAPDETAILSCACHE SDC " +
			             "ON RNC.SNAPID = SDC.SNAPID " +
			             "ORDER BY RNC.SNAPID DESC";
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor.moveToFirst()){
				do{
					int index = 0;
					Snap snapModel = new Snap();
					snapModel.ID = cursor.getLong(index++);
					snapModel.Title = cursor.getString(index++);
					snapModel.Description = cursor.getString(index++);
					snapModel.MoodId = cursor.getInt(index++);		// MoodId
					snapModel.FrameId =  cursor.getInt(index++);	// FrameId
					snapModel.User = new User();
					snapModel.User.Name = cursor.getString(index++);
					snapModel.User.Username = cursor.getString(index++);
					snapModel.User.ProfilePictureURL = cursor.getString(index++);
					snapModel.Timestamp = cursor.getLong(index++);
					snapModel.LocationName = cursor.getString(index++);
					snapModel.CountSupport = cursor.getInt(index++);
					snapModel.Supporting =  cursor.getInt(index++);
					snapModel.ImageURL = cursor.getString(index++);
					cachedTopComplaints.add(snapModel);
				}while(cursor.moveToNext());
			}
		}catch(Exception ex){
			ex.printStackTrace(System.out);
		}
		return cachedTopComplaints;
	}
	
	/**
	 * Same mapping and highest-id-first order as the recent reader, reading ids from
	 * FRIENDSNAPCACHE.
	 */
	public static List<Snap> getCachedFriendComplaints(Context c){
		List<Snap> cachedTopComplaints = new ArrayList<Snap>();
		try{
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT FNC.SNAPID, SDC.TITLE, " +
		                 "SDC.DESCRIPTION, SDC.MOODID, SDC.FRAMEID, SDC.NAME, " +
					     "SDC.USERNAME, SDC.PROFILEIMAGEURL, SDC.TIMESTAMP, SDC.LOCATION, " +
					     "SDC.LIKECOUNT, SDC.LIKED, SDC.IMAGEURL " +
			             "FROM FRIENDSNAPCACHE FNC LEFT JOIN SNAPDETAILSCACHE SDC " +
			             "ON FNC.SNAPID = SDC.SNAPID " +
			             "ORDER BY FNC.SNAPID DESC";
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor.moveToFirst()){
				do{
					int index = 0;
					Snap snapModel = new Snap();
					snapModel.ID = cursor.getLong(index++);
					snapModel.Title = cursor.getString(index++);
					snapModel.Description = cursor.getString(index++);
					snapModel.MoodId = cursor.getInt(index++);		// MoodId
					snapModel.FrameId =  cursor.getInt(index++);	// FrameId
					snapModel.User = new User();
					snapModel.User.Name = cursor.getString(index++);
					snapModel.User.Username = cursor.getString(index++);
					snapModel.User.ProfilePictureURL = cursor.getString(index++);
					snapModel.Timestamp = cursor.getLong(index++);
					snapModel.LocationName = cursor.getString(index++);
					snapModel.CountSupport = cursor.getInt(index++);
					snapModel.Supporting =  cursor.getInt(index++);
					snapModel.ImageURL = cursor.getString(index++);
					cachedTopComplaints.add(snapModel);
				}while(cursor.moveToNext());
			}
		}catch(Exception ex){
			ex.printStackTrace(System.out);
		}
		return cachedTopComplaints;
	}
	
	/**
	 * Same mapping and highest-id-first order, reading ids from INBOXSNAPCACHE.
	 */
	public static List<Snap> getCachedInboxComplaints(Context c){
		List<Snap> cachedTopComplaints = new ArrayList<Snap>();
		try{
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT INC.SNAPID, SDC.TITLE, " +
		                 "SDC.DESCRIPTION, SDC.MOODID, SDC.FRAMEID, SDC.NAME, " +
					     "SDC.USERNAME, SDC.PROFILEIMAGEURL, SDC.TIMESTAMP, SDC.LOCATION, " +
					     "SDC.LIKECOUNT, SDC.LIKED, SDC.IMAGEURL " +
			             "FROM INBOXSNAPCACHE INC LEFT JOIN SNAPDETAILSCACHE SDC " +
			             "ON INC.SNAPID = SDC.SNAPID " +
			             "ORDER BY INC.SNAPID DESC";
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor.moveToFirst()){
				do{
					int index = 0;
					Snap snapModel = new Snap();
					snapModel.ID = cursor.getLong(index++);
					snapModel.Title = cursor.getString(index++);
					snapModel.Description = cursor.getString(index++);
					snapModel.MoodId = cursor.getInt(index++);		// MoodId
					snapModel.FrameId =  cursor.getInt(index++);	// FrameId
					snapModel.User = new User();
					snapModel.User.Name = cursor.getString(index++);
					snapModel.User.Username = cursor.getString(index++);
					snapModel.User.ProfilePictureURL = cursor.getString(index++);
					snapModel.Timestamp = cursor.getLong(index++);
					snapModel.LocationName = cursor.getString(index++);
					snapModel.CountSupport = cursor.getInt(index++);
					snapModel.Supporting =  cursor.getInt(index++);
					snapModel.ImageURL = cursor.getString(index++);
					cachedTopComplaints.add(snapModel);
				}while(cursor.moveToNext());
			}
		}catch(Exception ex){
			ex.printStackTrace(System.out);
		}
		return cachedTopComplaints;
	}
	
	/**
	 * Same mapping and highest-id-first order, reading ids from MYSNAPCACHE.
	 */
	public static List<Snap> getCachedMyComplaints(Context c){
		List<Snap> cachedTopComplaints = new ArrayList<Snap>();
		try{
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT MYC.SNAPID, SDC.TITLE, " +
		                 "SDC.DESCRIPTION, SDC.MOODID, SDC.FRAMEID, SDC.NAME, " +
					     "SDC.USERNAME, SDC.PROFILEIMAGEURL, SDC.TIMESTAMP, SDC.LOCATION, " +
					     "SDC.LIKECOUNT, SDC.LIKED, SDC.IMAGEURL " +
			             "FROM MYSNAPCACHE MYC LEFT JOIN SNAPDETAILSCACHE SDC " +
			             "ON MYC.SNAPID = SDC.SNAPID " +
			             "ORDER BY MYC.SNAPID DESC";
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor.moveToFirst()){
				do{
					int index = 0;
					Snap snapModel = new Snap();
					snapModel.ID = cursor.getLong(index++);
					snapModel.Title = cursor.getString(index++);
					snapModel.Description = cursor.getString(index++);
					snapModel.MoodId = cursor.getInt(index++);		// MoodId
					snapModel.FrameId =  cursor.getInt(index++);	// FrameId
					snapModel.User = new User();
					snapModel.User.Name = cursor.getString(index++);
					snapModel.User.Username = cursor.getString(index++);
					snapModel.User.ProfilePictureURL = cursor.getString(index++);
					snapModel.Timestamp = cursor.getLong(index++);
					snapModel.LocationName = cursor.getString(index++);
					snapModel.CountSupport = cursor.getInt(index++);
					snapModel.Supporting =  cursor.getInt(index++);
					snapModel.ImageURL = cursor.getString(index++);
					cachedTopComplaints.add(snapModel);
				}while(cursor.moveToNext());
			}
		}catch(Exception ex){
			ex.printStackTrace(System.out);
		}
		return cachedTopComplaints;
	}
	
	/**
	 * Deletes group rows only; GROUPMEMBER and GROUPSNAPCACHE rows are cleared by their own
	 * helpers.
	 */
	public static void clearGroupCache(Context c){
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "DELETE FROM MYGROUPS;";
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	public static void removeGroupCacheById(Context c, final long groupId){
		try {
			SQLiteDatabase db = getInstance(c);
			db.delete("MYGROUPS", "GROUPID = ?", new String[] { String.valueOf(groupId) });
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * FAVOURITE is stored as 1 or 0. Inserting a GROUPID that exists breaks the primary key, which
	 * insert reports by its return value, so the old row stays unchanged.
	 */
	public static void insertNewGroup(Context c, final long groupId, final String name, final String imageUrl, final boolean favourite, final int unreadCount, final long timestamp, final int snapCount){
		try {
			SQLiteDatabase db = getInstance(c);
			ContentValues insertValues = new ContentValues();
			insertValues.put("GROUPID", groupId);
			insertValues.put("NAME", name);
			insertValues.put("IMAGEURL", imageUrl);
			insertValues.put("FAVOURITE", favourite ? 1 : 0);
			insertValues.put("UNREADCOUNT", unreadCount);
			// A new group starts with NEEDUPDATE 1 and LASTACCESSTIME 0, so it reads as needing a
			// refresh and as never opened.
			insertValues.put("NEEDUPDATE", 1);
			insertValues.put("LASTACCESSTIME", 0);
			insertValues.put("SNAPCOUNT", snapCount);
			insertValues.put("TIMESTAMP", timestamp);
			db.insert("MYGROUPS", null, insertValues);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Only updates; a group id with no row changes nothing.
	 */
	public static void updateGroupFavourite(Context c, final long groupId, final boolean favourite){
		try {
			SQLiteDatabase db = getInstance(c);
			ContentValues values = new ContentValues();
			values.put("FAVOURITE", favourite ? 1 : 0);
			db.update("MYGROUPS", values, "GROUPID = ?", new String[] { String.valueOf(groupId) });
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * The increment happens inside one SQL statement, so the count is never read into Java and
	 * written back; an unknown group id matches no row.
	 */
	public static void increaseGroupUnreadCount(Context c, final long groupId){
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "UPDATE MYGROUPS SET UNREADCOUNT = UNREADCOUNT + 1 WHERE GROUPID = ?";
			db.execSQL(sql, new String[]{ String.valueOf(groupId) });
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	public static void resetGroupUnreadCount(Context c, final long groupId){
		try {
			SQLiteDatabase db = getInstance(c);
			ContentValues values = new ContentValues();
			values.put("UNREADCOUNT", 0);
			db.update("MYGROUPS", values, "GROUPID = ?", new String[] { String.valueOf(groupId) });
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Stored as 1 or 0; the readers treat only exactly 1 as true.
	 */
	public static void updateGroupNeedUpdate(Context c, final long groupId, final boolean needUpdate){
		try {
			SQLiteDatabase db = getInstance(c);
			ContentValues values = new ContentValues();
			values.put("NEEDUPDATE", needUpdate ? 1 : 0);
			db.update("MYGROUPS", values, "GROUPID = ?", new String[] { String.valueOf(groupId) });
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	public static void updateGroupName(Context c, final long groupId,String name){
		try {
			SQLiteDatabase db = getInstance(c);
			ContentValues values = new ContentValues();
			values.put("NAME", name);
			db.update("MYGROUPS", values, "GROUPID = ?", new String[] { String.valueOf(groupId) });
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	public static void updateGroupImage(Context c, final long groupId,String imageURL){
		try {
			SQLiteDatabase db = getInstance(c);
			ContentValues values = new ContentValues();
			values.put("IMAGEURL", imageURL);
			db.update("MYGROUPS", values, "GROUPID = ?", new String[] { String.valueOf(groupId) });
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Newest TIMESTAMP first. Flags are read back by comparing to 1, so any other stored value
	 * reads as false. The cursor is closed in finally, so it is released even when mapping a row
	 * throws.
	 */
	public static ArrayList<Group> getCachedGroups(Context c) {
		ArrayList<Group> cachedGroups = new ArrayList<Group>();
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT GROUPID, NAME, IMAGEURL, FAVOURITE, UNREADCOUNT, " +
					     "TIMESTAMP, NEEDUPDATE, SNAPCOUNT " +
					     "FROM MYGROUPS ORDER BY TIMESTAMP DESC;";
			Cursor cursor = db.rawQuery(sql, null);
			try {
				if (cursor.moveToFirst()) {
					do {
						Group group = new Group();
						group.GroupId = cursor.getLong(0);
						group.Name = cursor.getString(1);
						group.ImageURL = cursor.getString(2);
						group.favourite = cursor.getInt(3) == 1;
						group.unreadCount = cursor.getInt(4);
						group.Timestamp = cursor.getLong(5);
						// NEEDUPDATE is read with getLong here and with getInt in getGroupById;
						// both compare the value to 1.
						group.needUpdate = (cursor.getLong(6) == 1);
						group.SnapCount = cursor.getInt(7);
						cachedGroups.add(group);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return cachedGroups;
	}
	
	/**
	 * Only rows with FAVOURITE exactly 1, sorted by name A to Z; the mapping is the same as in
	 * getCachedGroups.
	 */
	public static List<Group> getFavouriteGroups(Context c){
		List<Group> cachedGroups = new ArrayList<Group>();
		try{
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT GROUPID, NAME, IMAGEURL, FAVOURITE, UNREADCOUNT, " +
						 "TIMESTAMP, NEEDUPDATE, SNAPCOUNT " +
						 "FROM MYGROUPS WHERE FAVOURITE = 1 ORDER BY NAME ASC;";
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor.moveToFirst()){
				do{
					Group group = new Group();
					group.GroupId = cursor.getLong(0);
					group.Name = cursor.getString(1);
					group.ImageURL = cursor.getString(2);
					group.favourite = cursor.getInt(3) == 1;
					group.unreadCount = cursor.getInt(4);
					group.Timestamp = cursor.getLong(5);
					group.needUpdate = (cursor.getLong(6) == 1);
					group.SnapCount = cursor.getInt(7);
					cachedGroups.add(group);
				}while(cursor.moveToNext());
			}
		}catch(Exception ex){
			ex.printStackTrace(System.out);
		}
		return cachedGroups;
	}
	
	/**
	 * Returns 0 both for a group never opened and for an unknown group id, and prints the result
	 * on every call.
	 */
	public static long getGroupLastAccessTime(Context c, final long groupId){
		long lastAccessTime = 0;
		try{
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT LASTACCESSTIME FROM MYGROUPS WHERE GROUPID = ?;";
			Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(groupId) });
			if(cursor.moveToFirst()){
				do{
					lastAccessTime = cursor.getLong(0);
				}while(cursor.moveToNext());
			}
		}catch(Exception ex){
			ex.printStackTrace(System.out);
		}
		System.out.println("last access time is " + lastAccessTime);
		return lastAccessTime;
	}
	
	/**
	 * Overwrites the stored time without comparing, so passing an older time moves it back.
	 */
	public static void updateGroupLastAccessTime(Context c, final long groupId, final long accessTime){
		try {
			SQLiteDatabase db = getInstance(c);
			ContentValues values = new ContentValues();
			values.put("LASTACCESSTIME", accessTime);
			db.update("MYGROUPS", values, "GROUPID = ?", new String[] { String.valueOf(groupId) });
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		System.out.println("Updating access time to " + accessTime);
	}
	
	/**
	 * Returns null when no row matches or an error occurs, so callers must check for null; groupId
	 * comes before Context in this signature, unlike the other helpers.
	 */
	public static Group getGroupById(final long groupId, Context c) {
		Group cachedGroup = null;
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT GROUPID, NAME, IMAGEURL, FAVOURITE, UNREADCOUNT, " +
						 "TIMESTAMP, NEEDUPDATE, SNAPCOUNT " +
						 "FROM MYGROUPS " +
						 "WHERE GROUPID = ?;";
			Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(groupId) });
			if (cursor.moveToFirst()) {
				do {
					cachedGroup = new Group();
					cachedGroup.GroupId = cursor.getLong(0);
					cachedGroup.Name = cursor.getString(1);
					cachedGroup.ImageURL = cursor.getString(2);
					cachedGroup.favourite = cursor.getInt(3) == 1;
					cachedGroup.unreadCount = cursor.getInt(4);
					cachedGroup.Timestamp = cursor.getLong(5);
					cachedGroup.needUpdate = cursor.getInt(6) == 1;
					cachedGroup.SnapCount = cursor.getInt(7);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return cachedGroup;
	}
	
	/**
	 * Same join and mapping as the feed readers, restricted to one group with the highest id
	 * first.
	 */
	public static List<Snap> getCachedGroupComplaints(Context c, final long groupId){
		List<Snap> cachedTopComplaints = new ArrayList<Snap>();
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT GNC.SNAPID, SDC.TITLE, "
					+ "SDC.DESCRIPTION, SDC.MOODID, SDC.FRAMEID, SDC.NAME, "
					+ "SDC.USERNAME, SDC.PROFILEIMAGEURL, SDC.TIMESTAMP, SDC.LOCATION, "
					+ "SDC.LIKECOUNT, SDC.LIKED, SDC.IMAGEURL "
					+ "FROM GROUPSNAPCACHE GNC LEFT JOIN SNAPDETAILSCACHE SDC "
					+ "ON GNC.SNAPID = SDC.SNAPID "
					+ "WHERE GNC.GROUPID = ? "
					+ "ORDER BY GNC.SNAPID DESC;";
			Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(groupId) });
			if (cursor.moveToFirst()) {
				do {
					int index = 0;
					Snap snapModel = new Snap();
					snapModel.ID = cursor.getLong(index++);
					snapModel.Title = cursor.getString(index++);
					snapModel.Description = cursor.getString(index++);
					snapModel.MoodId = cursor.getInt(index++); // MoodId
					snapModel.FrameId = cursor.getInt(index++); // FrameId
					snapModel.User = new User();
					snapModel.User.Name = cursor.getString(index++);
					snapModel.User.Username = cursor.getString(index++);
					// A missing USERNAME becomes an empty string here, so code comparing usernames
					// on group snaps never sees null.
					if (snapModel.User.Username == null) {
						snapModel.User.Username = "";
					}
					snapModel.User.ProfilePictureURL = cursor.getString(index++);
					snapModel.Timestamp = cursor.getLong(index++);
					snapModel.LocationName = cursor.getString(index++);
					snapModel.CountSupport = cursor.getInt(index++);
					snapModel.Supporting = cursor.getInt(index++);
					snapModel.ImageURL = cursor.getString(index++);
					cachedTopComplaints.add(snapModel);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return cachedTopComplaints;
	}
	
	/**
	 * Details are refreshed for every snap even when its link is ignored. SNAPID is the only key
	 * of GROUPSNAPCACHE, so a snap already linked to group 5 and now inserted for group 9 keeps
	 * its link to 5 and does not show under 9.
	 */
	public static void insertGroupSnapsCache(Context c, final long groupId, List<Snap> values){
		for(Snap val: values){
			try {
				insertOrUpdateSnapDetailsCache(c, val);
				SQLiteDatabase db = getInstance(c);
				ContentValues insertValues = new ContentValues();
				insertValues.put("SNAPID", val.ID);
				insertValues.put("GROUPID", groupId);
				db.insertWithOnConflict("GROUPSNAPCACHE", null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
	}
	
	/**
	 * groupId is a long joined into the SQL text, so the text holds only a number; the snaps'
	 * details rows stay in SNAPDETAILSCACHE.
	 */
	public static void removeGroupSnapsCache(Context c, final long groupId){
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "DELETE FROM GROUPSNAPCACHE WHERE GROUPID = " + groupId + ";";
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Adds a marker row; marking the same id twice breaks the primary key, which insert reports by
	 * its return value, so one row remains.
	 */
	public static void markNotificationAsRead(Context c, final long notificationId){
		try {
			SQLiteDatabase db = getInstance(c);
			ContentValues insertValues = new ContentValues();
			insertValues.put("NOTIFICATIONID", notificationId);
			db.insert("READNOTIFICATION", null, insertValues);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	public static boolean isNotificationRead(Context c, final long notificationId){
		boolean read = false;
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT 1 FROM READNOTIFICATION WHERE NOTIFICATIONID = ?";
			Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(notificationId) });
			if (cursor.moveToFirst()) {
				do {
					read = true;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return read;
	}
	
	/**
	 * CONFLICT_IGNORE keeps the first READTIME on repeated calls; updateSnapReadTime is what moves
	 * it forward.
	 */
	public static void markSnapAsRead(Context c, final long snapId){
		try {
			SQLiteDatabase db = getInstance(c);
			ContentValues insertValues = new ContentValues();
			insertValues.put("SNAPID", snapId);
			insertValues.put("READTIME", System.currentTimeMillis());
			db.insertWithOnConflict("READSNAP", null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Only changes an existing marker; a snap never marked stays unmarked.
	 */
	public static void updateSnapReadTime(Context c, final long snapId){
		try {
			SQLiteDatabase db = getInstance(c);
			ContentValues values = new ContentValues();
			values.put("READTIME", System.currentTimeMillis());
			db.update("READSNAP", values, "SNAPID = ?" ,new String[] { String.valueOf(snapId) });
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * 0 means never marked, since marking always stores the current time.
	 */
	public static long getTimeSnapIsRead(Context c, final long snapId){
		long readTime = 0;
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT READTIME FROM READSNAP WHERE SNAPID = ?";
			Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(snapId) });
			if (cursor.moveToFirst()) {
				do {
					readTime = cursor.getLong(0);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return readTime;
	}
	
	/**
	 * True only when a marker exists and was set strictly after time. Example: READTIME 1000 with
	 * time 1000 gives false, with time 999 gives true. Both arguments are bound as text and
	 * compared to integer columns, so SQLite converts them to numbers first.
	 */
	public static boolean isSnapRead(Context c, final long snapId, final long time){
		boolean read = false;
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT 1 FROM READSNAP WHERE SNAPID = ?  AND READTIME > ?";
			Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(snapId), String.valueOf(time) });
			if (cursor.moveToFirst()) {
				do {
					read = true;
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return read;
	}
	
	/**
	 * Ignores READTIME; any marker counts as read.
	 */
	public static boolean isSnapRead(Context c, final long snapId){
		boolean read = false;
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT 1 FROM READSNAP WHERE SNAPID = ?";
			Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(snapId) });
			if (cursor.moveToFirst()) {
				do {
					read = true;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return read;
	}
	
	/**
	 * The three overloads delete all members, one group's members, or one member of one group.
	 */
	public static void removeGroupMembersCache(Context c){
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "DELETE FROM GROUPMEMBER;";
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	public static void removeGroupMembersCache(Context c, final long groupId){
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "DELETE FROM GROUPMEMBER WHERE GROUPID = " + groupId + ";";
			db.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * username is bound as an argument, so its characters are matched literally; a null username
	 * makes the bind throw, which the catch absorbs.
	 */
	public static void removeGroupMembersCache(Context c, final long groupId, String username){
		try {
			SQLiteDatabase db = getInstance(c);
			db.delete("GROUPMEMBER", "GROUPID = ? AND USERNAME = ?", 
					new String[]{String.valueOf(groupId), username});
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Plain inserts: a username already cached is rejected by the primary key, and the existing
	 * row keeps its old name and image. Each element has its own try, so a null element is
	 * skipped.
	 */
	public static void insertFriendsCache(Context c, List<UserFriendModel> values) {
		for (UserFriendModel val : values) {
			try {
				SQLiteDatabase db = getInstance(c);
				ContentValues insertValues = new ContentValues();
				insertValues.put("USERNAME", val.Username);
				insertValues.put("NAME", val.Name);
				insertValues.put("IMAGEURL", val.ProfilePictureURL);
				db.insert("FRIENDSCACHE", null, insertValues);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
	}
	
	/**
	 * The query has no ORDER BY, so rows come back in no set order.
	 */
	public static List<UserFriendModel> getFriendsCache(Context c) {
		List<UserFriendModel> friends = new ArrayList<UserFriendModel>();
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT USERNAME, NAME, IMAGEURL FROM FRIENDSCACHE ";
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				do {
					UserFriendModel friend = new UserFriendModel();
					friend.Username = cursor.getString(0);
					friend.Name = cursor.getString(1);
					friend.ProfilePictureURL = cursor.getString(2);
					friends.add(friend);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return friends;
	}
	
	/**
	 * Plain inserts keyed by group and username, so an existing member keeps its old name and
	 * image; clearing with removeGroupMembersCache first is what refreshes them.
	 */
	public static void insertGroupMembersCache(Context c, final long groupId, List<User> values){
		for(User val: values){
			try {
				SQLiteDatabase db = getInstance(c);
				ContentValues insertValues = new ContentValues();
				insertValues.put("GROUPID", groupId);
				insertValues.put("USERNAME", val.Username);
				insertValues.put("NAME", val.Name);
				insertValues.put("IMAGEURL", val.ProfilePictureURL);
				db.insert("GROUPMEMBER", null, insertValues);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
	}
	
	/**
	 * Column 0 is GROUPID, so the member fields are read from index 1; members come back sorted by
	 * name A to Z.
	 */
	public static List<User> getGroupMembers(Context c, final long groupId){
		List<User> groupMembers = new ArrayList<User>();
		try{
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT GROUPID, USERNAME, NAME, IMAGEURL FROM GROUPMEMBER WHERE GROUPID = ? " +
					"ORDER BY NAME ASC;";
			Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(groupId) });
			if(cursor.moveToFirst()){
				do{
					User user = new User();
					user.Username = cursor.getString(1);
					user.Name = cursor.getString(2);
					user.ProfilePictureURL = cursor.getString(3);
					groupMembers.add(user);
				}while(cursor.moveToNext());
			}
		}catch(Exception ex){
			ex.printStackTrace(System.out);
		}
		return groupMembers;
	}
	
	/**
	 * Each delete is its own statement, so an error partway leaves the earlier deletes done.
	 */
	public static void removeSnapFromCache(Context c, final long snapId){
		try {
			SQLiteDatabase db = getInstance(c);
			db.delete("TOPSNAPCACHE", "SNAPID = ?", new String[]{String.valueOf(snapId)});
			db.delete("RECENTSNAPCACHE", "SNAPID = ?", new String[]{String.valueOf(snapId)});
			db.delete("FRIENDSNAPCACHE", "SNAPID = ?", new String[]{String.valueOf(snapId)});
			db.delete("SNAPDETAILSCACHE", "SNAPID = ?", new String[]{String.valueOf(snapId)});
			db.delete("GROUPSNAPCACHE", "SNAPID = ?", new String[]{String.valueOf(snapId)});
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Returns 0 when no size is stored for the title and font pair; the pair is the table's key,
	 * so at most one row matches.
	 */
	public static int getFontSize(Context c, final String title, final String font){
		int fontSize = 0;
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT TEXTSIZE FROM FONTMEMORY WHERE TITLE = ? AND FONTTYPE = ?;";
			Cursor cursor = db.rawQuery(sql, new String[]{ title, font });
			if (cursor.moveToFirst()) {
				do {
					fontSize = cursor.getInt(0);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return fontSize;
	}
	
	/**
	 * Plain insert: an existing title and font pair is rejected by the primary key and keeps its
	 * old size.
	 */
	public static void insertFontSize(Context c, final String title, final String font, final int fontSize){
		try {
			SQLiteDatabase db = getInstance(c);
			ContentValues insertValues = new ContentValues();
			insertValues.put("TITLE", title);
			insertValues.put("FONTTYPE", font);
			insertValues.put("TEXTSIZE", fontSize);
			db.insert("FONTMEMORY", null, insertValues);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Each comment is stored under the given snapId rather than one taken from the comment, with
	 * isLiked as 1 or 0. A comment with a null User throws at val.User and is skipped by its own
	 * catch; an existing snap and comment pair is rejected and keeps its old row.
	 */
	public static void insertCommentsCache(Context c, final long snapId, List<Comment> values){
		for(Comment val: values){
			try {
				SQLiteDatabase db = getInstance(c);
				ContentValues insertValues = new ContentValues();
				insertValues.put("SNAPID", snapId);
				insertValues.put("COMMENTID", val.ID);
				insertValues.put("MESSAGE", val.msg);
				insertValues.put("TIMESTAMP", val.timestamp);
				insertValues.put("LIKECOUNT", val.likeCount);
				insertValues.put("ISLIKED", val.isLiked ? 1: 0);
				insertValues.put("USERNAME", val.User.Username);
				insertValues.put("NAME", val.User.Name);
				insertValues.put("PROFILEPICTUREURL", val.User.ProfilePictureURL);
				db.insert("COMMENTSCACHE", null, insertValues);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
	}
	
	/**
	 * Removes every cached comment of one snap, which has to happen before reinserting changed
	 * comments.
	 */
	public static void removeCommentsCache(Context c, final long snapId){
		try {
			SQLiteDatabase db = getInstance(c);
			db.delete("COMMENTSCACHE", "SNAPID = ?", new String[]{String.valueOf(snapId)});
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Oldest comment first by TIMESTAMP; ISLIKED reads true only when exactly 1.
	 */
	public static List<Comment> getCommentsCache(Context c, final long snapId){
		List<Comment> comments = new ArrayList<Comment>();
		try{
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT COMMENTID, MESSAGE, TIMESTAMP, LIKECOUNT, ISLIKED, " +
						 "USERNAME, NAME, PROFILEPICTUREURL " +
						 "FROM COMMENTSCACHE " +
						 "WHERE SNAPID = ? " +
						 "ORDER BY TIMESTAMP ASC;";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(snapId)});
			if(cursor.moveToFirst()){
				do{
					Comment comment = new Comment();
					comment.ID = cursor.getLong(0);
					comment.msg = cursor.getString(1);
					comment.timestamp = cursor.getLong(2);
					comment.likeCount = cursor.getInt(3);
					comment.isLiked = cursor.getInt(4) == 1;
					comment.User = new User();
					comment.User.Username = cursor.getString(5);
					comment.User.Name = cursor.getString(6);
					comment.User.ProfilePictureURL = cursor.getString(7);
					comments.add(comment);
				}while(cursor.moveToNext());
			}
		}catch(Exception ex){
			ex.printStackTrace(System.out);
		}
		return comments;
	}
	
	/**
	 * Reads all groups first, then loads members in a second pass, one lookup per group. GROUPID
	 * is TEXT and is parsed with Long.parseLong; a non-numeric id throws, the catch ends the scan,
	 * and only groups read before it are returned. Members are looked up by the parsed number
	 * written back as text, so a stored id of 007 is looked up as 7.
	 */
	public static List<GroupDetail> getFacebookGroups(Context c) {
		List<GroupDetail> groups = new ArrayList<GroupDetail>();
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT GROUPID, GROUPNAME FROM FACEBOOKGROUP;";
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				do {
					GroupDetail group = new GroupDetail();
					group.Group = new Group();
					group.Group.GroupId = Long.parseLong(cursor.getString(0));
					group.Group.Name = cursor.getString(1);
					groups.add(group);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		for (GroupDetail group : groups) {
			group.Members = getFacebookGroupMembers(c, String.valueOf(group.Group.GroupId));
		}
		return groups;
	}
	
	/**
	 * Returns null when the id is absent; otherwise one group with its members loaded the same way
	 * as in getFacebookGroups.
	 */
	public static GroupDetail getFacebookGroupByGroupId(Context c, String groupId) {
		GroupDetail group = null;
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT GROUPID, GROUPNAME FROM FACEBOOKGROUP WHERE GROUPID = ?;";
			Cursor cursor = db.rawQuery(sql, new String[] { groupId });
			if (cursor.moveToFirst()) {
				do {
					group = new GroupDetail();
					group.Group = new Group();
					group.Group.GroupId = Long.parseLong(cursor.getString(0));
					group.Group.Name = cursor.getString(1);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		if (group != null && group.Group != null) {
			group.Members = getFacebookGroupMembers(c, String.valueOf(group.Group.GroupId));
		}
		return group;
	}
	
	/**
	 * ProfilePictureURL is built from the stored member id with a fixed 150 by 150 size instead of
	 * being read from the table. An unknown group id gives an empty list.
	 */
	public static ArrayList<User> getFacebookGroupMembers(Context c,String groupId) {
		ArrayList<User> groupMembers = new ArrayList<User>();
		try {
			SQLiteDatabase db = getInstance(c);
			String sql = "SELECT FACEBOOKID, NAME FROM FACEBOOKGROUPMEMBER WHERE GROUPID = ?;";
			Cursor cursor = db.rawQuery(sql, new String[] { groupId });
			if (cursor.moveToFirst()) {
				do {
					User member = new User();
					member.FbId = cursor.getString(0);
					member.Name = cursor.getString(1);
					member.ProfilePictureURL = "http://graph.facebook.com/"
							+ member.FbId + "/picture?width=150&height=150";
					groupMembers.add(member);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return groupMembers;
	}
	
	/**
	 * Plain insert keyed by GROUPID, so an existing id keeps its old name. The print runs before
	 * the insert, so it appears even when the insert fails.
	 */
	public static void insertFacebookGroup(Context c, String groupId, String groupName){
		System.out.println("Added group " + groupName + " Id " + groupId);
		try{
			SQLiteDatabase db = getInstance(c);
			ContentValues insertValues = new ContentValues();
			insertValues.put("GROUPID", groupId);
			insertValues.put("GROUPNAME",groupName);
			db.insert("FACEBOOKGROUP", null, insertValues);
		}catch(Exception ex){
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Deletes only the FACEBOOKGROUP row; this method does not touch FACEBOOKGROUPMEMBER.
	 */
	public static void removeFacebookGroupById(Context c, String groupId){
		System.out.println("Removed group Id " + groupId);
		try{
			SQLiteDatabase db = getInstance(c);
			db.delete("FACEBOOKGROUP", "GROUPID = ?" , new String[]{ groupId });
		}catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Plain insert keyed by group and member id; repeating a pair keeps the first row's name.
	 */
	public static void insertFacebookGroupMember(Context c, String groupId,
			String facebookId, String facebookName) {
		System.out.println("Inserted " + facebookName + " to group " + groupId);
		try {
			SQLiteDatabase db = getInstance(c);
			ContentValues insertValues = new ContentValues();
			insertValues.put("GROUPID", groupId);
			insertValues.put("FACEBOOKID", facebookId);
			insertValues.put("NAME", facebookName);
			db.insert("FACEBOOKGROUPMEMBER", null, insertValues);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Uses the app name string as the log tag when a Context is given; the upgrade steps have none
	 * and pass null, so the class name becomes the tag.
	 */
	private static void info(Context c, String message) {
		if (c != null) {
			Log.i(c.getString(R.string.app_name), message);
		} else {
			Log.i(Database.class.getSimpleName(), message);
		}
	}
}
