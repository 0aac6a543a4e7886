package hifi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.antlersoft.android.dbimpl.ImplementationBase;

import java.util.ArrayList;
import java.util.List;

/**
 * This class facilitates both SQL queries and the converting of Cursor
 * items into plain old Java objects.
 * 
 */
public class DBAdapter {
	private final Context context;
	private DBHelper helper;
    protected SQLiteDatabase db;
    protected Cursor cursor;
	
	public DBAdapter(Context context) {
		this.context = context;
	}
	
	// Open this DB and keep it open until shutDown() is called.
	private boolean live = false;
	public void init() {
		// open() runs while live is still false so a connection is really created before later
		// calls start reusing it.
		open();
		live=true;
	}
	// Closes the DB for reentrancy.
	public void shutDown() {
		// Cleared before close() so the guard in close() lets the connection actually be released.
		live=false;
		close();
	}

	/*
	 * Central DB getters and setters. Use these to open and close the DB.
	 * Open() must be called before performing any DB requests, and close()
	 * must be called afterword to ensure the DB remains in a writable state.
	 */
	/** Create DBHelper and set up db to be writable if not triggered by init() command */
	protected DBAdapter open() throws SQLException {
		// When live, the helper and db from init() are reused; otherwise each call builds a fresh
		// helper and writable database.
		if(!live) {
			helper = new DBHelper(context);
			db = helper.getWritableDatabase();
		}
		return this;
	}
	/** Attempt to close the DB and its associated cursor. */
	protected void close() {
		// While live, every per-call close() is a no-op, so one connection serves all calls until
		// shutDown().
		if(!live) {
			if(cursor != null)
				cursor.close();
			helper.close();
		}
	}
	// Tells the number of items in the table for class T
	public <T extends ImplementationBase> int getRowCount(Class<? extends ImplementationBase> T ) {
		// Loads and builds every row just to count them, so the cost grows with table size.
		return fetchObjects(T).size();
	}

	/**	
	 * Fetch all the data from the given table and generate a cursor pointing
	 * to the table. Do not use without extreme care!
	 * 
	 * @param table The name of the table to fetch from.	 
	 * @return Cursor cursor pointing to the table.
	 */
	public Cursor fetchCursor(String table) {
		return fetchCursor(table,null,null,null);
	}

	/**	
	 * Fetch all the data from the given table and generate a cursor pointing
	 * to the table listed in an order defined by order. Do not use without 
	 * extreme care!
	 * 
	 * @param table The name of the table to fetch from.	 
	 * @param order The "ORDER BY" clause as a string, ex: "x DESC"
	 * @return Cursor cursor pointing to the table.
	 */
	public Cursor fetchCursor(String table, String order) {
		return fetchCursor(table,null,null,order);
	}
	
	/**	
	 * Returns all the data in a given table specifiying some constraint, like _id = x,
	 * and specifying the order in which to list the data, like name DESC.
	 * Do not use without extreme care!
	 * 
	 * @param table The name of the table to fetch from.
	 * @param field The field to which a constraint is being applied.
	 * @param val The valued which the field should equal.
	 * @return Cursor cursor pointing to the table.
	 */
	public Cursor fetchCursor(String table, String field, Object val) {
		String[] fields = new String[1]; fields[0] = field; 
		Object[] vals = new Object[1]; vals[0] = val;
		return fetchCursor(table,fields,vals,null);
	}

	/**	
	 * Returns all the data in a given table specifiying some number of constraints,
	 * like _id = x AND class = "ORANGE". Do not use without extreme care!
	 * 
	 * @param table The name of the table to fetch from.
	 * @param fields The fields to apply constraints to.
	 * @param vals The values the fields will equal.
	 * @return Cursor cursor pointing to the table.
	 * @throws Exception if fields and vals are of differing lengths.
	 */
	public Cursor fetchCursor(String table, String[] fields, Object[] vals) {
		return fetchCursor(table,fields,vals,null);
	}

	/**	
	 * Returns all the data in a given table specifiying some number of constraints,
	 * like _id = x AND class = "ORANGE", with the resultant data listed according to
	 * to the parameter order. Do not use without extremely care!
	 * 
	 * @param table The name of the table to fetch from.
	 * @param fields The fields to apply constraints to.
	 * @param vals The values the fields will equal.
	 * @param order The "ORDER BY" clause as a string, ex: "x DESC"
	 * @return Cursor cursor pointing to the table.
	 * @throws RuntimeException if attempted prior to triggering DB.init()
	 * @throws Exception if fields and vals are of differing lengths.
	 */
	public Cursor fetchCursor(String table, String[] fields, Object[] vals, String order) {
		// The returned cursor is stored in the field and closed by close(), so callers must finish
		// reading it before shutDown().
		if(!live) 
			throw new RuntimeException("DB.init() must be triggered prior to fetching cursor!");
		
		// Replaces the stored cursor without closing the previous one; only the latest is closed
		// on shutDown().
		cursor = constructQuery(table, fields, vals, order);
		Log.i(DBHelper.LOGGING_TAG,String.format("Found %d rows in %s table", cursor.getCount(), table));
		return cursor;
	}


	/* Fetch object generators. These use the cursor to convert all SQL
	 * data sequentially into an ArrayList<T> of objects.
	 */
	
	@SuppressWarnings("unchecked")	// These are errors that are unlikely for programmers to fix 
	/**
	 * Takes all of the rows from a given class's corresponding table, and converts
	 * them into objects. Equivalent to SELECT * FROM T.tableName
	 * 
	 * @param T The class and table from which to pull rows.
	 * @return List<T> An ArrayList of all objects in the class's table.
	 * @throws RuntimeException if there are issues instantiating T
	 * @see {@link #fetchObjects(Class, String, Object)}
	 */
	public <T extends ImplementationBase> List<T> fetchObjects(Class<? extends ImplementationBase> T, String[] fields, Object[] vals, String order) {
		Cursor c = null;
		try {				
			// Setup generic objects 
			open();
			// A throwaway instance is built only to learn the table name, so T needs a public
			// no-argument constructor.
			String table = T.newInstance().Gen_tableName();
			c = constructQuery(table, fields, vals, order);
			Log.i(DBHelper.LOGGING_TAG,String.format("Found %d rows in %s table", c.getCount(), table));

			// On an empty result moveToFirst() lands after the last row, so the loop body never
			// runs and an empty list comes back.
			c.moveToFirst();
			List<T> l = new ArrayList<T>();
			while(!c.isAfterLast()){
				// Pull the data from each row into the target object
				T item = (T)T.newInstance();
				// Column indices are recomputed for every row, one per new instance.
				int[] indices = item.Gen_columnIndices(c);
				item.Gen_populate(c, indices);
				l.add(item);				
				c.moveToNext();
			}						
			return l;

			// Error handling
		} catch(SQLiteException e) {
			Log.e(DBHelper.LOGGING_TAG, "Bad Table: " + T.toString());
			e.printStackTrace();
			throw new RuntimeException("Could not fetch DB objects. Make sure the DBHelper was setup with the class info.");
		} catch (Exception e) {
			Log.e(DBHelper.LOGGING_TAG, "Bad Class: " + T.toString());
			e.printStackTrace();
			throw new RuntimeException("Could not instantiate DB object. Make sure the target class has an blank constructor.");
		} finally {
			// With init() in effect this does not close the db, but the local cursor is always
			// closed here.
			close();
			if(c != null)
				c.close();
		}
	}
	public <T extends ImplementationBase> List<T> fetchObjects(Class<? extends ImplementationBase> T) {
		return fetchObjects(T,null,null,null);
	}
	public <T extends ImplementationBase> List<T> fetchObjects(Class<? extends ImplementationBase> T, String order) {
		return fetchObjects(T,null,null, order);
	}
	public <T extends ImplementationBase> List<T> fetchObjects(Class<? extends ImplementationBase> T, String field, Object val) {
		String[] fields = new String[1]; fields[0] = field;
		// Values are turned into strings here, so a null val fails with a NullPointerException
		// before any query.
		String[] vals = new String[1]; 	 vals[0] = val.toString();
		return fetchObjects(T,fields,vals,null);
	}
	public <T extends ImplementationBase> List<T> fetchObjects(Class<? extends ImplementationBase> T, String[] fields, Object[] vals) {
		return fetchObjects(T,fields,vals,null);
	}
	/* And now to build some SQL queries for all of the above!! */
	/**
	 * Builds the corresponding SQL raw query to fetch the given parameters.
	 * 
	 * @param table The name of the table to fetch from.
	 * @param fields The fields to apply constraints to. Can be null.
	 * @param vals The values the fields will equal. Can be null.
	 * @param order The "ORDER BY" clause as a string, ex: "x DESC". Can be null.
	 * @return The cursor resulting from the query.
	 * @throws Exception if fields and vals are of differing lengths.
	 */
	private Cursor constructQuery(String table, String[] fields, Object[] vals, String order) {
		String query =  String.format("SELECT * FROM %s",table);
		String[] stringVals = null;
		
		// Constraints apply only when both arrays are given; if either is null the query selects
		// the whole table.
		if(fields != null && vals != null){
			if(fields.length != vals.length)
				throw new RuntimeException("Lengths of DBAdapter parameters do not match!");
			
			// Values are bound as strings through placeholders, while table, field names and order
			// are pasted into the SQL text.
			stringVals = new String[vals.length];
			
			
			// Each field adds " f = ? AND"; cutting at the last "AND" leaves a trailing space.
			// Example: fields {a,b} give "SELECT * FROM t WHERE a = ? AND b = ? ".
			query+=" WHERE";
			for (int i=0; i<fields.length; i++) {
				query+=String.format(" %s = ? AND", fields[i]);
				stringVals[i] = vals[i].toString();
			}
			// If fields is empty, "AND" is not found and substring(0,-1) throws.
			query = query.substring(0,query.lastIndexOf("AND"));
		}
		if(order != null)
			query+=" ORDER BY "+ order;
		
		return db.rawQuery(query,stringVals);
	}

	/* These methods are generic implementations for writing objects out to SQL */
	
	/**
	 * Adds the object into the table corresponding to the object's class,
	 * replacing a conflicting row. An _id of 0 is dropped so a new id is assigned.
	 * @return The id of the newly placed item. If there is an issue, the id will be set to -1;
	 */
	public long replace(ImplementationBase row) {
		try{
			open();
			Log.i(DBHelper.LOGGING_TAG,"Replace row in " + row.Gen_tableName());
			// Returns the new row id, or -1 when the platform replace fails.
			return db.replace(row.Gen_tableName(), null, stripID(row.Gen_getValues()));
		} finally {
			close();
		}
	}	
	/**
	 * Adds the object into the table corresponding to the object's class.
	 * An _id of 0 is dropped so a new id is assigned.
	 * @return The id of the newly placed item. If there is an issue, the id will be set to -1;
	 */
	public long insert(ImplementationBase row) {
		try{
			open();
			Log.i(DBHelper.LOGGING_TAG,"Insert row into " + row.Gen_tableName());
			return db.insert(row.Gen_tableName(), null, stripID(row.Gen_getValues()));
		} finally {
			close();
		}
	}

	
	/**
	 * Iterates through the items in the list and places each into the database
	 * one at a time.
	 */
	public void listInsert(List<? extends ImplementationBase> l) {
		try{
			open();
			// Each item goes to its own class's table, with no transaction, so a failure partway
			// leaves earlier rows inserted.
			for(int i=0; i<l.size(); i++)
				db.insert(l.get(i).Gen_tableName(),null,stripID(l.get(i).Gen_getValues()));
		} finally {
			close();
		}
	}
	/**
	 * Iterates through the items in the list and places each into the database
	 * one at a time, after clearing all items related to the list from the given table.
	 */
	public void listReplace(String table, List<? extends ImplementationBase> l, String refField, Object parentKey) {
		try{
			open();
			// Old child rows are deleted and the items inserted in one transaction, so a failed
			// insert throws and the old rows stay; every item is written to the given table, not
			// its own class's table.
			db.beginTransaction();
			try{
				del(table,refField,parentKey);

				for(int i=0; i<l.size(); i++)
					db.insertOrThrow(table,null,stripID(l.get(i).Gen_getValues()));
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			Log.i(DBHelper.LOGGING_TAG,String.format("Cleared %s table. Replaced with %d new entries. ", table, l.size()));
		} finally {
			close();
		}
	}
	/**
	 * Deletes all items related to the list from the given table.
	 * WARNING: Only to be used if the DB has already been opened. Refer to
	 * delete() for the proper public API 
	 */
	protected void del(String table, String field, Object val) {
		String sql = String.format("DELETE FROM %s WHERE %s = ?",table,field);
		// The key is bound as its string form, so a null parentKey is bound as the text "null".
		db.execSQL(sql, new Object[]{String.valueOf(val)});
	}
	/** 
	 * Deletes all items related to the list from the given table via del(..)
	 * (the proper receiving method).
	 */
	public void delete(String table, String field, Object val) {
		try{
			open();
			del(table,field,val);
			Log.i(DBHelper.LOGGING_TAG,String.format("Cleared %s table for %s = %s.", table, field, val.toString()));
		} finally {
			close();
		}
	}
	/**
	 * Deletes all entries from the target table. No primary keys are reset.
	 */
	public void clearTable(String table) {
		try {
			open();
			db.execSQL(String.format("DELETE FROM %s",table));
			Log.i(DBHelper.LOGGING_TAG,String.format("Cleared %s table.", table));
		} finally {
			close();
		}
	}
	/**
	 * Deletes all entries from the target table. Resets the primary key counters for the table.
	 */
	public void resetTable(String table) {
		try{
			open();
			String sql = String.format("DELETE FROM %s",table);
			db.execSQL(sql);
			// sqlite_sequence only holds counters for AUTOINCREMENT tables; for other tables this
			// deletes nothing.
			sql = "DELETE FROM sqlite_sequence WHERE name=?";
			db.execSQL(sql, new Object[]{table});
			Log.i(DBHelper.LOGGING_TAG,String.format("Reset %s table.", table));
		} finally {
			close();
		}
	}
	/**
	 * Generate a copy of the target ContentValues without a _id = 0 in the values 
	 * if it is initialized.
	 * @return a clean(er) ContentValues
	 */
	private ContentValues stripID(ContentValues orig) {
		// Copies first so the row object's own values keep their _id.
		ContentValues update = new ContentValues(orig);
		final String ID = "_id";
		// Only an _id of exactly 0 is dropped, so a fresh row gets an assigned id while a real id
		// is kept for replacement.
		if(update.containsKey(ID) && update.getAsLong(ID) == 0)
			update.remove(ID);
		return update;
	}
}
