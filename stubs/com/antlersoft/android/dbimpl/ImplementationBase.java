package com.antlersoft.android.dbimpl;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Stand-in for the base class of the row classes that the SQLiteGen code generator writes,
 * whose runtime library no registry here serves. It holds only the members DBAdapter calls;
 * each row class supplies its own.
 */
public abstract class ImplementationBase {
	/** The name of the table this row class is stored in. */
	public abstract String Gen_tableName();
	/** The index in the cursor of each of this class's columns. */
	public abstract int[] Gen_columnIndices(Cursor cursor);
	/** Reads this row's fields from the cursor's current row. */
	public abstract void Gen_populate(Cursor cursor, int[] columnIndices);
	/** This row's fields, keyed by column name. */
	public abstract ContentValues Gen_getValues();
}
