package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a data file, the resource path + "." + tag, as UTF-8 text:
 * blank lines and lines starting with '#' are skipped;
 * "2d" gives short[][]: one row per line, integers separated by ',', a lone '.' is an empty row;
 * "3d" gives short[][][]: a lone '=' starts the next table, whose rows follow as in "2d";
 * "cwa" gives Object[][]: one row per line, cells separated by '|' and trimmed, a cell that is a
 * decimal int becomes an Integer and any other cell a String.
 */
public final class DataLoader {
    private static DataLoader instance;
    private Object data;

    /**
     * There is one shared loader, and open replaces its data. Read each file before opening the
     * next.
     */
    public static DataLoader getInstance() {
        if (instance == null) {
            instance = new DataLoader();
        }
        return instance;
    }

    /** Reads the whole file; false when it is missing or does not parse. */
    public boolean open(String path, String tag) {
        // data is cleared first, so a failed open never hands out the previous file.
        data = null;
        try {
            InputStream in = DataLoader.class.getResourceAsStream(path + "." + tag);
            if (in == null) {
                return false;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            Vector rows = new Vector();
            Vector tables = new Vector();
            for (int start = 0, end; start < text.length(); start = end + 1) {
                end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                // trim also drops the '\r' of CRLF line ends.
                String line = text.substring(start, end).trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                if (tag.equals("cwa")) {
                    rows.addElement(cells(line));
                } else if (line.equals("=")) {
                    // Rows before the first '=' went into a Vector that tables never holds, so
                    // they are dropped.
                    tables.addElement(rows = new Vector());
                } else {
                    rows.addElement(shorts(line));
                }
            }
            // Any tag other than "cwa" and "2d" is read as "3d".
            if (tag.equals("cwa")) {
                Object[][] table = new Object[rows.size()][];
                rows.copyInto(table);
                data = table;
            } else if (tag.equals("2d")) {
                data = toShorts2D(rows);
            } else {
                short[][][] table = new short[tables.size()][][];
                for (int i = 0; i < table.length; i++) {
                    table[i] = toShorts2D((Vector) tables.elementAt(i));
                }
                data = table;
            }
            return true;
        } catch (Exception e) {
            // A bad number or an unreadable stream ends here, and the whole file is rejected.
            e.printStackTrace();
            return false;
        }
    }

    public short[][] readShorts2D() {
        return (short[][]) data;
    }

    public short[][][] readShorts3D() {
        return (short[][][]) data;
    }

    public Object[][] readTable() {
        return (Object[][]) data;
    }

    public void close() {
        data = null;
    }

    private static short[] shorts(String line) {
        if (line.equals(".")) {
            return new short[0];
        }
        Vector values = split(line, ',');
        short[] row = new short[values.size()];
        for (int i = 0; i < row.length; i++) {
            // A value outside -32768 to 32767, or an empty cell, throws and rejects the file.
            row[i] = Short.parseShort((String) values.elementAt(i));
        }
        return row;
    }

    private static Object[] cells(String line) {
        Vector values = split(line, '|');
        Object[] row = new Object[values.size()];
        for (int i = 0; i < row.length; i++) {
            try {
                row[i] = new Integer(Integer.parseInt((String) values.elementAt(i)));
            } catch (NumberFormatException e) {
                row[i] = values.elementAt(i);
            }
        }
        return row;
    }

    private static Vector split(String line, char separator) {
        Vector values = new Vector();
        // Using <= keeps a last cell after a trailing separator. For example, "1,2," splits into
        // "1", "2" and "".
        for (int start = 0, end; start <= line.length(); start = end + 1) {
            end = line.indexOf(separator, start);
            if (end < 0) {
                end = line.length();
            }
            values.addElement(line.substring(start, end).trim());
        }
        return values;
    }

    private static short[][] toShorts2D(Vector rows) {
        short[][] table = new short[rows.size()][];
        rows.copyInto(table);
        return table;
    }
}
