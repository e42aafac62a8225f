/*
 * Stores albums and their videos in one SQLite table, albumTBL, inside playlist.db. Open() must
 * run first: it builds the inner DataBaseHelper and stores it in the static m_DBHelper, and every
 * other method reaches the database through that field. insert, update and delete each run a raw
 * SQL string on a writable handle and close it afterwards, printing any error instead of throwing
 * it. DumpDB copies the database file out to external storage.
 */
package com.selravex.hdw.mtube2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CardDBHelper {
	
	/**
	 * Raising DB_VERSION above the stored version makes SQLiteOpenHelper call onUpgrade, which
	 * drops albumTBL and loses every stored row.
	 */
	private static final String DB_NAME = "playlist.db";
	private static final int DB_VERSION = 1;
	/**
	 * Gates the debug log written in GetDBPath.
	 */
	private static final boolean IS_LOGD = true;
	private static final String TAG = "MTube";
	
	/// Creates the DB directory on external storage; returns its path only when it was newly created.
	public static final String GetDBPath() {
	    
        File sdCard = Environment.getExternalStorageDirectory();
        // Example: a storage root of /storage/emulated/0 gives the folder
        // /storage/emulated/0/MTUBE.
        File saveDir = new File(sdCard.getAbsolutePath() + File.separator + "MTUBE");
        
        String strRet = "";
        if (saveDir.exists() == false) {
            if (IS_LOGD) 
                Log.d(TAG, "Create DB directory. " + saveDir.getAbsolutePath());
            saveDir.mkdirs();
            strRet = saveDir.getAbsolutePath();
        }
         
        return strRet;        
	  }
	
	/**
	 * Runs the CREATE TABLE from DataBaseHelper.onCreate directly. If albumTBL already exists, the
	 * statement fails and onCreate only prints the error. Open() must have run first, or
	 * m_DBHelper is null.
	 */
	public void CreateTable() {
		
		SQLiteDatabase db = GetWritableDatabase();
		m_DBHelper.onCreate(db);
		db.close(); 
	}
	
	
	/**
	 * Static and replaced on every Open(), so all CardDBHelper instances share the helper created
	 * last.
	 */
	public static DataBaseHelper m_DBHelper;
	
	
	private Context m_Context;
	
	public CardDBHelper(Context _context) {
		
		this.m_Context = _context;
	}
	
	/**
	 * Returns null when the database cannot be opened. m_DBHelper is still assigned in that case,
	 * because the helper is built before getWritableDatabase is called.
	 */
	public SQLiteDatabase Open() {
		
		SQLiteDatabase db = null;
		
		try { 
			m_DBHelper = new DataBaseHelper(m_Context, DB_NAME, null, DB_VERSION);
			db = m_DBHelper.getWritableDatabase();
		}
		catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		
		return db; 
	}

	/**
	 * Throws NullPointerException if no Open() has run yet.
	 */
	public static SQLiteDatabase GetWritableDatabase() {
		
		return m_DBHelper.getWritableDatabase();
	} 
	
	/**
	 * _query must be complete SQL and runs as given. Errors are printed and the handle is closed
	 * either way; update and delete behave the same.
	 */
	public void insert(String _query) {
		
		SQLiteDatabase db = GetWritableDatabase();
		
		try { 
			db.execSQL(_query);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		db.close();
	}
	
	public void update(String _query) {
		
		SQLiteDatabase db = GetWritableDatabase();
		
		try {
			db.execSQL(_query);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		db.close();
	}
	
	public void delete(String _query) {
		
		SQLiteDatabase db = GetWritableDatabase();
		
		try {
			db.execSQL(_query);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}		
		db.close();
	}
	
	/**
	 * Replaces every single quote with a double quote, so it's becomes it"s and the text no longer
	 * holds the character that ends a single-quoted SQL literal.
	 */
	public static String ChangeSingleQuoteToDouble(String text) {
		
		return text.replace("'", "\"");
	}
	
	public String PrintData() {
 
		SQLiteDatabase db = GetWritableDatabase();
		
		
		return "";
	}
	
	/**
	 * Copies the database file byte by byte to a path under /mnt/sdcard/. The source is the file
	 * that this app's Context opens as playlist.db. The result is shown as a toast on
	 * MainActivity.mMainActivity, so that field must be set.
	 */
	public void DumpDB(String sTargetDB)
    {
        File loFile = m_Context.getDatabasePath(DB_NAME);
        FileInputStream loFis = null;
        FileOutputStream loFos = null;
        
        // Example: a sTargetDB of backup.db gives /mnt/sdcard/backup.db.
        String lcTargetDB = "/mnt/sdcard/";
		lcTargetDB += sTargetDB; 
        
        try
        {
        	loFis = new FileInputStream(loFile);
        	loFos = new FileOutputStream(lcTargetDB);
          
          int c; 
          // Reads and writes one byte per call until read() returns -1 at end of file.
          while( (c = loFis.read()) != -1)
          	loFos.write(c);
          
          loFos.flush();
          Toast.makeText(MainActivity.mMainActivity, "DB dump OK", Toast.LENGTH_LONG).show();
        }
        catch(Exception ex) {
          ex.printStackTrace();
          Toast.makeText(MainActivity.mMainActivity, "DB dump ERROR", Toast.LENGTH_LONG).show();
        }
        finally{
          // Closes the output before the input. A failing close is ignored, so the toast already
          // shown stands.
          try {
        	  if (loFos != null)
        		  loFos.close();
        	  if (loFis != null)
        		  loFis.close();
          }
          catch(IOException e){ }
        }
    }
    
    
    /**
     * An inner, non-static class, so it can only be created through a CardDBHelper instance, as
     * Open() does.
     */
    public class DataBaseHelper extends SQLiteOpenHelper {

		public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * SQLiteOpenHelper calls this when the database file is first created, and CreateTable
		 * calls it directly. idx numbers each row automatically; the album fields and the video
		 * fields share one row.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
    
			
			try {
				db.execSQL
				(  
					"CREATE TABLE " + "albumTBL" + "( " 
					   + "idx" + " INTEGER PRIMARY KEY" + " autoincrement" + ", "
					   + "albumid" + " INTEGER" 		+ ", "
					   + "albumName" + " TEXT" +  " NOT NULL" + ", "
					      + "itemid" + " INTEGER" + ", "
					      + "title" + " TEXT" + ", "
					      + "duration" + " INTEGER" + ", "
					      + "videoid" + " TEXT" + ", "						  						  
						  + "rtspurl" + " TEXT "  					   
					+ ")"
				);
			}			
		    catch(Exception ex){
		    	ex.printStackTrace();
		    }
		}

		/**
		 * Drops and recreates albumTBL, so every album and video row is lost on a version change.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			db.execSQL("DROP TABLE IF EXISTS " + "albumTBL");
			onCreate(db);
		}
    }
}
