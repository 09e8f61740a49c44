/*
 * Reads the game's data files through the DataLoader singleton, opening a name and format and then
 * reading it as a table of cells, as 2D shorts or as 3D shorts. open answers whether the file was
 * found.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataLoaderTest {
    private final DataLoader loader = DataLoader.getInstance();

    @Test
    public void readsCwaCellsAsIntegersAndStrings() {
        assertTrue(loader.open("/data/c", "cwa"));
        // Cells come back as Integer or String objects, and an empty text cell comes back as "",
        // not null.
        Object[][] config = loader.readTable();
        assertEquals("javax.microedition.m3g.Graphics3D", config[2][0]);
        assertTrue(loader.open("/data/st", "cwa"));
        Object[][] texts = loader.readTable();
        assertEquals(new Integer(1), texts[1][0]);
        assertEquals("Пауза", texts[1][1]);
        assertEquals("", texts[2][1]);
    }

    @Test
    public void reads2dRows() {
        assertTrue(loader.open("/data/st", "2d"));
        // Row 1 of the 2D file is compared whole, so its width of 7 values is checked as well.
        assertArrayEquals(new short[] {1, 0, 0, 0, 1, 69, 70}, loader.readShorts2D()[1]);
    }

    @Test
    public void reads3dTablesIncludingEmptyOnes() {
        assertTrue(loader.open("/data/an", "3d"));
        // A table with no rows is read as a zero-length array, which keeps the tables after it at
        // their indexes.
        short[][][] ranges = loader.readShorts3D();
        assertEquals(3, ranges.length);
        assertEquals(0, ranges[0].length);
        assertArrayEquals(new short[] {94, 110}, ranges[1][9]);
    }

    @Test
    public void missingFileAnswersFalse() {
        assertFalse(loader.open("/data/none", "3d"));
    }
}
