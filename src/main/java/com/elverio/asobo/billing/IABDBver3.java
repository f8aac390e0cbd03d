/*
 * Keeps in-app billing data in a local SQLite database with two tables. iab_pure holds received
 * purchase data text and iab_history holds purchased rate IDs; both have a text id column and a
 * log date. The constructor opens the database for writing at once, creating both tables on first
 * use, and that one connection serves every method until close. Writes go through the two
 * synchronized update methods. Reads return rows as a JSONArray of parsed purchase objects, a
 * nested JSON string keyed by row id, a raw Cursor, a row count or the first non-null rate. Most
 * methods choose their table with the TARGET_TABLE_ numbers, which targetTableSelected maps to
 * table names.
 */
package com.elverio.asobo.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elverio.util.DateCreator;
import com.elverio.util.LogWrapper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IABDBver3 {
	/**
	 * Public so callers can read columns from the Cursor that queryAllData returns.
	 */
	public static final String COL_PURE_LOGDATE = "logdate";
	public static final String COL_PURE_DATA = "pure";
	/**
	 * Keys of the per-row JSON objects that querySelectAllDataFromTargetTable builds.
	 */
	public static final String MAP_KEY_JSON_PURE_STR = "puredata";
	public static final String MAP_KEY_DB_PURE_ID = "db_pure_id";
	public static final String MAP_KEY_DB_PURE_DATE = "db_pure_date";
	public static final String MAP_KEY_DB_HISTORY_ID = "db_his_id";
	public static final String MAP_KEY_DB_HISTORY_RATE = "db_his_rate";
	public static final String MAP_KEY_DB_HISTORY_DATE = "db_his_date";

	private static final String DB_NAME = "iab.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_PURE = "iab_pure";
	private static final String COL_PURE_ID = "id";
	private static final String[] COLMUNS_TABLE_PURE
								= {COL_PURE_ID, COL_PURE_DATA, COL_PURE_LOGDATE};

	private static final String TABLE_HISTORY = "iab_history";
	private static final String COL_HISTORY_ID = "id";
	private static final String COL_HISTORY_RATE = "rate";
	private static final String COL_HISTORY_LOGDATE = "logdate";
	private static final String[] COLMUNS_TABLE_HISTORY
								= {COL_HISTORY_ID, COL_HISTORY_RATE, COL_HISTORY_LOGDATE};

	/**
	 * Table selectors passed by callers; values must stay positive, because methods return early
	 * for 0 or less.
	 */
	public final int TARGET_TABLE_PURE = 1;
	public final int TARGET_TABLE_HISTORY = 2;

	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;

	public IABDBver3(Context context){
		this.mDatabaseHelper = new DatabaseHelper(context);
		// Opening here runs onCreate on first use, so the tables exist before any query.
		this.mDb = mDatabaseHelper.getWritableDatabase();
	}

	/**
	 * Creates both tables on first open and recreates them on a version change.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper{

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}


		/**
		 * 購入データのテーブルと課金履歴のテーブルを作成する。
		 * @param db
		 */
		private void createPurchaseTable(SQLiteDatabase db){
			LogWrapper.logDebug("TABLE:iab_pure生成: 開始");
			// The table and column names here must match the TABLE_ and COL_ constants that the
			// queries use.
			db.execSQL("CREATE TABLE iab_pure(id TEXT PRIMARY KEY, pure TEXT, logdate TEXT)");
			LogWrapper.logDebug("TABLE:iab_pure生成: 完了");

			LogWrapper.logDebug("TABLE:iab_history生成: 開始");
			db.execSQL("CREATE TABLE iab_history(id TEXT PRIMARY KEY, rate TEXT, logdate TEXT)");
			LogWrapper.logDebug("TABLE:iab_history生成: 完了");
		}


		@Override
		public void onCreate(SQLiteDatabase db) {
			createPurchaseTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(newVersion != DB_VERSION){
				// Dropping both tables discards all stored purchase data and history before they
				// are recreated empty.
				db.execSQL("DROP TABLE IF EXISTS iab_pure");
				db.execSQL("DROP TABLE IF EXISTS iab_history");
				createPurchaseTable(db);
			}
		}

	}

	public void close(){
		this.mDatabaseHelper.close();
	}


	/**
	 * ２つあるテーブルのうち、指定されたテーブル名を返す
	 * @param target テーブル名の決め打ちように作られた数値（フィールド参照）
	 * @return テーブル名 / ターゲット異常numの場合はnullを返す
	 */
	private String targetTableSelected(int target){
		// Returns the table name for 1 or 2 and null for any other number.
		if(target <= 0)
			return null;

		String selectedTable = null;
		switch (target) {
		case TARGET_TABLE_PURE:
			selectedTable = TABLE_PURE;
			break;

		case TARGET_TABLE_HISTORY:
			selectedTable = TABLE_HISTORY;
			break;

		default:
			break;
		}

		return selectedTable;
	}


	/**
	 * 受信したデータ部分をiab_pureテーブルに記録する
	 * @param pureData
	 */
	private void insertPure(String pureData){
		// A null argument is ignored and writes nothing.
		if(pureData == null)
			return;
		
		LogWrapper.logDebug("DB[iab_pure] INSERT: 開始 --- 対象データ: " + pureData);
		
		DateCreator dateCreator = new DateCreator();
		ContentValues values = new ContentValues();
		// No id is put, so the new row gets a null primary key rather than matching and replacing
		// an existing row.
		values.put(COL_PURE_DATA, pureData);

		values.put(COL_PURE_LOGDATE, dateCreator.createDateForDataBaseDate());

		this.mDb.replace(TABLE_PURE, null, values);
		LogWrapper.logDebug("DB[iab_pure] INSERT: 完了");

	}

	/**
	 * RateIDをDBに記録する
	 * @param rateID　記録するRateID
	 */
	private void insertHistoryRateID(String rateID){
		// A null argument is ignored and writes nothing.
		if(rateID == null)
			return;
		
		LogWrapper.logDebug("DB[iab_history] INSERT: 開始 --- 課金アイテム: " + rateID);
		
		DateCreator dateCreator = new DateCreator();
		ContentValues values = new ContentValues();
		values.put(COL_HISTORY_RATE, rateID);
		values.put(COL_HISTORY_LOGDATE, dateCreator.createDateForDataBaseDate());
		// As in insertPure, no id is set, so each call adds a row.
		this.mDb.replace(TABLE_HISTORY, null, values);
		LogWrapper.logDebug("DB[iab_history] INSERT: 完了");
	}

	/**
	 * targetテーブルの全データを削除
	 */
	public void clearSelectedTable(int target){
		if(target <= 0)
			return;

		String targetTable = targetTableSelected(target);
		
		LogWrapper.logDebug("ターゲット: " + targetTable + " --- 全データを削除: 開始");
		try {
			// SQL errors are logged and swallowed, so the caller cannot tell whether the rows were
			// removed.
			this.mDb.execSQL("DELETE FROM " + targetTable + ";");

		} catch (SQLException e) {
			LogWrapper.logError(e.getMessage());
		}

		LogWrapper.logDebug("ターゲットテーブルの削除: 完了");
	}

	/**
	 * iab_pureテーブルから全データを取得する
	 * @return 各データのJSONArray / テーブルが空の場合はnull
	 */
	public JSONArray querySelectAllDataFromPURE(){

		//ターゲットテーブルから全てのデータを取得
		Cursor cursor= this.mDb.query(targetTableSelected(TARGET_TABLE_PURE), 
				 	  				  COLMUNS_TABLE_PURE, null, null, null,	null, null);

		// An empty table yields null rather than an empty array, so callers must handle null.
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null) cursor.close();
			return null;
		}

		JSONArray jsonArray = new JSONArray();

		try {

			if (cursor.moveToFirst()) {
				do{
					// Each pure value must be the text of a JSON object; a single row that fails
					// to parse makes the whole method return null.
					JSONObject tempJson = new JSONObject(cursor.getString(cursor.getColumnIndex(COL_PURE_DATA)));

					jsonArray.put(tempJson);

				}while(cursor.moveToNext());
			}else{
				LogWrapper.logError("DB_DATA: カーソルを移動しようとしたが、データが「無い」");
			}


		} catch (JSONException e) {
			LogWrapper.logError(e.getMessage(), e);
			return null;
		}finally{
			cursor.close();
		}

		LogWrapper.logDebug("生成されたJSONArray: " + jsonArray.toString());
		return jsonArray;
	}



	/**
	 * DBからゲットした情報をJSON形式に入れる
	 * @param children フィールドkeyとval
	 * @return JSON変換後の文字列
	 */
	public String makeJSONFromSimpleHashMap(HashMap<String, ?> children){

		// An empty map returns null; otherwise JSONObject converts the values, and an exception
		// during that also returns null after logging.
		if(children.isEmpty())
			return null;

		String jsonString = null;

		try {
			jsonString = new JSONObject(children).toString();

		} catch (Exception e) {
			LogWrapper.logError("JSON作る時に例外発生: " + e.getMessage(), e);
		}

		LogWrapper.logDebug("生成されたJSON: " + jsonString);

		return jsonString;
	}








	/**
	 * Returns the row count of the chosen table, or 0 when the target is not positive or the query
	 * fails.
	 */
	public int queryDataCount(int target){
		if(target <= 0)
			return 0;

		String query = "SELECT count(*) as cnt FROM " + targetTableSelected(target);
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = this.mDb.rawQuery(query, null);
			// count(*) yields one row, so the loop reads a single value.
			if (cursor.moveToFirst()) {
				do{
					count = cursor.getInt(cursor.getColumnIndex("cnt"));
				}while(cursor.moveToNext());
			}
		} catch (Exception e) {
			LogWrapper.logError(e.getMessage());
		}finally{
			if(cursor != null)
				cursor.close();
		}

		return count;
	}

	/**
	 * 受け取ったターゲットのテーブルから
	 * 「全データ」「カラムリスト」を取得する
	 * @param target 対象テーブルの番号
	 * @return 指定したテーブルの全データ
	 */
	public Cursor queryAllData(int target){
		// The caller owns the returned Cursor and must close it; targets other than the two tables
		// give null.
		if(target <= 0)
			return null;

		Cursor cursor = null;

		if(target == TARGET_TABLE_PURE){
			//ターゲットテーブルから　全部　を取得
			cursor = this.mDb.query(targetTableSelected(target),
									COLMUNS_TABLE_PURE,
									null, null, null, null, null);

		}else if(target == TARGET_TABLE_HISTORY){
			//ターゲットテーブルから　全部　を取得
			cursor = this.mDb.query(targetTableSelected(target),
					COLMUNS_TABLE_HISTORY,
					null, null, null, null, null);
		}

		return cursor;
	}

	/**
	 * target側のテーブルから全て取得する
	 * @return KEY:ID VAL:JSONSTRING 形式のJSON文字列
	 */
	public String querySelectAllDataFromTargetTable(int target){

		if(target <= 0)
			return null;

		Cursor cursor = null;

		if(target == TARGET_TABLE_PURE){
			//ターゲットテーブルから　全部　を取得
			cursor = this.mDb.query(targetTableSelected(target),
									COLMUNS_TABLE_PURE,
									null, null, null, null, null);

		}
		if(target == TARGET_TABLE_HISTORY){
			//ターゲットテーブルから　全部　を取得
			cursor = this.mDb.query(targetTableSelected(target),
					COLMUNS_TABLE_HISTORY,
					null, null, null, null, null);
		}


		// Null comes back for an empty table and for any target other than the two tables, because
		// no cursor is opened then.
		if(cursor == null || cursor.getCount() == 0){
			if(cursor != null) cursor.close();
			return null;
		}

		String fullJSONStr = null;
		try {

			// Keyed by row id (or cursor position when the id is null), so rows with the same id
			// overwrite each other. Each value is
			// already JSON text, so the result nests escaped strings, e.g.
			// {"a":"{\"db_pure_id\":\"a\",...}"}.
			HashMap<String, String> cursorData = new HashMap<String, String>();;

			if (cursor.moveToFirst()) {
				// One map is reused for every row; this works because makeJSONFromSimpleHashMap
				// turns it into a string before the next clear.
				HashMap<String, Object> children = new HashMap<String, Object>();;
				String key = null;
				do{
					children.clear();
					key = null;

					switch (target) {
					case TARGET_TABLE_PURE:
						key = cursor.getString(cursor.getColumnIndex(COL_PURE_ID));

						//JSONに入れるKEY
						children.put(MAP_KEY_DB_PURE_ID, key);
						children.put(MAP_KEY_JSON_PURE_STR, cursor.getString(cursor.getColumnIndex(COL_PURE_DATA)));
						children.put(MAP_KEY_DB_PURE_DATE, cursor.getString(cursor.getColumnIndex(COL_PURE_LOGDATE)));

						break;
					case TARGET_TABLE_HISTORY:
						key = cursor.getString(cursor.getColumnIndex(COL_HISTORY_ID));

						//JSONに入れるKEY
						children.put(MAP_KEY_DB_HISTORY_ID, key);
						children.put(MAP_KEY_DB_HISTORY_RATE, cursor.getString(cursor.getColumnIndex(COL_HISTORY_RATE)));
						children.put(MAP_KEY_DB_HISTORY_DATE, cursor.getString(cursor.getColumnIndex(COL_HISTORY_LOGDATE)));

						break;
					}

					cursorData.put(key != null ? key : String.valueOf(cursor.getPosition()), makeJSONFromSimpleHashMap(children));

				}while(cursor.moveToNext());
			}else{
				LogWrapper.logError("DB_DATA: カーソルを移動しようとしたが、データが「無い」");
			}

			// Wraps every row string into one outer JSON object, so each row appears as an escaped
			// string value.
			fullJSONStr = makeJSONFromSimpleHashMap(cursorData);

		}finally{
			if(cursor != null) cursor.close();
		}

		LogWrapper.logDebug("生成されたJSON文字列: " + fullJSONStr);
		return fullJSONStr;
	}


	/**
	 * 履歴テーブルから最初に見つかったnullでない課金RateIDを返す
	 */
	public String selectSKUFromHistoryDB(){

		//ターゲットテーブルから　全部　を取得
		Cursor cursor= this.mDb.query(TABLE_HISTORY,
									  COLMUNS_TABLE_HISTORY,
									  null, null, null, null, null);


		// Unlike the other readers, an empty table falls through to the loop and returns null
		// after logging.
		if(cursor == null){
			return null;
		}

		String targetSKU = null;
		if (cursor.moveToFirst()) {
			do{
				targetSKU = cursor.getString(cursor.getColumnIndex(COL_HISTORY_RATE));

				// Stops at the first row with a non-null rate, in the order the cursor returns
				// rows.
				if(targetSKU != null){
					break;
				}

			}while(cursor.moveToNext());
		}else{
			LogWrapper.logError("DB_DATA: カーソルを移動しようとしたが、データが「無い」");
		}

		cursor.close();
		return targetSKU;
	}


	/** 
	 *  履歴テーブルから指定したRateIDのレコードを削除する
	 */
	public void deleteFromHistoryDB(String rateID){
		try {
			// Removes every row whose rate equals rateID; a null rateID matches nothing, since
			// rate = NULL is never true in SQL.
			this.mDb.execSQL("DELETE FROM iab_history WHERE rate = ?;", new Object[]{rateID});

		} catch (SQLException e) {
			LogWrapper.logError(e.getMessage());
		}
	}

	/**
	 * Synchronized on this instance, so concurrent writes through it run one at a time.
	 */
	public synchronized void updateHistoryPurchaseRateID(String rateID) {
		insertHistoryRateID(rateID);
	}

	public synchronized void updatePurchasePureData(String pureData) {
		insertPure(pureData);
	}


}
