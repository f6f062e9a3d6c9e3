/*
 * Tests SqliteMaxZoomTreeProvider against a small zoom tree written to a temporary folder as
 * <alias>_zoom_tree.sqlite, found through a LocalFileProvider pointing at that folder. For a tile
 * the provider answers the max zoom of its own row or of the nearest ancestor's row, and
 * DEFAULT_MAX_ZOOM where no row covers it. getMaxZoom caps that answer at the zoom asked for.
 * allNeighborsPresent looks at the tiles around one. A layer without a tree file, or a file that
 * is not a database, raises MaxZoomTreeParseException.
 */
package org.welvavio.compatibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welvavio.base.mapping.MaxZoomTreeParseException;
import org.welvavio.data.MoeSqlDatabaseProvider;
import org.welvavio.data.SqlDatabase;

public class SqliteMaxZoomTreeProviderTest {
	private static final String ALIAS = "mapnik";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SqliteMaxZoomTreeProvider provider;

	/**
	 * Tile 2/1/1 has data to zoom 17, but inside it 3/3/3 only to 12 and 4/4/4 only to 13. No row
	 * covers the rest of the world.
	 */
	@Before
	public void writeTree() throws Exception {
		// The file name is the alias plus _zoom_tree.sqlite; the last test adds _broken in between
		// for the second argument broken.
		File tree = new File(folder.getRoot(), ALIAS + "_zoom_tree.sqlite");
		SqlDatabase database = new MoeSqlDatabaseProvider().openOrCreateDatabase(tree.getPath());
		database.execute("CREATE TABLE tiles (zoom_level INTEGER NOT NULL, tile_column INTEGER NOT NULL,"
				+ " tile_row INTEGER NOT NULL, max_zoom INTEGER NOT NULL,"
				+ " PRIMARY KEY (zoom_level, tile_column, tile_row))", null);
		// Each row is zoom, column, row and max_zoom, bound as strings to the four placeholders.
		for (String[] row : new String[][] {{"2", "1", "1", "17"}, {"3", "3", "3", "12"}, {"4", "4", "4", "13"}}) {
			database.execute("INSERT INTO tiles (zoom_level, tile_column, tile_row, max_zoom) VALUES (?, ?, ?, ?)", row);
		}
		database.close();

		LocalFileProvider files = new LocalFileProvider() {
			public boolean hasDownloads() {
				return true;
			}

			public ArrayList<File> getTileStorageFolders() {
				return new ArrayList<>(Arrays.asList(folder.getRoot()));
			}

			public ArrayList<File> getMediaStorageFolders() {
				return new ArrayList<>();
			}

			public File getTileCacheFolder() {
				return folder.getRoot();
			}

			public long getFreeSpace(File f) {
				return f.getFreeSpace();
			}

			public long getTotalSpace(File f) {
				return f.getTotalSpace();
			}
		};
		provider = new SqliteMaxZoomTreeProvider(files, new MoeSqlDatabaseProvider());
	}

	@Test
	public void tilesTakeTheirOwnOrNearestAncestorsRow() throws Exception {
		assertEquals(17, provider.getActualMaxZoom(ALIAS, null, 2, 1, 1));
		assertEquals(13, provider.getActualMaxZoom(ALIAS, null, 4, 4, 4));
		// inherited: 4/5/5 from 2/1/1, 4/6/6 and a zoom 16 tile from 3/3/3
		assertEquals(17, provider.getActualMaxZoom(ALIAS, null, 4, 5, 5));
		assertEquals(12, provider.getActualMaxZoom(ALIAS, null, 4, 6, 6));
		// Zoom 16 is 13 levels below zoom 3, and both coordinates shifted right by 13 give 3 (100
		// and 7 are below 8192), so the tile lies inside 3/3/3 and takes 12.
		assertEquals(12, provider.getActualMaxZoom(ALIAS, null, 16, (3 << 13) + 100, (3 << 13) + 7));
		// 1/0/0 has no row and no ancestor row, so the default comes back.
		assertEquals(SqliteMaxZoomTreeProvider.DEFAULT_MAX_ZOOM, provider.getActualMaxZoom(ALIAS, null, 1, 0, 0));

		// getMaxZoom stops at the zoom asked for
		assertEquals(4, provider.getMaxZoom(ALIAS, null, 4, 5, 5));
		// At zoom 18, shifting 5<<14 right by 14 gives 4/5/5, which inherits 17 from 2/1/1; that
		// is below 18 and comes back unchanged.
		assertEquals(17, provider.getMaxZoom(ALIAS, null, 18, 5 << 14, 5 << 14));
		// Zoom 15 shifted 11 levels up gives 4/4/4 with its own 13, below 15.
		assertEquals(13, provider.getMaxZoom(ALIAS, null, 15, 4 << 11, 4 << 11));
		assertEquals(SqliteMaxZoomTreeProvider.DEFAULT_MAX_ZOOM, provider.getMaxZoom(ALIAS, null, 6, 0, 0));
	}

	@Test
	public void neighborsArePresentOnlyInsideTheCoveredArea() throws Exception {
		// 4/5/5 lies in the zoom 4 block of 2/1/1, columns and rows 4 to 7, and all eight tiles
		// around it fall in that block too.
		assertTrue(provider.allNeighborsPresent(4, 5, 5, false, ALIAS, null));
		// zoom 14, past 3/3/3's max of 12, is looked at from its zoom 12 ancestor
		assertTrue(provider.allNeighborsPresent(14, 7 << 11, 7 << 11, false, ALIAS, null));
		// 4/4/4 borders tiles no row covers
		assertFalse(provider.allNeighborsPresent(4, 4, 4, false, ALIAS, null));
	}

	@Test
	public void unreadableTreesThrow() throws Exception {
		// A layer with no tree file throws, and so does the plain text file written at the broken
		// path.
		assertThrows(MaxZoomTreeParseException.class, () -> provider.getMaxZoom("nosuchlayer", null, 4, 5, 5));
		Files.write(new File(folder.getRoot(), ALIAS + "_broken_zoom_tree.sqlite").toPath(), "not a tree".getBytes());
		assertThrows(MaxZoomTreeParseException.class, () -> provider.getMaxZoom(ALIAS, "broken", 4, 5, 5));
	}
}
