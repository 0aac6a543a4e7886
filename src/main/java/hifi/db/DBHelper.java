package hifi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a wrapper around the SQLiteOpenHelper class to simplify general use.
 * setVersion, addTable and setForeignKeys pretty much cover all of the data 
 * necessary to set up the DB. The DBAdapter pulls all of the data transfer from
 * the DB bits that this class does not need to know about. 
 */
public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * Static settings are read when each DBHelper is built, so the name and version must be set
	 * before the first open.
	 */
	private static String DATABASE_NAME = "default.db";
	private static int DATABASE_VERSION = 1;
	
	/** Set the name of the database. Defaults to 'default.db' */
	public static void setDatabaseName(String name) {
		DATABASE_NAME = name;
		// Example: "music" becomes "music.db", while "music.db" is kept as given.
		if(!name.endsWith(".db"))
			DATABASE_NAME += ".db";
	}
	/** Set the version of the database. Defaults to 1 */
	public static void setDatabaseVersion(int version) {
		DATABASE_VERSION = version;
	}
	
	protected static final String LOGGING_TAG = "AndroidDB";

	/**
	 * Kept in insertion order; onCreate() runs the create statements in that order, so parent
	 * tables should be added before their dependents.
	 */
	private static List<String> tableNames = new ArrayList<String>();
	private static List<String> createCommands = new ArrayList<String>();
	/**
	 * Add a table to the DB, given its name and the SQL statement that creates it.
	 */
	public static void addTable(String name, String create) {
		tableNames.add(name);
		createCommands.add(create);
	}
	
	private static List<DBConstraint> foreignKeys = new ArrayList<DBConstraint>();
	/**
	 * Migrates a list of DBConstraints to the DB's static foreignKeys list.
	 */
	public static void setForeignKeys(DBConstraint... constraints) {
		// Replaces any earlier set instead of appending to it.
		foreignKeys = new ArrayList<DBConstraint>();
		for(DBConstraint fk : constraints)
			foreignKeys.add(fk);
	}
	
	
	protected DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Ensures that foreign key checking is turned on in SQLite.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLite leaves foreign key enforcement off on each connection, so it is turned on every
		// time one is opened.
		db.execSQL("PRAGMA foreign_keys=ON;");
	}
	@Override
	/**
	 * Writes create statements specified by addTable. 
	 */
	public void onCreate(SQLiteDatabase db) {
		// Create all tables, each with its foreign key relations declared inside its create
		// statement, before the last closing parenthesis
		for(int i=0; i<createCommands.size(); i++) {
			String c = createCommands.get(i);
			for(DBConstraint fk : foreignKeys)
				if(fk.table.equals(tableNames.get(i))) {
					int end = c.lastIndexOf(')');
					c = c.substring(0, end) + ", " + fk + c.substring(end);
				}
			db.execSQL(c);
		}
	}
	@Override
	/**
	 *  Wipes old tables and passes control back to onCreate, to create specified tables.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(LOGGING_TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
		// Only tables registered through addTable() are dropped; onCreate() then rebuilds
		// everything, so all stored data is lost on a version change.
		for(String t: tableNames)
			db.execSQL("DROP TABLE IF EXISTS " + t);
		onCreate(db);
	}
}
