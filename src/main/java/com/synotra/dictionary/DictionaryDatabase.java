/*
 * Keeps a prebuilt SQLite dictionary shipped in the app assets and serves the queries the list
 * screens need. createDataBase copies the asset file into the app's database directory when it is
 * missing or its user_version is below 1, and openDataBase then opens one static read-write
 * connection shared by every instance. Most query and update methods use that connection directly,
 * so openDataBase must have run first; only the two searchAll methods open it themselves. Words
 * live in one table with a 0/1 favourite column, and search history lives in a second table that
 * points at words through fk_id.
 */
package com.synotra.dictionary;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.CancellationSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;

public class DictionaryDatabase extends SQLiteOpenHelper {
	
	//The Android's default system path of your application database.
	private static String DB_PATH = "/data/data/com.synotra.dictionary.englishurdu/databases/";

	private static final String DATABASE_NAME = "dictionary.db";
	/**
	 * Passed to SQLiteOpenHelper and stamped into the file's user_version by openDataBase.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String TABLE_Name = "DICTIONARYDATABASE";
	private static final String TABLE_Name_History = "SEARCHHISTORY";

	// Table Columns names
	public static final String WORD_ROMAN_URDU = "ROMANURDU";
	public static final String WORD_ROMAN_URDU_Normalized = "ROMANURDUNORMALIZED";
	public static final String NORMALIZED_URDU_WORDS = "STANDARDURDUNORMALIZED";
	public static final String STANDARD_URDU_WORDS = "STANDARDURDU";
	public static final String ENGLISH_WORD = "ENGLISH";
	public static final String WORD_TYPE = "TYPE";
	public static final String ID = "_id";
	public static final String FK_ID = "fk_id";
	public static final String FLAG = "favorite";
	public static final String COLUMN_TIME_STAMP = "timeStamp";

	/**
	 * The first element holds "_id AS _id, ENGLISH", so the query gets eight columns in this
	 * order, matching the positions of the searchAll queries: _id, ENGLISH, STANDARDURDU,
	 * STANDARDURDUNORMALIZED, TYPE, ROMANURDUNORMALIZED, favorite, ROMANURDU. The list adaptor
	 * reads them by index.
	 */
	private String[] table_collection = new String[]{ID+" AS _id, " + ENGLISH_WORD, STANDARD_URDU_WORDS,
			NORMALIZED_URDU_WORDS,WORD_TYPE,  WORD_ROMAN_URDU_Normalized,  FLAG, WORD_ROMAN_URDU};


			/**
			 * Static, so a DictionaryDatabase created elsewhere, such as the one in the list
			 * adaptor, uses the same connection once any instance has opened it.
			 */
			static SQLiteDatabase sqliteDataBase;

			public Context context;


			public DictionaryDatabase(Context context) {
				super(context, DATABASE_NAME, null,DATABASE_VERSION);
				this.context=context;
				// Ends in "/" so the file name can be appended directly.
				DB_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
			}

			/**
			 * Creates a empty database on the system and rewrites it with your own database.
			 * */
			public void createDataBase() throws IOException {

				// Whether the file exists decides the branch. An existing file with user_version
				// below 1 is deleted and recopied; otherwise getReadableDatabase lets the helper
				// compare the stored version with DATABASE_VERSION and run onUpgrade when needed.
				boolean dbExist = checkDataBase();

				if(dbExist){

					String myPath = DB_PATH + DATABASE_NAME;
					SQLiteDatabase checkDb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

					Cursor c = checkDb.rawQuery("PRAGMA user_version", null);
					c.moveToFirst();

					/**
					 * Check current version of database
					 * If it is less than 1
					 * Delete the current db and copy new db from asset folder
					 * 
					 */
					
					int version = c.getInt(0);
					c.close();

					if(version < 1){
						// The connection is closed before the file is deleted and replaced.
						checkDb.close();
						File dbFile = new File(DB_PATH + DATABASE_NAME);
						if(dbFile.exists()) dbFile.delete();

						try {
							copyDataBase();
						}
						catch (IOException e) {
							// The IOException is rethrown as an Error, which is unchecked, so
							// callers catching IOException from createDataBase do not catch it.
							throw new Error("Error upgrading database");
						}

					}else{
						checkDb.close();
						this.getReadableDatabase();
					}

				}else{
					// By calling this method and empty database will be created into the default system path
					//of your application so we are gonna be able to overwrite that database with our database.
					this.getReadableDatabase();

					copyDataBase();

				}

			}

			/**
			 * Check if the database already exist to avoid re-copying the file each time you open the application.
			 * @return true if it exists, false if it doesn't
			 */
			public boolean checkDataBase(){
				// Only existence is checked, not whether the file is a usable database.
				File dbFile = new File(DB_PATH + DATABASE_NAME);
				return dbFile.exists();
			}

			/**
			 * Copies your database from your local assets-folder to the just created empty database in the
			 * system folder, from where it can be accessed and handled.
			 * This is done by transfering bytestream.
			 * */
			private void copyDataBase() throws IOException {

				//Open your local db as the input stream
				InputStream myInput = context.getAssets().open(DATABASE_NAME);

				// Path to the just created empty db
				String outFileName = DB_PATH + DATABASE_NAME;

				//Open the empty db as the output stream
				OutputStream myOutput = new FileOutputStream(outFileName);

				//transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[1024*1024];
				int length;
				while ((length = myInput.read(buffer))>0){
					myOutput.write(buffer, 0, length);
				}

				//Close the streams
				myOutput.flush();
				myOutput.close();
				myInput.close();

			}

			public SQLiteDatabase openDataBase() throws SQLException{

				// The connection is opened only once; later calls return the same object until
				// close resets it.
				if(sqliteDataBase == null){
					String myPath = DB_PATH + DATABASE_NAME;
					sqliteDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
				
					Cursor c = sqliteDataBase.rawQuery("PRAGMA user_version", null);
					c.moveToFirst();
					
					int version = c.getInt(0);
					c.close();
				
					// Stamping DATABASE_VERSION makes the helper treat the file as current, so
					// onUpgrade will not recopy it.
					if(version < DATABASE_VERSION) sqliteDataBase.execSQL("PRAGMA user_version = " + DATABASE_VERSION);
				
				}
				return sqliteDataBase;

			}

			@Override
			public synchronized void close() {

				// Closes the shared static connection, which other instances may also be using.
				if(sqliteDataBase != null) sqliteDataBase.close();
				// The next openDataBase or searchAll call opens a new connection.
				sqliteDataBase = null;
				super.close();

			}

			@Override
			public void onCreate(SQLiteDatabase db) {

			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

				// The helper calls this when the stored version is above 0 and below 3; for
				// example, a file stamped 2 is deleted and recopied from assets, which also
				// discards its favourites and history.
				if(oldVersion < newVersion){
					File dbFile = new File(DB_PATH + DATABASE_NAME);
					if(dbFile.exists()) dbFile.delete();

					try {
						copyDataBase();
					}
					catch (IOException e) {
						throw new Error("Error upgrading database");
					}
				}
			}

			/**
			 * Returns every word sorted case-insensitively by English, positioned on the first
			 * row, or null when the table is empty.
			 */
			public Cursor  searchAllEngToUrduWords(){
				String selectQuery = "SELECT _id, " + DictionaryDatabase.ENGLISH_WORD 
						+ ", " + DictionaryDatabase.STANDARD_URDU_WORDS 
						+ ", " + DictionaryDatabase.NORMALIZED_URDU_WORDS 
						+ ", " + DictionaryDatabase.WORD_TYPE
						+ ", " + DictionaryDatabase.WORD_ROMAN_URDU_Normalized
						+ ", " + DictionaryDatabase.FLAG
						+ ", " + DictionaryDatabase.WORD_ROMAN_URDU
						+ " FROM " + DictionaryDatabase.TABLE_Name
						+ " ORDER BY " + ENGLISH_WORD + " COLLATE NOCASE";

				Cursor cursor = null;

				if(sqliteDataBase == null){	
					String myPath = DB_PATH + DATABASE_NAME;
					sqliteDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
				}

				cursor = sqliteDataBase.rawQuery(selectQuery, null);


				if(cursor == null){
					return null;
				}else if(cursor.moveToFirst() == false){
					cursor.close();
					return null;
				}

				return cursor;
			}

			@SuppressLint("NewApi")
			public Cursor searchAllUrduToEngWords(){

				// The CASE gives 1 to a null Urdu word, 2 to a blank one and 3 to any other;
				// sorting it DESC lists real Urdu words first, then blanks, then nulls, each group
				// ascending by Urdu text.
				String selectQuery = "SELECT _id, " + DictionaryDatabase.ENGLISH_WORD 
						+ ", " + DictionaryDatabase.STANDARD_URDU_WORDS 
						+ ", " + DictionaryDatabase.NORMALIZED_URDU_WORDS 
						+ ", " + DictionaryDatabase.WORD_TYPE
						+ ", " + DictionaryDatabase.WORD_ROMAN_URDU_Normalized
						+ ", " + DictionaryDatabase.FLAG
						+ ", " + DictionaryDatabase.WORD_ROMAN_URDU 
						+ " FROM " + DictionaryDatabase.TABLE_Name
						+ " ORDER BY"
						+ " CASE"
						+ " WHEN "
						+ "trim(" + DictionaryDatabase.STANDARD_URDU_WORDS + ") IS NULL"
						+ " THEN 1 "
						+ " WHEN "
						+ "trim(" + DictionaryDatabase.STANDARD_URDU_WORDS + ") = ''"
						+ " THEN 2"
						+ " ELSE 3"
						+ " END DESC, "
						+ DictionaryDatabase.STANDARD_URDU_WORDS
						+ " ASC ";

				Cursor cursor = null;


				if(sqliteDataBase == null){	
					String myPath = DB_PATH + DATABASE_NAME;
					sqliteDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
				}

				cursor = sqliteDataBase.rawQuery(selectQuery, null);


				if(cursor == null){
					return null;
				}else if(cursor.moveToFirst() == false){
					cursor.close();
					return null;
				}

				return cursor;
			}

			@SuppressLint("NewApi")
			public Cursor search(String search,boolean isEnglish, boolean isUrdu, boolean isRoman, CancellationSignal cancellationSignal){

				Cursor cursor = null;

				// Quotes are doubled because the text is concatenated into SQL literals; "don't"
				// becomes "don''t". % and _ are not escaped, so they act as LIKE wildcards.
				String s = search.replaceAll("'", "''");

				try{

					if(isEnglish){

						// Only the first true flag is used, with English checked first; if none is
						// true the cursor stays null and null is returned. The query is DISTINCT
						// and can be cancelled through the signal.
						cursor = sqliteDataBase.query(true, TABLE_Name, table_collection,
								whereClauseEnglish(s),
								null, null, null, orderByEnglish(s), null,cancellationSignal);
					}else if(isUrdu){

						cursor = sqliteDataBase.query(true, TABLE_Name, table_collection,
								whereClauseUrdu(s),
								null, null, null, orderByUrdu(s), null,cancellationSignal);
					}
					else if(isRoman){

						cursor = sqliteDataBase.query(true, TABLE_Name, table_collection,
								whereClauseRomanUrdu(s),
								null, null, null, orderByRomanUrdu(s), null,cancellationSignal);
					}

					if(cursor == null){
						return null;
					}else if(cursor.moveToFirst() == false){
						cursor.close();
						return null;
					}

				}catch(Exception e){
					e.printStackTrace();
				}

				return cursor;

			}

			/**
			 * The same three searches without cancellation or DISTINCT; ORDER BY is appended to
			 * the selection text, so it follows the WHERE condition in the built statement.
			 */
			public Cursor searchForLowerVersion(String search,boolean isEnglish, boolean isUrdu, boolean isRoman){

				Cursor cursor = null;

				String s = search.replaceAll("'", "''");

				try{

					if(isEnglish){

						cursor = sqliteDataBase.query(TABLE_Name, table_collection,
								whereClauseEnglish(s) + " ORDER BY " + orderByEnglish(s),
								null, null, null, null);

					}else if(isUrdu){

						cursor = sqliteDataBase.query(TABLE_Name, table_collection,
								whereClauseUrdu(s) + " ORDER BY " + orderByUrdu(s),
								null, null, null, null);


					}
					else if(isRoman){

						cursor = sqliteDataBase.query(TABLE_Name, table_collection,
								whereClauseRomanUrdu(s) + " ORDER BY " + orderByRomanUrdu(s),
								null, null, null, null);

					}

					if(cursor == null){
						return null;
					}else if(cursor.moveToFirst() == false){
						cursor.close();
						return null;
					}

				}catch(Exception e){
					e.printStackTrace();
				}

				return cursor;

			}

			private String whereClauseEnglish(String search){

				// Matches the search text anywhere in the English word, so "cat" matches both
				// "catch" and "locate".
				String whereClause = ENGLISH_WORD + " LIKE " + "'" +"%"+ search 
						+ "%" +"'" ;

				return whereClause;
			}

			private String orderByEnglish(String search){

				// A LIKE test sorts as 1 or 0, so DESC puts prefix matches first: for "cat",
				// "catch" comes before "locate", and each group is then sorted alphabetically
				// without case.
				String orderClause = ENGLISH_WORD + " LIKE " + "'" + search +  "%" + "'"
						+ " COLLATE NOCASE" + " DESC," + ENGLISH_WORD + " COLLATE NOCASE ASC";
				
				return orderClause;
			}

			private String whereClauseUrdu(String search){

				String whereClause = NORMALIZED_URDU_WORDS + " LIKE "
						+ "'"+ "%"+ search + "%"+ "'" ;
				return whereClause;
			}

			private String orderByUrdu(String search){

				// Each LIKE test sorts as 1 or 0 in descending order. The first test puts words
				// starting with the search text ahead of words that only contain it. Every later
				// pattern also starts with the search text, so within that first group they move
				// up words where it is directly followed by one of the separator characters, with
				// or without a space. The remaining ties are sorted by the raw binary order of the
				// normalized text.
				String orderClause = NORMALIZED_URDU_WORDS + " LIKE "
						+ "'" + search + "%" + "'" + " COLLATE BINARY" + " DESC," + NORMALIZED_URDU_WORDS + " LIKE "
						+ "'" + search + " \u06d4%" + "'" + " COLLATE BINARY" + " DESC," + NORMALIZED_URDU_WORDS + " LIKE "
						+ "'" + search + "\u06d4%" + "'" + " COLLATE BINARY" + " DESC," + NORMALIZED_URDU_WORDS + " LIKE "
						+ "'" + search + " \u060c%" + "'" + " COLLATE BINARY" + " DESC," + NORMALIZED_URDU_WORDS + " LIKE "
						+ "'" + search + "\u060c%" + "'" + " COLLATE BINARY" + " DESC," + NORMALIZED_URDU_WORDS + " LIKE "
						+ "'" + search + " .%" + "'" + " COLLATE BINARY" + " DESC," + NORMALIZED_URDU_WORDS + " LIKE "
						+ "'" + search + ".%" + "'" + " COLLATE BINARY" + " DESC," + NORMALIZED_URDU_WORDS 
						+ " COLLATE BINARY" + " ASC";

				return orderClause;
			}

			private String whereClauseRomanUrdu(String search){

				String whereClause = WORD_ROMAN_URDU_Normalized + " LIKE "
						+ "'"+ "%"+ search + "%"+ "'" ;
				return whereClause;
			}

			private String orderByRomanUrdu(String search){

				// Ranks prefix matches first and then sorts alphabetically without case, as in the
				// English search, but on the normalized romanised column.
				String orderClause = WORD_ROMAN_URDU_Normalized + " LIKE "
						+ "'" + search + "%" + "'" + " COLLATE NOCASE" + " DESC,"
						+ WORD_ROMAN_URDU_Normalized + " COLLATE NOCASE ASC";
						
						return orderClause;
			}

			public Cursor searchHistory() {

				Cursor cursor = null;
				// The inner join drops history rows whose fk_id has no word. A word looked up
				// several times appears once per history row, sorted by timeStamp, which is column
				// 8.
				String selectQuery = "SELECT DICTIONARYDATABASE._id, "
						+ENGLISH_WORD +", " +STANDARD_URDU_WORDS + ", "
						+NORMALIZED_URDU_WORDS +", " +WORD_TYPE + ", "
						+WORD_ROMAN_URDU_Normalized +", " +FLAG + ", "
						+WORD_ROMAN_URDU +", " +TABLE_Name_History+"."+COLUMN_TIME_STAMP
						+ " FROM " + TABLE_Name 
						+ " JOIN " + TABLE_Name_History + " ON "
						+TABLE_Name + "." +"_id"+ "=" + TABLE_Name_History + "." +FK_ID
						+ " ORDER BY " + COLUMN_TIME_STAMP; 

				cursor = sqliteDataBase.rawQuery(selectQuery, null);

				if(cursor == null){
					return null;
				}else if(cursor.moveToFirst() == false){
					cursor.close();
					return null;
				}


				return cursor;
			}

			public void updateFlagValue(int id, Integer value){

				ContentValues cv = new ContentValues();
				cv.put(FLAG, value);
				// The whole row with that _id gets the new flag; the adaptor passes 1 to mark a
				// word as a favourite and 0 to unmark it.
				sqliteDataBase.update(TABLE_Name, cv, "_id" + " = "+ id, null);

			}

			public void deleteFlagValues(){

				ContentValues cv = new ContentValues();
				cv.put(FLAG, 0);
				// Clears every favourite in one update.
				sqliteDataBase.update(TABLE_Name, cv, "favorite" + " =1", null);
			}

			public void addHistory(int id, String stamp){

				ContentValues contentValues = new ContentValues();
				contentValues.put(FK_ID, id);
				contentValues.put(COLUMN_TIME_STAMP, stamp);
				// Each call inserts a new row, even for a word already in history; getHistoryCount
				// counts these rows per word.
				sqliteDataBase.insert(TABLE_Name_History, null, contentValues);
			}

			public void deleteHistory(ArrayList<String> fk_ids){

				for(int i = 0; i < fk_ids.size();i++){
					
					// One delete per entry, each removing every history row for that word id; the
					// ids are concatenated into the condition as given.
					sqliteDataBase.delete(TABLE_Name_History,FK_ID + "=" + fk_ids.get(i),null);
				}
			}

			public void deleteAllHistory(){			
				sqliteDataBase.delete(TABLE_Name_History,null,null);
			}



			public Cursor searchFavourite(){
				
				Cursor cursor = null;

				try{
				// ORDER BY is carried in the selection text because the orderBy argument is null.
				cursor = sqliteDataBase.query(TABLE_Name, table_collection, FLAG + " =" +1 + " ORDER BY " + ENGLISH_WORD + " COLLATE NOCASE",
						null, null, null, null);

				if(cursor == null){
					return null;
				}else if(cursor.moveToFirst() == false){
					cursor.close();
					return null;
				}

				}catch(Exception e){
					e.printStackTrace();
				}

				return cursor;
			}

			public Cursor searchFavouriteFlagById(int id){
				
				Cursor cursor = null;
try{
			     // Reads only the favourite column for one id. The result is positioned on its
			     // row, so the caller reads the flag with getInt(0); an unknown id gives null.
			     cursor = sqliteDataBase.query(TABLE_Name, new String[]{FLAG}, "_id" + " =" +id,
						null, null, null, null);

				if(cursor == null){
					return null;
				}else if(cursor.moveToFirst() == false){
					cursor.close();
					return null;
				}
				}catch(Exception e){
					e.printStackTrace();
				}
finally{


	if(cursor == null){
		return null;
	}else if(cursor.moveToFirst() == false){
		cursor.close();
		return null;
	}

}
				return cursor;
			}

			public int getHistoryCount(int fkID){

				int count = 0;
				
				// count(*) returns a row even when nothing matches, so a word with no history
				// gives 0.
				String countQuery = "select count(*) from "+ TABLE_Name_History +" WHERE " + FK_ID +" ="+fkID;	
				Cursor cursor = sqliteDataBase.rawQuery(countQuery, null);
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
				cursor.close();
				return count;
				
			}
		}
