/*
 * Exports recordings made through SQLiteDAO with CSVFileContentProvider and checks the lines it
 * writes: the columns per recording type, time columns built from start time and offset, the
 * separator and decimal mark chosen by the default locale, the charset per locale, and the file
 * name. Each export is written into the cache directory and read back as ISO-8859-1, and after
 * every test the default locale is put back and the DAO closed.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sylavo.lib.protocol.ReadingInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/** CSV export rules: separator, columns per recording type, time columns and file name. */
@RunWith(RobolectricTestRunner.class)
public class CSVFileContentProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SQLiteDAO dao;
    /**
     * Captured when the test instance is built, before any test changes it, so tearDown can
     * restore it and a German or Chinese default does not leak into later tests.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        ProtocolString.setReadingInfo();
        dao = new SQLiteDAO(context);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        dao.close();
    }

    /**
     * Every helper recording holds two readings, 1500 and 1501, so row 1 of an export is the
     * first, row 2 the second, and row 0 the header.
     */
    private long record(String name, int type, int offset) {
        long id = dao.createNewRecord(name, type, offset, "Mon Dec 14 10:00:00 UTC 2026");
        dao.attachRecordReading(id, new ReadingInfo(2, 1500, 1, 3, 0));
        dao.attachRecordReading(id, new ReadingInfo(2, 1501, 1, 3, 0));
        return id;
    }

    private List<String> export(long id) throws Exception {
        CSVFileContentProvider csv = new CSVFileContentProvider(dao, id, context);
        File file = new File(context.getCacheDir(), csv.getFileName());
        // Removes a file left by an earlier export under the same name, so the lines read back
        // come from this export alone.
        file.delete();
        assertTrue(csv.CreateFile(file));
        return Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void columnsFollowTheRecordingType() throws Exception {
        // With type 0 and offset 5 the header has six fields, and the second reading is stamped
        // 10:00:05, five seconds after the start.
        List<String> byApp = export(record("A/B:1", 0, 5));
        assertEquals(6, byApp.get(0).split(",").length);
        assertTrue(byApp.get(2).endsWith("\"10:00:05\",\"DC V\",\"1.501\",\"V\""));

        // Type 2 has no time column at all, only index, function, reading and unit.
        List<String> autoSave = export(record("Saved", 2, 0));
        assertEquals("\"Index\",\"Function\",\"Reading\",\"Unit\"", autoSave.get(0));
        assertEquals("\"2\",\"DC V\",\"1.501\",\"V\"", autoSave.get(2));

        // The slash and colon in the name become underscores, and the start time follows as
        // underscore-separated fields.
        CSVFileContentProvider named = new CSVFileContentProvider(dao, record("A/B:1", 1, 1), context);
        assertEquals("A_B_1_2026_12_14_10_00_00.csv", named.getFileName());
    }

    @Test
    public void commaDecimalLocaleSwitchesToSemicolons() throws Exception {
        // In a locale whose decimal mark is a comma, 1.501 is written as 1,501, so fields are
        // separated by semicolons instead; with type 1 and offset 2 the second row's time is 2.
        Locale.setDefault(Locale.GERMANY);
        List<String> log = export(record("Log", 1, 2));
        assertEquals("\"2\";\"2\";\"DC V\";\"1,501\";\"V\"", log.get(2));
    }

    @Test
    public void chineseLocalesPickTheirOwnCharset() {
        CSVFileContentProvider csv = new CSVFileContentProvider(dao, record("Log", 1, 2), context);
        // The charset is decided by the default locale at call time, after the provider has
        // already been built.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("GB2312", csv.getFileCharset());
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        assertEquals("Big5", csv.getFileCharset());
    }

    @Test
    public void ohmUnitsAreSpelledOut() throws Exception {
        long id = dao.createNewRecord("R", 2, 0, "Mon Dec 14 10:00:00 UTC 2026");
        dao.attachRecordReading(id, new ReadingInfo(6, 10050, 12, 2, 0));
        // The single reading is row 1; the stored 10050 comes out as 100.50, with the unit written
        // in letters as kOhm.
        assertTrue(export(id).get(1).endsWith("\"100.50\",\"kOhm\""));
    }

    @Test
    public void unknownRecordingWritesNothing() throws Exception {
        // No recording was created with id 999, so CreateFile returns false.
        CSVFileContentProvider csv = new CSVFileContentProvider(dao, 999, context);
        assertFalse(csv.CreateFile(new File(context.getCacheDir(), "none.csv")));
    }
}
