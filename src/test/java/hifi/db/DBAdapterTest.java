/*
 * Tests DBAdapter against the album and song tables that MusicExample registers, using
 * Robolectric's application context. Each test covers one area: insert ids and replace, bulk
 * insert and per-parent replacement, filtered and ordered fetches, cursors that need init first,
 * deleting and resetting tables, and the errors for row classes that cannot be loaded.
 */
package hifi.db;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.antlersoft.android.dbimpl.ImplementationBase;

import hifi.db.MusicExample.Album;
import hifi.db.MusicExample.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
	/**
	 * Rebuilt in setUp before every test.
	 */
	private DBAdapter a;

	/** A row class whose table was never registered. */
	public static class Unregistered extends Album {
		/**
		 * No addTable call registers this table, so fetching it should fail with the "Could not
		 * fetch DB objects" message.
		 */
		public String Gen_tableName() { return "unregistered"; }
	}
	/** A row class with no blank constructor. */
	public static class Named extends Album {
		/**
		 * Its only constructor takes an argument, so fetchObjects cannot create rows of it and
		 * should report "Could not instantiate DB object".
		 */
		public Named(String name) { super(name); }
	}

	@Before
	public void setUp() {
		// Registers the schema once per JVM, before any adapter opens the database.
		MusicExample.setUpSchema();
		a = new DBAdapter(RuntimeEnvironment.getApplication());
	}

	/**
	 * Appends each title followed by ';', so the order shows and an empty list gives "", e.g.
	 * songs b then a give "b;a;".
	 */
	private static String titles(List<Song> songs) {
		StringBuilder s = new StringBuilder();
		for(Song song : songs)
			s.append(song.title).append(';');
		return s.toString();
	}

	@Test
	public void insertReplaceAndListInsert() {
		assertEquals(1, a.insert(new Album("A")));
		Album b = new Album("B");
		// insert returns the new row id. Keeping it in _id lets replace target row 2.
		b._id = a.insert(b);
		assertEquals(2, b._id);
		b.name = "B2";
		// replace returns the same id and overwrites the row instead of adding one; the later
		// count of 3 albums confirms this.
		assertEquals(2, a.replace(b));
		// One list may mix tables: album C becomes row 3 of album, and the song goes into song.
		a.listInsert(Arrays.<ImplementationBase>asList(new Album("C"), new Song(1, "s")));
		List<Album> albums = a.fetchObjects(Album.class, "_id");
		assertEquals(3, albums.size());
		assertEquals("B2", albums.get(1).name);
		assertEquals("s", a.<Song>fetchObjects(Song.class).get(0).title);
	}

	@Test
	public void listReplaceSwapsOneParentsChildren() {
		a.listInsert(Arrays.asList(new Song(1, "old1"), new Song(2, "two")));
		// Only album 1's songs are swapped: old1 (id 1) goes and new1 and new2 get ids 3 and 4,
		// while "two" (id 2) stays.
		a.listReplace("song", Arrays.asList(new Song(1, "new1"), new Song(1, "new2")), "album_id", 1);
		assertEquals("new1;new2;", titles(a.<Song>fetchObjects(Song.class, "album_id", 1)));
		assertEquals("two;", titles(a.<Song>fetchObjects(Song.class, "album_id", 2)));
		// A failed insert throws and leaves the old children in place.
		Song clash = new Song(1, "clash");
		// Id 2 is taken by "two", so this insert breaks the primary key. The test expects the
		// whole replace to be undone.
		clash._id = 2;
		try {
			a.listReplace("song", Arrays.asList(new Song(1, "new3"), clash), "album_id", 1);
			fail();
		} catch(SQLException e) {
		}
		// Ordered by id, what remains is two(2), new1(3), new2(4).
		assertEquals("two;new1;new2;", titles(a.<Song>fetchObjects(Song.class, "_id")));
	}

	@Test
	public void fetchObjectsFiltersAndOrders() {
		assertTrue(a.fetchObjects(Song.class).isEmpty());
		a.listInsert(Arrays.asList(new Song(1, "b"), new Song(1, "a"), new Song(2, "a"), new Song(1, "c")));
		assertEquals("b;a;a;c;", titles(a.<Song>fetchObjects(Song.class)));
		// A single string argument is an ORDER BY clause, not a field name.
		assertEquals("c;b;a;a;", titles(a.<Song>fetchObjects(Song.class, "title DESC")));
		assertEquals("b;a;c;", titles(a.<Song>fetchObjects(Song.class, "album_id", 1)));
		String[] fields = {"album_id", "title"};
		// Parallel field and value arrays are joined with AND. Only the song with album_id 2 and
		// title "a" matches.
		assertEquals("a;", titles(a.<Song>fetchObjects(Song.class, fields, new Object[] {2, "a"})));
		assertEquals("", titles(a.<Song>fetchObjects(Song.class, fields, new Object[] {2, "b"})));
		assertEquals("c;b;a;", titles(a.<Song>fetchObjects(Song.class, new String[] {"album_id", "album_id"}, new Object[] {1, 1}, "title DESC")));
		// getRowCount counts every row, ignoring the filters used above.
		assertEquals(4, a.getRowCount(Song.class));
	}

	@Test
	public void initKeepsOneConnectionForCursors() {
		try {
			a.fetchCursor("album");
			fail();
		} catch(RuntimeException e) {
			assertEquals("DB.init() must be triggered prior to fetching cursor!", e.getMessage());
		}
		// init opens one connection in a.db. The asserts below check that later calls reuse it
		// rather than replace or close it.
		a.init();
		SQLiteDatabase db = a.db;
		a.listInsert(Arrays.asList(new Album("x"), new Album("y")));
		a.fetchObjects(Album.class);
		assertSame(db, a.db);
		assertTrue(db.isOpen());
		assertEquals(2, a.fetchCursor("album").getCount());
		Cursor c = a.fetchCursor("album", "name DESC");
		c.moveToFirst();
		// Column 1 is name, following the CREATE TABLE order (_id, name).
		assertEquals("y", c.getString(1));
		assertEquals(1, a.fetchCursor("album", "name", "x").getCount());
		assertEquals(1, a.fetchCursor("album", new String[] {"name"}, new Object[] {"y"}).getCount());
		try {
			a.fetchCursor("album", new String[] {"name"}, new Object[] {"x", "y"});
			fail();
		} catch(RuntimeException e) {
			assertEquals("Lengths of DBAdapter parameters do not match!", e.getMessage());
		}
		// shutDown closes the connection that init opened.
		a.shutDown();
		assertFalse(db.isOpen());
	}

	@Test
	public void deleteClearAndReset() {
		a.listInsert(Arrays.asList(new Song(1, "a"), new Song(2, "b"), new Song(1, "c")));
		a.delete("song", "album_id", 1);
		assertEquals("b;", titles(a.<Song>fetchObjects(Song.class)));
		a.clearTable("song");
		assertEquals(0, a.getRowCount(Song.class));
		// clearTable keeps the AUTOINCREMENT counter, so after ids 1 to 3 the next id is 4.
		assertEquals(4, a.insert(new Song(1, "d")));
		// resetTable also restarts ids, so the next insert gets 1 again.
		a.resetTable("song");
		assertEquals(0, a.getRowCount(Song.class));
		assertEquals(1, a.insert(new Song(1, "e")));
	}

	@Test
	public void fetchObjectsErrors() {
		try {
			a.fetchObjects(Unregistered.class);
			fail();
		} catch(RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Could not fetch DB objects"));
		}
		try {
			a.fetchObjects(Named.class);
			fail();
		} catch(RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Could not instantiate DB object"));
		}
	}
}
