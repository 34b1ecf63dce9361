/*
 * Stores the app's persistent state in SQLite: a key/value settings table, a subject table of
 * tracked chapters with their last version and ping time, and a log of post results. One shared
 * instance from getInstance owns the helper and the connection. Each data method locks on that
 * instance, opens the connection, runs one query or write, and closes it again before returning.
 * Reading a missing setting creates its row with an empty value, but setters only update rows that
 * already exist, so a key must be read or initialised before it can be set. Subjects are handed
 * out in turn by a stored index, and post results older than three days are pruned whenever a new
 * one is recorded.
 */
package com.velrania.novellist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DbOperator {	
	private static final String tag = "velrania";	
	/**
	 * Settings table: one row per key name in KEYFIELD, with its value kept as text in VALUE.
	 */
	private static final String APPTABLE = "novel";	
	private static final String APPGENERAL = "General";
	
	private static final String KEYFIELD = "keyfield";
	private static final String VALUE = "value";
	private static final String APKVERSION = "apkversion";
	private static final String UUID = "uuid";	
	private static final String SUBJECTID = "subjectId";
	private static final String UPDATEDTIME = "updatedtime";	
	private static final String UPDATECHAPTER = "updatechapter";
	private static final String SHORTCUT ="shortcut";
	private static final String NOTIFYTIME ="notifytime";
	/**
	 * Settings key holding the index of the next subject row that getPingSubjectId hands out.
	 */
	private static final String IDPOINTER = "idpointer";

	private Context context;
	/**
	 * One day in milliseconds: 24*3600*1000 = 86,400,000, which still fits in int arithmetic
	 * before it is widened to long.
	 */
	private long dayInterval = 24*3600*1000;
	private SQLiteDatabase dbConn;
	/**
	 * The shared instance, which is also the monitor that every database method synchronizes on,
	 * so open-work-close sequences from different threads do not interleave.
	 */
	private static DbOperator dbOperator = null;
	private DatabaseHelper dbHelper; 
	public SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

   
    private static final String DATABASE_NAME = "velrania.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database, which discards
	 * the stored data.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Both columns default to '', so a row inserted with only its key reads back as an empty
	 * string.
	 */
	private static final String CREATE_APPTABLE = " create table " + APPTABLE + "  ("
				+ KEYFIELD + " text not null default ''" + ", "
				+ VALUE + " text not null default '' ) ";
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file is first created, and builds all three tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_APPTABLE);
            db.execSQL(CREATE_SUBJECTIDTABLE);
            db.execSQL(CREATE_STATUSTABLE);
        }

        /**
         * Drops the settings and subject tables and then runs onCreate to build the tables again.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(tag, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS novel");
            db.execSQL("DROP TABLE IF EXISTS SUBJECT");
            onCreate(db);
        }
	}

	private DbOperator(Context context) {
		this.context = context;
	}

	/**
	 * The context from the first call is kept; contexts passed on later calls are ignored.
	 */
	public static DbOperator getInstance(Context context) {
		if (dbOperator == null) {
			dbOperator = new DbOperator(context);
		}
		return dbOperator;
	}

	/**
	 * Creates the helper lazily and gets a new writable database whenever the previous one is null
	 * or was closed by close().
	 */
	public SQLiteDatabase open() throws SQLException {
				
		if(dbHelper == null ){
			dbHelper = new DatabaseHelper(context);
		}
		
		if(dbConn == null ){
			dbConn =dbHelper.getWritableDatabase();
		} else if(!dbConn.isOpen()){
			dbConn = dbHelper.getWritableDatabase() ;
		}
				
		return dbConn;

	}

	/**
	 * Expects open() to have run first, since both fields are dereferenced directly; the helper
	 * object is kept, so the next open() can reopen through it.
	 */
	public void close() {
		dbConn.close();
		dbHelper.close();
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long insert(String tableName, ContentValues initialValues) {
		synchronized (dbOperator){
			open();	
			long rowID = dbConn.insert(tableName, null, initialValues);
			close();	
			return rowID;
		}
	}

	/**
	 * Returns the number of rows changed, which is 0 when no row matches the condition.
	 */
	public int update(String tableName,ContentValues args, String rowCondition, String[] whereArgs){
		synchronized (dbOperator){
			open();				
			int rowCount = dbConn.update(tableName, args, rowCondition, whereArgs);
			close();
			return rowCount;
		}
	}
	
	public int delete(String tableName,String whereClause, String[] whereArgs){
		synchronized (dbOperator){
			open();
			int affectedRows =dbConn.delete(tableName, whereClause, whereArgs );
			close();
			return affectedRows;
		}
	}
	
	
	/* App Setting Table operation routines*/
	public String getValueString(String keyFieldName){
		
		String item = null;
		String tableName = APPTABLE;		
		String[] columns = new String[] {KEYFIELD, VALUE};		
		String rowCondition = KEYFIELD + "=?" ;
		String[] whereArgs = new String[] {keyFieldName};	
		
		String groupBy = null;
		String having = null; 
		String orderBy = null;
		String limit =  null;	
		synchronized ( dbOperator){
			open();
			Cursor cur = dbConn.query(tableName, columns, rowCondition,
										whereArgs, groupBy, having, orderBy, limit);		
			// When several rows share a key, only the first row is read.
			if(cur!=null && cur.getCount() >0){
				cur.moveToFirst();
				item = cur.getString(cur.getColumnIndexOrThrow(VALUE));	
			} else {
				
				// Only the key is set, so VALUE takes its default of ''.
				ContentValues newRow =new ContentValues();
				newRow.put(KEYFIELD, keyFieldName);
				long rowId = dbConn.insert(tableName, null, newRow);
				if(rowId < 0){
					Log.d(tag,"Insert " + keyFieldName +" failed!");				
				} else {
					item = "";
				}
			}
			cur.close();
			close();		
			return item;
		}
	}
	
	/**
	 * Returns 0 when the key row does not exist yet, because this only updates.
	 */
	public int setValueString(String keyFieldName, String keyFieldValue){
		
		String tableName = APPTABLE;	
		String rowCondition = KEYFIELD + "=?" ;
		String[] whereArgs = new String[] {keyFieldName};	
		
		ContentValues rowNewValues = new ContentValues();
		rowNewValues.put(VALUE, keyFieldValue);		
		int affectedRows = update(tableName, rowNewValues, rowCondition, whereArgs);		
		return affectedRows;
	}

	/**
	 * The value column is text, so getLong relies on SQLite converting stored digits such as "3"
	 * to the number 3.
	 */
	public Long getValueLong(String keyFieldName){
		
		Long item = null;
		String tableName = APPTABLE;		
		String[] columns = new String[] {KEYFIELD, VALUE};		
		String rowCondition = KEYFIELD + "=?" ;
		String[] whereArgs = new String[] {keyFieldName};	
		
		String groupBy = null;
		String having = null; 
		String orderBy = null;
		String limit =  null;	
		synchronized ( dbOperator){
			open();
			Cursor cur = dbConn.query(tableName, columns, rowCondition,
										whereArgs, groupBy, having, orderBy, limit);		
			if(cur!=null && cur.getCount() >0){
				cur.moveToFirst();
				item = cur.getLong(cur.getColumnIndexOrThrow(VALUE));
			} else {
				ContentValues newRow =new ContentValues();
				newRow.put(KEYFIELD, keyFieldName);
				long rowId = dbConn.insert(tableName, null, newRow);
				if(rowId < 0){
					Log.d(tag,"Insert " + keyFieldName +" failed!");				
				} else {
					// A freshly created row holds '', which is reported here as 0.
					item = 0L;
				}
			}
			cur.close();
			close();		
			return item;
		}
	}
	
	/**
	 * A Long put into this text column is stored in its text form, which getValueLong reads back
	 * as a number.
	 */
	public int setValueLong(String keyFieldName, Long keyFieldValue){
		
		String tableName = APPTABLE;	
		String rowCondition = KEYFIELD + "=?" ;
		String[] whereArgs = new String[] {keyFieldName};	
		
		ContentValues rowNewValues = new ContentValues();
		rowNewValues.put(VALUE, keyFieldValue);		
		int affectedRows = update(tableName, rowNewValues, rowCondition, whereArgs);		
		return affectedRows;
	}	
	
	/**
	 * Inserts without checking first, so calling it for a key that is already stored adds a second
	 * row for that key.
	 */
	public boolean insertKeyField(String keyFieldName){
		boolean ret=false;
		String tableName = APPTABLE;		
		ContentValues newRow =new ContentValues();
		newRow.put(KEYFIELD, keyFieldName);
		
		long rowId = insert(tableName, newRow);
		if(rowId < 0){
			Log.e(tag,"Insert row " + keyFieldName +" failed!");			
		} else {
			ret = true;
		}	
		return ret;
	}
	
	/**
	 * Returns true when the key's row is there: it could be read (getValueString creates it on a
	 * miss), or, when that failed, the following insert succeeded.
	 */
	public boolean initKeyField(String keyFieldName, String defaultKeyFieldValue){
		String item = getValueString(keyFieldName);
		boolean ret=item != null;
		if(item == null) {
			ret=insertKeyField(keyFieldName);			
		}
		return  ret;
	}
	
	/**
	 * Each read guarantees that the key row exists before the matching set; only the result of the
	 * SUBJECTID update decides the return value.
	 */
	public boolean insertSubjectData(String uuid,String subjectId){
		boolean ret=false;
		int rowId = -1;
		String item = getValueString(UUID);
		if(item != null){
			setValueString(UUID, uuid);
		}
		item = getValueString(SUBJECTID);
		if(item != null){
			rowId = setValueString(SUBJECTID, subjectId);
			if(rowId <= 0){
				Log.e(tag,"Update subjectId : " + subjectId +" failed!");
			}
		}
		item = getValueString(APKVERSION);
		if(item != null){
			// The stored version comes from the app's versionName string resource.
			setValueString(APKVERSION, context.getString(R.string.versionName));
		}
		item = getValueString(UPDATEDTIME);
		if(item != null){
			// Stored as "yyyy-MM-dd HH:mm:ss" text; DateFormat.format accepts the boxed
			// millisecond value as a Number.
			setValueString(UPDATEDTIME, sdf.format(System.currentTimeMillis()));
		}

		if(rowId > 0){
			ret=true;
		}
		return  ret;
	}

	/**
	 * Compares against the single SUBJECTID setting, not against rows of the subject table.
	 */
	public boolean isSubjectIdExists(String subjectId){
		boolean ret=false;
	
		String item = getValueString(SUBJECTID);
		if(item != null && item.equals(subjectId)){
			ret =true;
		}
		return ret;
	}
	
	public String getApkVersion(){
		String item = getValueString(APKVERSION);
		return item;
	}
	
	/**
	 * Marks the shortcut as created by storing "Y"; returns true only if an existing row was
	 * updated.
	 */
	public boolean createShortCut(){
		boolean ret=false;
		int rowId =-1;
		String item = getValueString(SHORTCUT);
		if(item != null ){
			rowId =setValueString(SHORTCUT, "Y");		
		}
		if(rowId > 0){
			ret=true;
		}
		return ret;
	}
	
	public boolean isCreatedShort(){
		boolean ret=false;
		String item = getValueString(SHORTCUT);
		if(item != null && item.equals("Y")){
			ret =true;
		}
		return ret;
	}
	
	/**
	 * Returns true unless a non-empty chapter is stored under UPDATECHAPTER.
	 */
	public boolean isChapterNull(){
		boolean ret = true;
		
		String tableName = APPTABLE;		
		String[] columns = new String[] {
					KEYFIELD,
					VALUE
		};		
		String rowCondition = KEYFIELD + "=?" ;
		String[] whereArgs = new String[] {UPDATECHAPTER};	
		
		String groupBy = null;
		String having = null; 
		String orderBy = null;
		String limit =  null;	
		try{
			synchronized ( dbOperator ){
				// initKeyField opens and closes its own connection through getValueString, so
				// open() must run afterwards; the lock is reentrant, so the nested synchronized
				// block does not block.
				boolean has =initKeyField(UPDATECHAPTER, null);
				open();
				Cursor cur=null;
				if(has){
					cur = dbConn.query(tableName, columns, rowCondition, 
									whereArgs, groupBy, having, orderBy, limit);				
					cur.moveToFirst();
					// The "c" prefix turns the emptiness test into a length check: a stored ""
					// gives "c" (length 1, result stays true), while "12" gives "c12" (length 3,
					// result false).
					String chapter ="c"+cur.getString(cur.getColumnIndexOrThrow(VALUE)); 
					if(chapter.length()>1){
						ret=false;
					}
				}
				if(cur != null){
					cur.close();
				}
				close();	
			}
		}catch (SQLException e){
			Log.e(tag, e.getMessage());
		}
		return ret;
	}
	
	public boolean saveLatestChapter(String chapter){
		boolean ret=false;
		int rowId =setValueString(UPDATECHAPTER, chapter);
		if(rowId > 0){
			ret=true;
		}
		return ret;
	}
	
	public String getLatestChapter(){
		String item = getValueString(UPDATECHAPTER);
		return item;
	}
	/**
	 * The key is "Notify_" plus the prefix, so prefix "abc" reads "Notify_abc"; the local
	 * NOTIFYTIME hides the class constant.
	 */
	public Long getNotifyTime(String prefix ){
		String NOTIFY="Notify";
		String NOTIFYTIME =NOTIFY+"_"+prefix;
		Long item = getValueLong(NOTIFYTIME);
		return item;
	}
	public boolean setNotifyTime(String prefix,Long time ){
		boolean ret=false;
		String NOTIFY="Notify";
		String NOTIFYTIME =NOTIFY+"_"+prefix;
		int rowId = setValueLong(NOTIFYTIME,time); 
		if(rowId > 0){
			ret=true;
		}
		return ret;
	}

	/**
	 * The key is "Alarm_" plus the prefix; the Long from getValueLong is unboxed into the long
	 * that is returned.
	 */
	public long getAlarmSetting(String prefix){

		String ALARM="Alarm";
		String LASTTIME =ALARM+"_"+prefix;
		Long item = getValueLong(LASTTIME);
		
		return item;
	}

	public boolean setAlarmSetting(String prefix,long alarm){
		boolean ret=false;
		String ALARM="Alarm";
		String LASTTIME =ALARM+"_"+prefix;
		int rowId = setValueLong(LASTTIME, alarm);
		if(rowId > 0){
			ret=true;
		}
		return ret;
	}
	
	/* Subject table operations */
	private static final String SUBJECTIDTABLE = "SUBJECT";			
	private static final String ID = "id";
	private static final String TITLE = "title";	
	private static final String CONTENT = "content";	
	private static final String LASTVER = "lastver";
	private static final String OPENURL = "openurl";	
	private static final String PINGTIME = "pingtime";
	private static final String STATUS = "status";
	
	/**
	 * Rows are looked up by SUBJECTID; every column defaults to '', so partial inserts leave empty
	 * text rather than NULL.
	 */
	private static final String CREATE_SUBJECTIDTABLE =
			" create table " + SUBJECTIDTABLE + "  ("
					+ SUBJECTID + " text not null default ''" + ", "
					+ STATUS + " text not null default ''" + ", "
					+ TITLE + " text not null default ''" + ", "
					+ CONTENT + " text not null default ''" + ", "
					+ LASTVER + " text not null default ''" + ", "
					+ OPENURL + " text not null default ''" + ", "
					+ PINGTIME + " text not null default '' ) ";
	
	// Post status records: url, result and post time.
	private static final String STATUSTABLE = "poststatus";
	private static final String POSTURL = "url";
	private static final String POSTTIME= "posttime";
	private static final String CREATE_STATUSTABLE =
			" create table " + STATUSTABLE + "  ("
					+ POSTURL + " text not null default ''" + ", "
					+ STATUS + " text not null default ''" + ", "
					+ POSTTIME + " text not null default '' ) ";	
	
	/**
	 * Logs a "Y" row and then removes rows older than 3 days, that is 3*86,400,000 = 259,200,000
	 * ms.
	 */
	public void recordSuccess(String url , long time){
		insertPostStatus(url, "Y",time);
		clearOldRecord( 3*dayInterval );
	}
	
	public void recordFail(String url , long time){
		insertPostStatus(url, "N", time);
		clearOldRecord( 3*dayInterval );
	}
	
	private boolean insertPostStatus(String url , String status, long time){
		boolean ret=false;
		String tableName = STATUSTABLE;		
	
		ContentValues newRow =new ContentValues();
		newRow.put(POSTURL , url);
		newRow.put(STATUS, status);
		newRow.put(POSTTIME,time);		
		long rowId = insert(tableName, newRow);

		if(rowId < 0){
			Log.e(tag,"Insert status for " + url +" failed!");
		} else {
			ret=true;
		}
		return  ret;		
	}
	
	/**
	 * Cutoff is now minus the span, for example 1,700,000,000,000 - 259,200,000 =
	 * 1,699,740,800,000, bound as a string and compared against the text posttime column.
	 */
	private int clearOldRecord( long timeSpan ){
		String tableName = STATUSTABLE;	
		String rowCondition = POSTTIME + "<?";
		long time=System.currentTimeMillis();
		time = time - timeSpan;
		String[] whereArgs = new String[] {time+""};	
		int affectedRows = delete(tableName, rowCondition, whereArgs);			
		return affectedRows;
	}	
	
	//Return the subjectId to be ping
	public String getPingSubjectId() {
		
		String newId ="";
		String oldId =""; 
		
			List<HashMap<String, Object>> list =getChapterInfo( true);		
			if(list!=null){
				int count = list.size();
				if(count > 0 ) {
					long i =0;
					// With a single row, the stored pointer is not read and index 0 is used.
					if(count > 1){
						i = getValueLong(IDPOINTER);
					}
					//if the chapter is deleted, index pointer will loop to 0s;
					if(i >= count) i=0;
					// getChapterInfo(true) orders rows by SUBJECTID, so an index picks the same
					// subject across calls while the set of rows is unchanged.
					HashMap<String, Object> item=list.get((int)i);
					newId=(String) item.get(SUBJECTID);
					oldId=(String) item.get(LASTVER);
					
					//update the pointer
					i++;
					if(i >= count) i=0;
					setValueLong(IDPOINTER, i );
				}
			}
			 if(!newId.equals("")){
				 // For example, id "42" with lastver "7" returns "42,7".
				 newId = newId+","+oldId;
			 }

		return newId;	

	}	
	
	private void updateStatus(String subjectId,String status )
	{			
			String tableName = SUBJECTIDTABLE;	
			String rowCondition = SUBJECTID + "=?" ;				
			String[] whereArgs = new String[] {subjectId};	
				
			ContentValues rowNewValues = new ContentValues();
			rowNewValues.put(STATUS, status);
			update(tableName, rowNewValues, rowCondition, whereArgs);					
	}

	/**
	 * New subjects start with lastver "1" and status "pass".
	 */
	public void putPingId(String pingId){
		if (isPingIdExists(pingId) == false){
			insertPingId(pingId, "1");
		}
	}
	/**
	 * Removes stored subjects that are not in the comma list and then adds any that are missing; a
	 * string of only commas splits to an empty array and clears the table, while "" yields one
	 * empty id.
	 */
	public void putPingIds(String pingIds){
		String[] idArray = pingIds.split(",");		
		if(idArray.length >0){			
			HashMap<String, Integer> map = mapPingIds(idArray);			
			PurgeSubjectIdTable(map);
			for(int i=0; i<idArray.length; i++){
				String id = idArray[i];
				putPingId( id );
			}
		}else{
			deleteAllPingIds();
		}
	}

	
	/**
	 * Maps each id to its position; the map is only used to test membership.
	 */
	private HashMap<String, Integer> mapPingIds(String[] idArray) {
		HashMap<String, Integer> map = new HashMap<String, Integer> ();
		for (int i=0; i<idArray.length; i++){
			map.put(idArray[i], i);
		}
		return map;
	}
	
	/**
	 * Deletes each stored subject whose id is not a key of the map.
	 */
	private void PurgeSubjectIdTable(HashMap<String, Integer> map) {		
		
		List<HashMap<String, Object>> list =getChapterInfo(true);	
		for(int i=0; i< list.size(); i++){
			HashMap<String, Object> item=list.get(i);
			String oldId=(String) item.get(SUBJECTID);
			if(oldId !=null){
				Object subjectId = map.get(oldId);
				if(subjectId == null){
					// With "0" as the time, the condition PINGTIME<>'0' matches any row whose ping
					// time was set to a clock value on insert or update.
					deletePingId(oldId,"0");
				}
			}
		}
	}
	
	/**
	 * Returns "" when no row has this id.
	 */
	public String getLastVer(String pingId){
		String item = "";
		String tableName = SUBJECTIDTABLE;		
		String[] columns = new String[] {SUBJECTID, LASTVER};		
		String rowCondition = SUBJECTID+ "=?" ;
		String[] whereArgs = new String[] {pingId};	
		
		String groupBy = null;
		String having = null; 
		String orderBy = null;
		String limit =  null;	
		
		synchronized ( dbOperator ){
			open();
			Cursor cur = dbConn.query(tableName, columns, rowCondition, 
										whereArgs, groupBy, having, orderBy, limit);		
			if(cur!=null && cur.getCount() >0){
				cur.moveToFirst();
				item = cur.getString(cur.getColumnIndexOrThrow(LASTVER));		
			}
			cur.close();
			close();		
			return item;
		}
	}
	/**
	 * Updates the row if it exists, otherwise inserts it; an update also refreshes PINGTIME.
	 */
	public void putLastVer(String pingId,String lastVer){
		if(isPingIdExists(pingId)==true){
			updatePingId(pingId, lastVer);	
		}else{
			insertPingId(pingId, lastVer);
		}
	}
	private void updatePingId(String pingId,String lastVer){		
		String tableName = SUBJECTIDTABLE;	
		String rowCondition = SUBJECTID + "=?";				
		String[] whereArgs = new String[] {pingId};	
						
		ContentValues rowNewValues = new ContentValues();
		rowNewValues.put(LASTVER, lastVer);
		rowNewValues.put(PINGTIME, System.currentTimeMillis()+"");
		update(tableName, rowNewValues, rowCondition, whereArgs);
	}
	
	private void insertPingId(String pingId,String lastVer){
		String tableName = SUBJECTIDTABLE;		

		ContentValues newRow  =new ContentValues();
		newRow.put(SUBJECTID, pingId);
		newRow.put(STATUS, "pass");
		newRow.put(LASTVER, lastVer);
		newRow.put(PINGTIME, System.currentTimeMillis()+"");		
		insert(tableName, newRow);
	}
		
	/**
	 * Deletes this id's rows whose ping time differs from timeStamp.
	 */
	public int deletePingId(String newId,String timeStamp){
		String tableName = SUBJECTIDTABLE;							
		String rowCondition =SUBJECTID + "=? AND "+PINGTIME+"<>?";
		String[] whereArgs = new String[] {newId,timeStamp};	
		
		int affectedRows =delete(tableName, rowCondition, whereArgs );	
		return affectedRows;
	}
	
	/**
	 * A null where clause makes SQLiteDatabase.delete remove every row of the subject table.
	 */
	public int deleteAllPingIds(){
		String tableName = SUBJECTIDTABLE;							
		String rowCondition =null;
		String[] whereArgs = null;	
		
		int affectedRows =delete(tableName, rowCondition, whereArgs );	
		return affectedRows;
	}
	
	private boolean isPingIdExists(String pingId){
		String tableName = SUBJECTIDTABLE;		
		String[] columns = new String[] {SUBJECTID, LASTVER};		
		String rowCondition = SUBJECTID+ "=?";
		String[] whereArgs = new String[] {pingId};	
		String groupBy = null;
		String having = null; 
		String orderBy = null;
		String limit =  null;	
		
		boolean ret=false;
		synchronized ( dbOperator ){
			open();
			Cursor cur = dbConn.query(tableName, columns, rowCondition, 
										whereArgs, groupBy, having, orderBy, limit);		
			if(cur!=null && cur.getCount() >0){			
				ret=true;				
			}
			cur.close();
			close();		
			return ret;
		}
	}

	
	/**
	 * With isAll, returns every row ordered by SUBJECTID descending; otherwise returns only rows
	 * with a non-empty title, with the most recently pinged first.
	 */
	public List<HashMap<String, Object>> getChapterInfo(boolean isAll ){
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> item;
		
		String subjectId;
		String title;
		String content;
		String lastVer;
		String openurl ;
		String pingtime;	
				
		String tableName = SUBJECTIDTABLE;	
		String[] columns = new String[] {SUBJECTID, TITLE ,CONTENT ,LASTVER , OPENURL , PINGTIME};		
		String rowCondition = null;
		String[] whereArgs = null;	
		
		String groupBy = null;
		String having = null; 
		// Ping times are stored as text, so this descending sort is by characters.
		String orderBy = PINGTIME + " desc";		
		if(isAll){ orderBy= SUBJECTID + " desc";	}
		String limit =  null;	
		
		synchronized ( dbOperator ){
			open();
			Cursor cur = dbConn.query(tableName, columns, rowCondition, 
										whereArgs, groupBy, having, orderBy, limit);		
			if(cur!=null && cur.getCount() >0){
				cur.moveToFirst();
				do{
					subjectId = cur.getString(cur.getColumnIndexOrThrow(SUBJECTID));									
					title = cur.getString(cur.getColumnIndexOrThrow(TITLE));
					content = cur.getString(cur.getColumnIndexOrThrow(CONTENT));
					lastVer = cur.getString(cur.getColumnIndexOrThrow(LASTVER));
					openurl = cur.getString(cur.getColumnIndexOrThrow(OPENURL));
					pingtime = cur.getString(cur.getColumnIndexOrThrow(PINGTIME));
				
					// The title column is not null, so equals can be called on it without a null
					// check.
					if(title.equals("") == false || isAll){
						item = new HashMap<String,Object>();
						item.put(SUBJECTID, subjectId);
						item.put(TITLE, title);
						item.put(CONTENT, content);
						item.put(LASTVER, lastVer);
						item.put(OPENURL, openurl);
						item.put(PINGTIME, pingtime);
						list.add(item);
					}
				}while(cur.moveToNext());
			}
			cur.close();
			close();		
			return list;		
		}	
	}

	
	/**
	 * Updates the row if it exists, otherwise inserts it; the context parameter hides the field of
	 * the same name and is stored in CONTENT.
	 */
	public void putChapterInfo(String pingId,String title, String context , String lastVer, String openurl){
		//insert the record if it don't exist
		if(isPingIdExists(pingId)==true){
			updatePingInfo(pingId, title, context, lastVer, openurl);	
		}else{
			insertPingInfo(pingId, title, context, lastVer, openurl);
		}
	}
	private void updatePingInfo(String pingId,String title, String context , String lastVer, String openurl){
		
			String tableName = SUBJECTIDTABLE;	
			String rowCondition = SUBJECTID + "=?";						
			String[] whereArgs = new String[] {pingId};			
			
			ContentValues rowNewValues = new ContentValues();
			rowNewValues.put(TITLE, title);
			rowNewValues.put(CONTENT, context);
			rowNewValues.put(LASTVER, lastVer);
			rowNewValues.put(OPENURL, openurl);
			// Refreshing the ping time moves this subject to the front of getChapterInfo(false).
			rowNewValues.put(PINGTIME, System.currentTimeMillis()+"");
			update(tableName, rowNewValues, rowCondition, whereArgs);
	}
	
	private void insertPingInfo(String pingId,String title, String context , String lastVer, String openurl){
		String tableName = SUBJECTIDTABLE;		
		
		ContentValues newRow  =new ContentValues();
		newRow.put(SUBJECTID, pingId);
		newRow.put(STATUS, "pass");
		newRow.put(TITLE, title);
		newRow.put(CONTENT, context);
		newRow.put(LASTVER, lastVer);
		newRow.put(OPENURL, openurl);
		newRow.put(PINGTIME, System.currentTimeMillis()+"");		
		insert(tableName, newRow);
	}
	
}
