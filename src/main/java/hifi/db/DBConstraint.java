package hifi.db;

/**
 * This is a utility class as a pseudo-struct to provide information to 
 * DBHelper about foreign key constraints.
 * 
 */
public class DBConstraint {
	
	/** Indicates what/if to pass down a cascade delete/update to dependent FKs*/
	public static enum FKBehavior {
		// When the parent key is deleted the child keys are...
		CASCADE(" ON DELETE CASCADE ON UPDATE CASCADE"),	// deleted
		RESTRICT(" ON DELETE RESTRICT ON UPDATE RESTRICT"),// not allowed
		NULL(" ON DELETE SET NULL ON UPDATE SET NULL");	// set to null
		public final String sql;
		private FKBehavior(String sql){ this.sql = sql;}
	};
	/** sets the behavior */
	public void setOption(FKBehavior b) { behavior = b; }
	String table;
	private String field;
	private String refTable;
	private String refField;
	private FKBehavior behavior;

	
	public DBConstraint(String table, String field, String refTable, String refField) {
		this.table = table;
		this.field = field;
		this.refTable = refTable;
		this.refField = refField;
	}
	
	@Override
	public String toString() {
		// Constraint name pattern: table "song", field "album_id" gives "fk_song_album_id".
		final String fk = String.format("fk_%s_%s",table,field);
		String sqlCommand = String.format(
				"CONSTRAINT " +		// A table constraint, as SQLite takes it inside CREATE TABLE
				"%s FOREIGN KEY (%s) " +	// Call the constraint fk_$table_$field
				"REFERENCES %s (%s)",	// The key references field in the table
				fk, field,refTable,refField);
		
		// DBHelper.onCreate() puts the result into its table's create statement, so toString() is
		// the clause text, not a description.
		return setupConstraints(sqlCommand);
	}
	/**
	 * Concatenates on the preferred behavior of cascades/updates and ensures behavior
	 * is the default if no preferred selection has been made.
	 */
	private String setupConstraints(String sqlCommand) {
		// With no behavior set, no ON DELETE/ON UPDATE clause is appended and SQLite's default
		// applies.
		if(behavior == null)
			return sqlCommand;
		return sqlCommand+behavior.sql;
	}
	
}
