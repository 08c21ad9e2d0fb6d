/*
 * Exports one stored record's readings as a text file, with subclasses supplying the title, the
 * file name and the text line for each reading. The constructor loads the record and its readings
 * through SQLiteDAO. If either lookup fails, mReadings stays null and CreateFile returns false
 * without writing. CreateFile writes the optional title, then walks the readings with
 * hasNextContent and getNextContent, which share the cursor mIndex, in a charset chosen from the
 * default locale.
 */
package com.sylavo.app.appaconnect;

import com.sylavo.lib.protocol.ReadingInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

public abstract class FileContentProvider {
    protected SQLiteDAO mSQLiteDAO;
    protected long mRecordID;
    protected SQLiteDAO.RecordInfo mRecordInfo = null;
    protected ArrayList<ReadingInfo> mReadings = null;
    protected int mIndex;

    public FileContentProvider(SQLiteDAO sqLiteDAO, long recordID) {
        mSQLiteDAO = sqLiteDAO;
        mRecordID = recordID;

        ArrayList<SQLiteDAO.RecordInfo> records = sqLiteDAO.getRecordLists(recordID);
        // Exactly one record must match the ID; none or several leave both mRecordInfo and
        // mReadings null.
        if (records == null || records.size() != 1) {
            return;
        }

        mRecordInfo = records.get(0);
        mReadings = mSQLiteDAO.getListReading(mRecordID);
        // An empty list is turned into null, so later checks only have to test for null.
        if (mReadings == null || mReadings.size() < 1) {
            mReadings = null;
            return;
        }

        // The cursor is never reset, so a second CreateFile call on a new file writes only the
        // title.
        mIndex = 0;
    }

    public boolean CreateFile(File file) throws IOException {
        // createNewFile returns false when the file already exists, so an existing file is never
        // overwritten and false is returned.
        if (mReadings == null || !file.createNewFile()) {
            return false;
        }

        FileOutputStream outputStream = new FileOutputStream(file);
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, getFileCharset());
        PrintWriter printWriter = new PrintWriter(outputStreamWriter);

        if (getTitle() != null) {
            printWriter.println(getTitle());
        }

        while (hasNextContent()) {
            // The ohm sign is not available in the single-byte charsets
            printWriter.println(getNextContent().replace("\u2126", "Ohm"));
        }

        printWriter.flush();
        printWriter.close();
        // PrintWriter keeps write errors to itself; they show only here.
        return !printWriter.checkError();
    }

    protected String getNextContent() {
        if (mReadings == null) {
            return null;
        }

        if (mIndex == mReadings.size()) {
            return null;
        }

        // The index is taken before the increment so FormatContent gets the reading's zero-based
        // position: the first call passes 0 and leaves mIndex at 1.
        int index = mIndex;
        mIndex++;

        return FormatContent(index, mReadings.get(index));
    }

    protected boolean hasNextContent() {
        return mReadings != null && mIndex < mReadings.size();
    }
    public abstract String getTitle();
    public abstract String getFileName();
    public abstract String FormatContent(int index, ReadingInfo readingInfo);

    /**
     * Picked from the language code; the country only separates simplified Chinese (China) from
     * traditional. Languages not listed fall back to ISO-8859-1.
     */
    protected String getFileCharset() {
        // The default locale at call time decides, so a file written after a language change uses
        // the new charset.
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();

        // Both Chinese locales share the language code, so China's country code picks GB2312 below.
        if (lang.equals(Locale.TRADITIONAL_CHINESE.getLanguage())
                && !locale.getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
            return "Big5";
        }

        // These Western European languages get ISO-8859-15.
        if (lang.equals(Locale.GERMAN.getLanguage())
                || lang.equals(Locale.FRENCH.getLanguage())
                || lang.equals(Locale.ITALIAN.getLanguage())
                || lang.equals((new Locale("es").getLanguage()))
                || lang.equals((new Locale("pt").getLanguage()))
                || lang.equals((new Locale("nn").getLanguage()))
                || lang.equals((new Locale("no").getLanguage()))
                || lang.equals((new Locale("nb").getLanguage()))
                || lang.equals((new Locale("sv").getLanguage()))) {
            return "ISO-8859-15";
        }

        if (lang.equals((new Locale("ru").getLanguage()))
                || lang.equals((new Locale("bg").getLanguage()))) {
            return "windows-1251";
        }

        // Only Chinese with China's country code gets here, since other Chinese locales returned
        // Big5 above.
        if (lang.equals(Locale.SIMPLIFIED_CHINESE.getLanguage())) {
            return "GB2312";
        }

        if (lang.equals((new Locale("pl").getLanguage()))
                || lang.equals((new Locale("hu").getLanguage()))
                || lang.equals((new Locale("cs").getLanguage()))) {
            return "ISO-8859-2";
        }

        return "ISO-8859-1";
    }

}
