/*
 * Checks DBHelper's static settings through DBAdapter: file naming, table creation order, version
 * upgrades and foreign keys. The settings outlive each test, so each test sets the name, version
 * or keys it relies on.
 */
package hifi.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import hifi.db.MusicExample.Album;
import hifi.db.MusicExample.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
	private Context context;

	@Before
	public void setUp() {
		MusicExample.setUpSchema();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void firstCallCreatesRegisteredTablesInOrder() {
		DBHelper.setDatabaseName("music.db");
		DBAdapter a = new DBAdapter(context);
		a.insert(new Album("A"));
		// A name already ending in ".db" is used as given; a second suffix is not added.
		assertTrue(context.getDatabasePath("music.db").exists());
		assertFalse(context.getDatabasePath("music.db.db").exists());

		// A name without the suffix gets ".db" and takes effect at the next open. The new file is
		// empty, so the row count is 0.
		DBHelper.setDatabaseName("other");
		a.init();
		Cursor c = a.fetchCursor("sqlite_master", new String[] {"type"}, new Object[] {"table"});
		StringBuilder names = new StringBuilder();
		while(c.moveToNext())
			names.append(c.getString(c.getColumnIndex("name"))).append(' ');
		a.shutDown();
		assertTrue(context.getDatabasePath("other.db").exists());
		// Tables are created in addTable order. The trailing space stops a match inside a longer
		// table name.
		assertTrue(names.toString(), names.indexOf("album ") < names.indexOf("song "));
		assertEquals(0, a.getRowCount(Album.class));
	}

	@Test
	public void higherVersionDropsAndRecreatesTables() {
		DBHelper.setDatabaseVersion(1);
		DBAdapter a = new DBAdapter(context);
		a.insert(new Album("Old"));
		// A higher version drops and recreates the tables on the next open, so "Old" is gone.
		DBHelper.setDatabaseVersion(2);
		a.insert(new Album("New"));
		assertEquals(1, a.getRowCount(Album.class));
		assertEquals("New", a.<Album>fetchObjects(Album.class).get(0).name);
	}

	/**
	 * Puts one album with two songs into a new database with the given foreign key behavior,
	 * then deletes the album.
	 */
	private DBAdapter deleteAlbumWithSongs(String name, DBConstraint.FKBehavior behavior) {
		DBHelper.setDatabaseName(name);
		DBConstraint fk = new DBConstraint("song", "album_id", "album", "_id");
		fk.setOption(behavior);
		DBHelper.setForeignKeys(fk);
		DBAdapter a = new DBAdapter(context);
		try {
			// With the constraint in place, a song pointing to album 7, which does not exist, is
			// rejected and insert returns -1.
			assertEquals(-1, a.insert(new Song(7, "no album")));
			long album = a.insert(new Album("A"));
			a.insert(new Song(album, "one"));
			a.insert(new Song(album, "two"));
			a.delete("album", "_id", album);
		} finally {
			// Clearing the keys in finally keeps the constraint out of later databases even when
			// an assert fails.
			DBHelper.setForeignKeys();
		}
		return a;
	}

	@Test
	public void foreignKeysAreEnforced() {
		// CASCADE deletes both songs with their album. NULL keeps them and sets album_id to null.
		assertEquals(0, deleteAlbumWithSongs("cascade", DBConstraint.FKBehavior.CASCADE).getRowCount(Song.class));
		List<Song> songs = deleteAlbumWithSongs("setnull", DBConstraint.FKBehavior.NULL).fetchObjects(Song.class);
		assertEquals(2, songs.size());
		assertNull(songs.get(0).album_id);
		assertNull(songs.get(1).album_id);
	}
}
