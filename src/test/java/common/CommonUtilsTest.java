/*
 * Unit tests of the common helpers: the fixed-size circular buffer, the keyed checksum codec,
 * timestamp arithmetic, text file read and write, key=value text editing, and markup and number
 * parsing.
 */
package common;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommonUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void circularBufferKeepsTheNewestInOrder() {
        CircularBuffer b = new CircularBuffer(3);
        // An empty buffer returns null.
        assertNull(b.getLast());
        for (int i = 1; i <= 5; i++) b.add(i);
        assertEquals(3, b.size());
        // With capacity 3, adding 1 to 5 keeps 3, 4 and 5, oldest at index 0.
        assertEquals(3, b.get(0));
        assertEquals(5, b.get(2));
        assertEquals(5, b.getLast());
        b.clear();
        assertEquals(0, b.size());
    }

    @Test
    public void checksumCodecRoundTripsOnlyWithItsKey() {
        String enc = ChecksumCodec.encode("pilot@example.org", 4711);
        assertEquals("pilot@example.org", ChecksumCodec.decode(enc, 4711));
        // Decoding with any other key yields null, not wrong text.
        assertNull(ChecksumCodec.decode(enc, 4712));
    }

    @Test
    public void dateUtilReadsAndShiftsTimestamps() {
        // Two seconds past 23:59:59 rolls over into the next day.
        assertEquals("20240102000001", DateUtil.addSeconds("20240101235959", 2));
        // A date with no time part is read as midnight.
        assertEquals("20240101000100", DateUtil.addSeconds("20240101", 60));
        assertEquals(2024, DateUtil.getYear("20240315"));
        assertEquals(3, DateUtil.getMonth("20240315"));
        assertEquals(15, DateUtil.getDay("20240315"));
        assertEquals(14, DateUtil.now().length());
    }

    @Test
    public void fileUtilWritesAppendsAndReads() throws Exception {
        String f = new File(tmp.getRoot(), "a.txt").getPath();
        // basePath is static, so it is reset before the absolute temporary path is used.
        FileUtil.basePath = null;
        assertTrue(FileUtil.writeText(f, "one\n"));
        FileUtil.appendLine(f, "two");
        // readLines joins the lines with the platform separator and no trailing one.
        assertEquals("one" + System.lineSeparator() + "two", FileUtil.readLines(f));
        assertArrayEquals(FileUtil.readText(f).getBytes(), FileUtil.readBytes(f));
        // A file that does not exist reads as the empty string.
        assertEquals("", FileUtil.readText(new File(tmp.getRoot(), "none").getPath()));
    }

    @Test
    public void keyValueTextGetsSetsAndRemoves() {
        KeyValueText kv = new KeyValueText();
        kv.setInt("n", 5);
        assertEquals(5, kv.getInt("n"));
        // setText replaces the whole content; the key "xb" must not be taken for "b".
        kv.setText("xb=5\nb=two\nn=7\n");
        assertEquals("two", kv.getValue("b"));
        assertEquals(7, kv.getInt("n"));
        assertEquals(0, kv.getInt("missing"));
        kv.setValue("b", "three");
        kv.setValue("c", "new");
        // Setting a null value removes the key and leaves the other entries as they were.
        kv.setValue("xb", null);
        assertEquals("three", kv.getValue("b"));
        assertEquals("new", kv.getValue("c"));
        assertNull(kv.getValue("xb"));
        assertEquals(7, kv.getInt("n"));
    }

    @Test
    public void markupParserFindsElementsAttributesAndNumbers() {
        MarkupParser p = new MarkupParser("<wpt lat=\"46.5\" lon='14.25'><name>Start</name><ele>300</ele></wpt>");
        assertEquals("Start", p.findElementText("name"));
        assertEquals("300", p.findElementText("ele"));
        assertNull(p.findElementText("time"));
        // Single-quoted values are read as well as double-quoted ones.
        assertEquals("14.25", MarkupParser.findAttributeValue(p.text, 0, "lon", ">"));
        // "at" must not match the tail of "lat".
        assertNull(MarkupParser.findAttributeValue(p.text, 0, "at", ">"));
        // Unquoted values end at the space, and the search stops at the first ">".
        assertEquals("7", MarkupParser.findAttributeValue("<a n=7><b c=1/></a>", 0, "n", ">"));
        // The true flag makes element names match regardless of case.
        assertEquals("Start", new MarkupParser("<NAME>Start</NAME>", true).findElementText("name"));

        p.setInput("lat 46.25, lon -14.5");
        // nextNumber keeps the sign and the decimal part and skips the text between numbers.
        assertEquals("46.25", p.nextNumber());
        assertEquals("-14.5", p.nextNumber());

        assertEquals(1500, MarkupParser.parseLeadingInt("  1500 ft"));
        // Reading characters 0 to 5 stops at the comma, giving -12.
        assertEquals(-12, MarkupParser.parseIntAt("-12,5", 0, 5));
        // Text with no leading digits parses as 0.
        assertEquals(0, MarkupParser.parseLeadingInt("GND"));
    }
}
