package com.melvavik.bubbles.sql;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class BubbleDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Kept to reach the level assets while tables are filled.
	 */
	private Context context;
	
	public BubbleDatabaseHelper(Context context, String name, int version) {
		// A null factory selects the default cursor factory.
		super(context, name, null, version);
		this.context = context;
	}

	// insert known levels of all episodes
	private void insertInitialLevels(SQLiteDatabase db) {

		AssetManager am = context.getAssets();
		
		// Each set of three files is loaded with episodes 0, 1 and 2 and the same starting level,
		// so every level number exists once per episode. Starting levels 1, 1001, 2501 and 4001
		// give ranges 1-1000, 1001-2500, 2501-4000 and 4001 upward. onUpgrade relies on these
		// ranges when it divides the row count by 3.
		SQLiteStatement insStmt = db.compileStatement("INSERT INTO bubble (episode, level, width, height, num_colors, game_type, req_score1, req_score2, req_score3, req_score4, req_score5, data, best_score) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)");
		
		// add episode 1
		loadLevelFile(am, insStmt, "01_Normal.txt", 0, 1);
		loadLevelFile(am, insStmt, "02_Down_Right.txt", 1, 1);
		loadLevelFile(am, insStmt, "03_Right_Down.txt", 2, 1);
		// add episode 2
		loadLevelFile(am, insStmt, "01_Normal_2.txt", 0, 1001);
		loadLevelFile(am, insStmt, "02_Down_Right_2.txt", 1, 1001);
		loadLevelFile(am, insStmt, "03_Right_Down_2.txt", 2, 1001);
		// add episode 3
		loadLevelFile(am, insStmt, "01_Normal_3.txt", 0, 2501);
		loadLevelFile(am, insStmt, "02_Down_Right_3.txt", 1, 2501);
		loadLevelFile(am, insStmt, "03_Right_Down_3.txt", 2, 2501);
		// add episode 4
		loadLevelFile(am, insStmt, "01_Normal_4.txt", 0, 4001);
		loadLevelFile(am, insStmt, "02_Down_Right_4.txt", 1, 4001);
		loadLevelFile(am, insStmt, "03_Right_Down_4.txt", 2, 4001);
	}
	
	// insert levels of episodes 2 and 3 - for upgrade
	private void insertLevelsEpisodes2And3(SQLiteDatabase db) {

		AssetManager am = context.getAssets();
		
		SQLiteStatement insStmt = db.compileStatement("INSERT INTO bubble (episode, level, width, height, num_colors, game_type, req_score1, req_score2, req_score3, req_score4, req_score5, data, best_score) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)");
		
		// add episode 2
		loadLevelFile(am, insStmt, "01_Normal_2.txt", 0, 1001);
		loadLevelFile(am, insStmt, "02_Down_Right_2.txt", 1, 1001);
		loadLevelFile(am, insStmt, "03_Right_Down_2.txt", 2, 1001);
		// add episode 3
		loadLevelFile(am, insStmt, "01_Normal_3.txt", 0, 2501);
		loadLevelFile(am, insStmt, "02_Down_Right_3.txt", 1, 2501);
		loadLevelFile(am, insStmt, "03_Right_Down_3.txt", 2, 2501);
	}

	// insert levels of episode 2, to 4 - for upgrade
	private void insertLevelsEpisodes2To4(SQLiteDatabase db) {

		AssetManager am = context.getAssets();
		
		SQLiteStatement insStmt = db.compileStatement("INSERT INTO bubble (episode, level, width, height, num_colors, game_type, req_score1, req_score2, req_score3, req_score4, req_score5, data, best_score) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)");
		
		// add episode 2
		loadLevelFile(am, insStmt, "01_Normal_2.txt", 0, 1001);
		loadLevelFile(am, insStmt, "02_Down_Right_2.txt", 1, 1001);
		loadLevelFile(am, insStmt, "03_Right_Down_2.txt", 2, 1001);
		// add episode 3
		loadLevelFile(am, insStmt, "01_Normal_3.txt", 0, 2501);
		loadLevelFile(am, insStmt, "02_Down_Right_3.txt", 1, 2501);
		loadLevelFile(am, insStmt, "03_Right_Down_3.txt", 2, 2501);
		// add episode 4
		loadLevelFile(am, insStmt, "01_Normal_4.txt", 0, 4001);
		loadLevelFile(am, insStmt, "02_Down_Right_4.txt", 1, 4001);
		loadLevelFile(am, insStmt, "03_Right_Down_4.txt", 2, 4001);
	}
	
	// insert levels of episodes 3 and 4 - for upgrade
	private void insertLevelsEpisodes3And4(SQLiteDatabase db) {

		AssetManager am = context.getAssets();
		
		SQLiteStatement insStmt = db.compileStatement("INSERT INTO bubble (episode, level, width, height, num_colors, game_type, req_score1, req_score2, req_score3, req_score4, req_score5, data, best_score) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)");
		
		// add episode 3
		loadLevelFile(am, insStmt, "01_Normal_3.txt", 0, 2501);
		loadLevelFile(am, insStmt, "02_Down_Right_3.txt", 1, 2501);
		loadLevelFile(am, insStmt, "03_Right_Down_3.txt", 2, 2501);
		// add episode 4
		loadLevelFile(am, insStmt, "01_Normal_4.txt", 0, 4001);
		loadLevelFile(am, insStmt, "02_Down_Right_4.txt", 1, 4001);
		loadLevelFile(am, insStmt, "03_Right_Down_4.txt", 2, 4001);
	}
	
	// insert levels of episode 3 - for upgrade
	private void insertLevelsEpisode3(SQLiteDatabase db) {

		AssetManager am = context.getAssets();

		SQLiteStatement insStmt = db.compileStatement("INSERT INTO bubble (episode, level, width, height, num_colors, game_type, req_score1, req_score2, req_score3, req_score4, req_score5, data, best_score) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)");
		
		// add episode 3
		loadLevelFile(am, insStmt, "01_Normal_3.txt", 0, 2501);
		loadLevelFile(am, insStmt, "02_Down_Right_3.txt", 1, 2501);
		loadLevelFile(am, insStmt, "03_Right_Down_3.txt", 2, 2501);
	}
	
	// insert levels of episode 4 - for upgrade
	private void insertLevelsEpisode4(SQLiteDatabase db) {

		AssetManager am = context.getAssets();
	
		SQLiteStatement insStmt = db.compileStatement("INSERT INTO bubble (episode, level, width, height, num_colors, game_type, req_score1, req_score2, req_score3, req_score4, req_score5, data, best_score) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)");
		
		// add episode 4
		loadLevelFile(am, insStmt, "01_Normal_4.txt", 0, 4001);
		loadLevelFile(am, insStmt, "02_Down_Right_4.txt", 1, 4001);
		loadLevelFile(am, insStmt, "03_Right_Down_4.txt", 2, 4001);
	}
	
	// update level(s) starting at 2357 with data from the asset file
	private void insertLevel2357(SQLiteDatabase db) {

		AssetManager am = context.getAssets();
		
		// Updates rows of episode 0 only, starting at level 2357, which lies in the 1001-2500
		// range. Those rows must already be inserted or the UPDATE matches nothing. Matching rows
		// get best_score reset to 0.
		loadLevelUpdateFile(am, db, "01_Normal_2357.txt", 0, 2357);		
	}
	
	// update level(s) starting at 3402 with data from the asset file - for upgrade
	private void insertLevel3402(SQLiteDatabase db) {
		
		AssetManager am = context.getAssets();
		
		// Level 3402 lies in the 2501-4000 range, so those levels must be inserted before this
		// runs.
		loadLevelUpdateFile(am, db, "01_Normal_3402.txt", 0, 3402);		
		
	}
	
	/**
	 * Inserts one row per line of the asset file into the given episode, numbering levels upward
	 * from the given level. The file's fourth field goes to game_type. Lines starting with '#' are
	 * skipped and do not advance the level.
	 */
	private void loadLevelFile(AssetManager am, SQLiteStatement insStmt,
			String fileName, int episode, int level) {
		try {
			// If the asset cannot be opened or read, the IOException is swallowed and the levels
			// of this file are left out without notice.
			InputStreamReader is = new InputStreamReader(am.open(fileName));
			BufferedReader br = new BufferedReader(is);
			String line = br.readLine();
			while (line != null) {
				// Each data line needs at least ten comma-separated fields in the order width,
				// height, num_colors, game_type, req_score1 to req_score5, data. Further fields
				// are ignored, and data itself cannot hold a comma.
				if (line.charAt(0) != '#') {
					// add new record
					String[] parts = line.split(",");
					insertLevelRow(insStmt, episode, level, parts[0],
							parts[1], parts[2], parts[3], parts[4], parts[5],
							parts[6], parts[7], parts[8], parts[9]);
					// increase level number
					level++;
				}

				line = br.readLine();
			}
			br.close();

		} catch (IOException e) {
		}
	}

	/**
	 * Binds one row into the shared insert statement, and each call overwrites the previous
	 * bindings. Numeric fields are bound as text and are stored as integers by the columns'
	 * integer affinity when they parse as numbers. A failed insert returns -1 and loading goes on,
	 * with the level number still advanced by the caller.
	 */
	private long insertLevelRow(SQLiteStatement stmt,
			int episode, int level, String width, String height,
			String numColors, String gameType, String reqScore1,
			String reqScore2, String reqScore3, String reqScore4,
			String reqScore5, String data) {

		try {
			stmt.bindLong(1, episode);
			stmt.bindLong(2, level);
			stmt.bindString(3, width);
			stmt.bindString(4, height);
			stmt.bindString(5, numColors);
			stmt.bindString(6, gameType);
			stmt.bindString(7, reqScore1);
			stmt.bindString(8, reqScore2);
			stmt.bindString(9, reqScore3);
			stmt.bindString(10, reqScore4);
			stmt.bindString(11, reqScore5);
			stmt.bindString(12, data);

			return stmt.executeInsert();
		}
		catch(RuntimeException ex) {
			return -1;
		}
		
		
	}
	
	/**
	 * New rows get best_score 0 and leave datetime null. The best table is only created and
	 * dropped here.
	 */
	private void createTables(SQLiteDatabase db) {
		// create table
		db.execSQL("create table bubble("+
				"_id integer primary key autoincrement not null, "+
				"episode integer not null, "+
				"level integer not null, "+
				"width integer not null, "+
				"height integer not null, "+
				"num_colors integer not null, "+
				"game_type integer not null, "+
				"req_score1 integer not null, "+
				"req_score2 integer not null, "+
				"req_score3 integer not null, "+
				"req_score4 integer not null, "+
				"req_score5 integer not null, "+
				"best_score integer not null, "+
				"datetime integer, "+	
				"data text not null);");
		db.execSQL("create table best("+
				"_id integer primary key autoincrement not null, "+
				"width integer not null, "+
				"height integer not null, "+
				"num_colors integer not null, "+
				"game_type integer not null, "+
				"add_type integer not null, "+
				"best_score integer not null, "+
				"datetime integer "+				
				");");		
		// create index
		db.execSQL("create index bubble_index on bubble (episode, level);");
		db.execSQL("create index best_index on best (datetime);");
				
		// views
		db.execSQL("create view bubble_view as "+
					"select "+
					"table1.*, "+
					"case when table1.best_score >= table1.req_score5 then 5 "+
					"when table1.best_score >= table1.req_score4 then 4 "+
					"when table1.best_score >= table1.req_score3 then 3 "+
					"when table1.best_score >= table1.req_score2 then 2 "+
					"when table1.best_score >= table1.req_score1 then 1 "+
					"else 0 end as best_stars "+
					"from bubble table1;");
		// Both views rank stars by testing thresholds from req_score5 down, so the highest one
		// reached wins: with thresholds 100, 200, 300, 400, 500 and a best of 350 a level gets 3
		// stars. episode_view exposes episode as _id, and solved_count counts levels with at least
		// one star, since count skips the NULLs.
		db.execSQL("create view episode_view as "+
					"select "+
					"bubble.episode as _id, "+
					"count(bubble.level) as levels_count, "+
					"sum(case when bubble.best_score >= bubble.req_score5 then 5 "+
					"when bubble.best_score >= bubble.req_score4 then 4 "+
					"when bubble.best_score >= bubble.req_score3 then 3 "+
					"when bubble.best_score >= bubble.req_score2 then 2 "+
					"when bubble.best_score >= bubble.req_score1 then 1 "+
					"else 0 end) as stars_count, "+
					"count(case when bubble.best_score >= bubble.req_score1 then 1 else NULL end) as solved_count "+
					"from bubble "+
					"group by bubble.episode "+
					"order by bubble.episode;");
		
	}
	
	// drop tables and other objects
	private void dropTables(SQLiteDatabase db) {
		// Using if exists lets this run when any of the objects is missing.
		db.execSQL("drop view if exists episode_view;");
		db.execSQL("drop view if exists bubble_view;");
		db.execSQL("drop index if exists bubble_index;");
		db.execSQL("drop index if exists best_index;");
		db.execSQL("drop table if exists bubble;");
		db.execSQL("drop table if exists best;");
		
	}
	
	/**
	 * Returns 0 if the query fails, which onUpgrade treats as an unexpected count and answers by
	 * inserting all levels.
	 */
	private int countBubbleRows(SQLiteDatabase db) {
		// count all rows in bubble table
		
		int rows_count = 0;

		Cursor cursor = null;
		
		try {
			cursor = db.query("bubble", new String[]{"_id"}, null, null, null, null, null);
			rows_count = cursor.getCount();
		}
		catch(RuntimeException ex){
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
			
			cursor = null;
			rows_count = 0;
		}
		finally {
			// cursor may be closed yet at this point 
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		
		return rows_count;
	}

	/**
	 * Same line format as loadLevelFile, but overwrites existing rows instead of inserting new
	 * ones.
	 */
	private void loadLevelUpdateFile(AssetManager am, SQLiteDatabase db, 
			String fileName, int episode, int level) {
		
		try {
			InputStreamReader is = new InputStreamReader(am.open(fileName));
			BufferedReader br = new BufferedReader(is);
			String line = br.readLine();
			while (line != null) {
				if (line.charAt(0) != '#') {
					// update existing record
					String[] parts = line.split(",");
					updateLevelRow(db, episode, level, parts[0],
							parts[1], parts[2], parts[3], parts[4], parts[5],
							parts[6], parts[7], parts[8], parts[9]);
					// increase level number
					level++;
				}

				line = br.readLine();
			}
			br.close();

		} catch (IOException e) {
		}
	}

	/**
	 * Returns 1 whenever the statement runs, even if no row matched episode and level. A failure
	 * returns -1 and the file loop moves on to the next line.
	 */
	private long updateLevelRow(SQLiteDatabase db, 
			int episode, int level, String width, String height,
			String numColors, String gameType, String reqScore1,
			String reqScore2, String reqScore3, String reqScore4,
			String reqScore5, String data) {

		try {
			db.execSQL("UPDATE bubble SET width = ?, height = ?, num_colors = ?, "+
					   "game_type = ?, req_score1 = ?, req_score2 = ?, req_score3 = ?, "+
					   "req_score4 = ?, req_score5 = ?, data = ?, best_score = ? WHERE "+
					   "episode = ? AND level = ?;", 
					   new Object[]{width, height, numColors, gameType, reqScore1, reqScore2,
					   	reqScore3, reqScore4, reqScore5, data, 0, episode, level});
			return 1;
		}
		catch(RuntimeException ex) {
			return -1;
		}
	}

	// The following methods are from SQLiteOpenHelper:  
	
	// Called when the database is created for the first time. This is where the creation of tables and the initial population of the tables should happen.
	@Override
	public void onCreate(SQLiteDatabase db) {
		// called if database does not exist - in app data dir - probably after deleting app data
		
		db.beginTransaction();
		// Tables, levels and the 2357 and 3402 updates run in one transaction so a failure leaves no
		// partly filled database. The updates must follow the inserts whose rows they change.
		try {
			createTables(db);		
			insertInitialLevels(db);
			insertLevel2357(db);
			insertLevel3402(db);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	// Called when the database needs to be upgraded. 
	// The implementation should use this method to drop tables, 
	// add tables, or do anything else it needs to upgrade to the new schema version. 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// handle upgrade here
		
		db.beginTransaction();
		try {
		// Each supported pair of old and new versions has its own branch. Any pair not listed,
		// including every move to a version above 6, falls to the last branch, which drops and
		// refills the tables and so loses all best scores and the best table.
		if(oldVersion == 1 && newVersion == 3)
		{
			// from version 1 to 3
			// add episode 2 and 3 levels
			insertLevelsEpisodes2And3(db);
		}
		else if (oldVersion == 2 && newVersion == 3)
		{
			// from version 2 to 3
			// add episode 3 levels
			// first count levels to check if episode 2 is present			
			int rows = countBubbleRows(db);

			// Each level number has three rows, one per episode, so 3000 to 3002 rows mean levels
			// 1-1000 exist and 7500 to 7502 rows mean levels 1-2500.
			if( rows / 3 == 1000) {
				// proper for episode 1 and 2 - these levels are added
				insertLevelsEpisodes2And3(db);
			}
			else if( rows / 3 == 2500) {
				// proper for episode 1 to 3 - only level 3 added
				insertLevelsEpisode3(db);
			}
			else {
				// strange rows count - add all levels (suppose all levels are deleted before)
				insertInitialLevels(db);
			}
						
		}
		else if (oldVersion == 3 && newVersion == 5)
		{
			// from version 3 to 5
			insertLevelsEpisode4(db);
			// add new level(s)
			insertLevel2357(db);
		}
		else if (oldVersion == 4 && newVersion == 5)
		{
			// from version 4 to 5
			// add new level(s)
			insertLevel2357(db);			
		}
		else if (oldVersion == 2 && newVersion == 5)
		{
			// from version 2 to 5
			// first count levels to check if episodes < 2 are present			
			int rows = countBubbleRows(db);
			
			if( rows / 3 == 1000) {
				// proper for episode 1 and 2 - these levels are added
				insertLevelsEpisodes2To4(db);			
			}
			else if( rows / 3 == 2500) {
				// proper for episode 1 to 3 - only level 3 is added
				insertLevelsEpisodes3And4(db);
			}
			else {
				// strange rows count - add all levels (suppose all levels are deleted before)
				insertInitialLevels(db);			
			}
			
			// add new level(s)
			insertLevel2357(db);						
		}
		else if (oldVersion == 1 && newVersion == 5)
		{
			// from version 1 to 5
			// add episode 2, 3 and 4 levels
			insertLevelsEpisodes2To4(db);
			
			// add new level(s)
			insertLevel2357(db);						
		}
		else if (oldVersion == 5 && newVersion == 6)
		{
			// from version 5 to 6
			insertLevel3402(db);
		}
		else if (oldVersion == 4 && newVersion == 6)
		{
			// from version 4 to 6
			
			// add new level(s)
			insertLevel2357(db);	
			insertLevel3402(db);
		}
		else if (oldVersion == 2 && newVersion == 6)
		{
			// from version 2 to 6
			// first count levels to check if episodes < 2 are present			
			int rows = countBubbleRows(db);
			
			if( rows / 3 == 1000) {
				// proper for episode 1 and 2 - these levels are added
				insertLevelsEpisodes2To4(db);			
			}
			else if( rows / 3 == 2500) {
				// proper for episode 1 to 3 - only level 3 is added
				insertLevelsEpisodes3And4(db);
			}
			else {
				// strange rows count - add all levels (suppose all levels are deleted before)
				insertInitialLevels(db);			
			}
			
			// add new level(s)
			insertLevel2357(db);
			insertLevel3402(db);		
		}
		else if (oldVersion == 1 && newVersion == 6)
		{
			// from version 1 to 6
			// add episode 2, 3 and 4 levels
			insertLevelsEpisodes2To4(db);
			
			// add new level(s)
			insertLevel2357(db);	
			insertLevel3402(db);
		}
		else if (oldVersion == 3 && newVersion == 6)
		{
			// from version 3 to 6
			insertLevelsEpisode4(db);
			// add new level(s)
			insertLevel2357(db);			
			insertLevel3402(db);
		}
		else	{
			// all tables should be first deleted, added again
			// ideally not to do anything after app removing 
			
			dropTables(db);
			
			// tutaj sprawdzic czy ten onUpgrade wykona sie po kasowaniu apki ?
			
			createTables(db);
			insertInitialLevels(db);
			insertLevel2357(db);
			insertLevel3402(db);
		}
		
			// Reached only if no step threw. Otherwise endTransaction rolls back every insert,
			// update and drop of this upgrade.
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	    

	}

	/**
	 * Any downgrade rebuilds the database from the assets, so every best score is lost.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// all tables should be first deleted, added again
		
		db.beginTransaction();
		try {
			dropTables(db);
			createTables(db);		
			insertInitialLevels(db);
			insertLevel2357(db);
			insertLevel3402(db);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}

	}
}
