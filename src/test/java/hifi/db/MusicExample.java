package hifi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.antlersoft.android.dbimpl.ImplementationBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's example, run as an app would run it: two row classes, the schema set up
 * with DBHelper, rows written and read back with DBAdapter.
 * Run it with: mvn -B test -Dtest=MusicExample
 */
@RunWith(RobolectricTestRunner.class)
public class MusicExample {

	/** A row of the album table. */
	public static class Album extends ImplementationBase {
		public long _id;
		public String name;

		public Album() {}
		public Album(String name) { this.name = name; }

		public String Gen_tableName() { return "album"; }
		/**
		 * The order here sets the indices Gen_populate reads: i[0] is _id, i[1] is name.
		 */
		public int[] Gen_columnIndices(Cursor c) {
			return new int[] { c.getColumnIndex("_id"), c.getColumnIndex("name") };
		}
		public void Gen_populate(Cursor c, int[] i) {
			_id = c.getLong(i[0]);
			name = c.getString(i[1]);
		}
		public ContentValues Gen_getValues() {
			ContentValues v = new ContentValues();
			v.put("_id", _id);
			v.put("name", name);
			return v;
		}
	}

	/** A row of the song table; album_id is null for a song with no album. */
	public static class Song extends ImplementationBase {
		public long _id;
		/**
		 * A Long, not long, so a null album_id survives the round trip.
		 */
		public Long album_id;
		public String title;

		public Song() {}
		public Song(long albumId, String title) { this.album_id = albumId; this.title = title; }

		public String Gen_tableName() { return "song"; }
		public int[] Gen_columnIndices(Cursor c) {
			return new int[] { c.getColumnIndex("_id"), c.getColumnIndex("album_id"), c.getColumnIndex("title") };
		}
		public void Gen_populate(Cursor c, int[] i) {
			_id = c.getLong(i[0]);
			// getLong cannot report a null column, so isNull is checked first.
			album_id = c.isNull(i[1]) ? null : c.getLong(i[1]);
			title = c.getString(i[2]);
		}
		public ContentValues Gen_getValues() {
			ContentValues v = new ContentValues();
			v.put("_id", _id);
			v.put("album_id", album_id);
			v.put("title", title);
			return v;
		}
	}

	private static boolean registered = false;
	/** DBHelper's table list only grows, so the schema is registered once per JVM. */
	static void setUpSchema() {
		if(registered)
			return;
		registered = true;
		// DBHelper appends ".db", so the file is music.db.
		DBHelper.setDatabaseName("music");
		DBHelper.setDatabaseVersion(1);
		// Registration order is creation order: album before song. AUTOINCREMENT keeps cleared ids
		// from being reused.
		DBHelper.addTable("album", "CREATE TABLE album (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
		DBHelper.addTable("song", "CREATE TABLE song (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER, title TEXT)");
	}

	@Test
	public void run() {
		setUpSchema();
		Context context = RuntimeEnvironment.getApplication();
		DBAdapter adapter = new DBAdapter(context);

		// insert returns the new _id, which the songs then use as their album_id.
		long kind = adapter.insert(new Album("Kind of Blue"));
		long giant = adapter.insert(new Album("Giant Steps"));
		List<ImplementationBase> rows = new ArrayList<ImplementationBase>();
		rows.add(new Song(kind, "So What"));
		rows.add(new Song(giant, "Naima"));
		rows.add(new Song(kind, "Blue in Green"));
		rows.add(new Song(kind, "All Blues"));
		adapter.listInsert(rows);

		for(Album album : adapter.<Album>fetchObjects(Album.class, "name"))
			System.out.println("album " + album._id + ": " + album.name);
		// Parallel arrays: each field is matched to the value at the same index; "title" orders
		// the result.
		List<Song> songs = adapter.fetchObjects(Song.class, new String[] {"album_id"}, new Object[] {kind}, "title");
		for(Song song : songs)
			System.out.println("song " + song._id + " on album " + song.album_id + ": " + song.title);
	}
}
