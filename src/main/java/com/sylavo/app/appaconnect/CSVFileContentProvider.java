/*
 * Builds the text of a CSV export for one stored recording: a file name from the record's name and
 * date, a localized header row, and one quoted row per reading. The constructor picks the column
 * separator from the default locale's decimal separator. It also picks a Context whose strings
 * supply the header and the reading text. getTitle turns the template for the record's type into
 * the header and into mCSVRowFormat, which FormatContent then fills, so getTitle must run before
 * any row is formatted. getFileName also stores the parsed record date in recordCalendar, which
 * app-recorded rows use as their start time.
 */
package com.sylavo.app.appaconnect;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.sylavo.lib.protocol.ReadingInfo;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CSVFileContentProvider extends FileContentProvider{
    private static final String CSV_FILE_NAME_FORMAT = "%s_%s.csv";
    /**
     * Templates are formatted twice: the first String.format puts the separator into each plain %s
     * and turns each %%s or %%d into %s or %d, giving a row template. With separator ";",
     * CSV_AUTO_SAVE_ROW_FORMAT becomes "%d";"%s";"%s";"%s" with every field quoted.
     */
    private static final String CSV_RECORD_BY_APP_COLUMN_TITLE = "\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    private static final String CSV_RECORD_BY_APP_ROW_FORMAT = "\"%%d\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    private static final String CSV_DATA_LOG_COLUMN_TITLE = "\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    private static final String CSV_DATA_LOG_ROW_FORMAT = "\"%%d\"%s\"%%d\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    private static final String CSV_AUTO_SAVE_COLUMN_TITLE = "\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    private static final String CSV_AUTO_SAVE_ROW_FORMAT = "\"%%d\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";

    private Context mContext;

    /**
     * These defaults hold only until the constructor and getTitle overwrite them; the four-column
     * comma forms are used only if a row is formatted before getTitle.
     */
    private String mCSVSeparator = ",";
    private String mCSVColumnTitleFormat = "\"%s\",\"%s\",\"%s\",\"%s\"";
    private String mCSVRowFormat = "\"%d\",\"%s\",\"%s\",\"%s\"";

    /**
     * Supplies header names and function, reading and unit text; it is either mContext itself or
     * an English-configured copy of it.
     */
    private Context mDesiredLocaleContext;

    /**
     * Row dates use the device's short date style, while times use a fixed 24-hour HH:mm:ss
     * pattern whatever the locale.
     */
    private DateFormat localeDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    private DateFormat localeTimeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Start time of the recording, set by getFileName; until then it holds the time this object
     * was created.
     */
    private Calendar recordCalendar = Calendar.getInstance();

    public CSVFileContentProvider(SQLiteDAO sqLiteDAO, long recordID, Context context ){
        super(sqLiteDAO, recordID);

        mContext = context;
        mDesiredLocaleContext = null;

        String decimalSeparator;
        // Decimal separator of the default locale; a NumberFormat that is not a DecimalFormat
        // falls back to ".".
        NumberFormat nf = NumberFormat.getInstance();
        if (nf instanceof DecimalFormat) {
            decimalSeparator = Character.toString(
                    ((DecimalFormat)nf).getDecimalFormatSymbols().getDecimalSeparator());
        }
        else{
            decimalSeparator = ".";
        }

        // a comma decimal separator would clash with a comma column separator
        if(decimalSeparator.equals(",")){
            mCSVSeparator = ";";
        }
        else{
            mCSVSeparator = ",";

        }

        // if default locale contain in the Resources Localization, make it default
        String defaultLocaleLanguage = Locale.getDefault().getLanguage();
        // Stays false below API 24, where only the fixed language list below decides.
        boolean containCurrentLanguage = false;
        if (Build.VERSION.SDK_INT >= 24) {

            LocaleList locals = context.getResources().getConfiguration().getLocales();
            for (int i = 0; i < locals.size(); i++) {
                if(defaultLocaleLanguage.equals(locals.get(i).getLanguage())){
                    // A match on the "ro" language code does not count, so it falls through to the
                    // list below, where it is absent, and ends up with English text.
                    if(!defaultLocaleLanguage.equals(new Locale("ro").getLanguage())) {
                        containCurrentLanguage = true;
                        break;
                    }
                }
            }
        }

        // Example: default language "de" keeps mContext; a language in neither the configured
        // locales nor the list, such as "ja", gets an English-configured context.
        if(containCurrentLanguage){
            mDesiredLocaleContext = mContext;
        }else if(defaultLocaleLanguage.equals(Locale.ENGLISH.getLanguage())
            || defaultLocaleLanguage.equals(Locale.GERMAN.getLanguage())
            || defaultLocaleLanguage.equals(Locale.FRENCH.getLanguage())
            || defaultLocaleLanguage.equals(Locale.ITALIAN.getLanguage())
            || defaultLocaleLanguage.equals(new Locale("es").getLanguage())
            || defaultLocaleLanguage.equals(new Locale("pl").getLanguage())
            || defaultLocaleLanguage.equals(new Locale("nn").getLanguage())
            || defaultLocaleLanguage.equals(new Locale("no").getLanguage())
            || defaultLocaleLanguage.equals(new Locale("nb").getLanguage())
            || defaultLocaleLanguage.equals(new Locale("sv").getLanguage())
            || defaultLocaleLanguage.equals(new Locale("ru").getLanguage())
            || defaultLocaleLanguage.equals(new Locale("bg").getLanguage())
            || defaultLocaleLanguage.equals(new Locale("pl").getLanguage())
            || defaultLocaleLanguage.equals(new Locale("hu").getLanguage())
            || defaultLocaleLanguage.equals(new Locale("cs").getLanguage())

        ){
            mDesiredLocaleContext = mContext;
        }else{
            mDesiredLocaleContext = getLocalizedContext(mContext, Locale.ENGLISH);
        }
    }

    /**
     * Sets the locale on a copy of the current configuration, leaving the original context's
     * configuration as it was, and returns a new context whose getString resolves against that
     * locale.
     */
    private Context getLocalizedContext(Context context, Locale desiredLocale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Configuration tempConfiguration = new Configuration(configuration);
        tempConfiguration.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(tempConfiguration);
        return localizedContext;
    }

    @Override
    public String getFileName() {

        // The record date is parsed with the default locale's date-time format; if parsing fails
        // the date part is empty and the name ends in "_.csv".
        DateFormat fmt = DateFormat.getDateTimeInstance();
        String recordInfoDate = "";
        try {
            // Side effect: recordCalendar becomes the recording start that FormatContent uses for
            // app-recorded rows.
            recordCalendar.setTime(fmt.parse(mRecordInfo.mDate));

            SimpleDateFormat ft =
                    new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", SystemReference.SQLITE_DATE_LOCALE);

            recordInfoDate = ft.format(recordCalendar.getTime());

        } catch (ParseException e) {
            recordInfoDate = "";
        }

        // remove illegal characters
        String recordInfoName=  mRecordInfo.mName.replaceAll("[\\\\/:*?\"<>|]", "_");
        // Example: a name "APPA 177/A" with a parsed date gives "APPA
        // 177_A_yyyy_MM_dd_HH_mm_ss.csv" with the date digits filled in.
        return String.format(CSV_FILE_NAME_FORMAT, recordInfoName, recordInfoDate);
    }

    @Override
    public String getTitle() {

        // A data log has 5 columns with elapsed seconds. A recording by app has 6 columns with a
        // date and time per row. Any other type has 4 columns with no time.
        if(mRecordInfo.mType == SQLiteDAO.LIST_TYPE_DMM_DATA_LOG){
            // Header and row templates are built from the same separator, so both have the same
            // column count; the row template is kept for FormatContent.
            mCSVColumnTitleFormat = String.format(Locale.getDefault(),
                    CSV_DATA_LOG_COLUMN_TITLE, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
            mCSVRowFormat = String.format(Locale.getDefault(),
                    CSV_DATA_LOG_ROW_FORMAT, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);

            return String.format(Locale.getDefault(),
                    mCSVColumnTitleFormat,
                    mDesiredLocaleContext.getString(R.string.index),
                    mDesiredLocaleContext.getString(R.string.time_second),
                    mDesiredLocaleContext.getString(R.string.function),
                    mDesiredLocaleContext.getString(R.string.reading),
                    mDesiredLocaleContext.getString(R.string.unit)
            );
        }
        else if(mRecordInfo.mType == SQLiteDAO.LIST_TYPE_APP_RECORDED){

            mCSVColumnTitleFormat = String.format(Locale.getDefault(),
                    CSV_RECORD_BY_APP_COLUMN_TITLE, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator );
            mCSVRowFormat = String.format(Locale.getDefault(),
                    CSV_RECORD_BY_APP_ROW_FORMAT, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);

            return String.format(Locale.getDefault(),
                    mCSVColumnTitleFormat,
                    mDesiredLocaleContext.getString(R.string.index),
                    mDesiredLocaleContext.getString(R.string.date),
                    mDesiredLocaleContext.getString(R.string.time),
                    mDesiredLocaleContext.getString(R.string.function),
                    mDesiredLocaleContext.getString(R.string.reading),
                    mDesiredLocaleContext.getString(R.string.unit)
            );
        }
        else{
            mCSVColumnTitleFormat = String.format(Locale.getDefault(),
                    CSV_AUTO_SAVE_COLUMN_TITLE, mCSVSeparator, mCSVSeparator, mCSVSeparator );
            mCSVRowFormat = String.format(Locale.getDefault(),
                    CSV_AUTO_SAVE_ROW_FORMAT, mCSVSeparator, mCSVSeparator, mCSVSeparator);

            return String.format(Locale.getDefault(),
                    mCSVColumnTitleFormat,
                    mDesiredLocaleContext.getString(R.string.index),
                    mDesiredLocaleContext.getString(R.string.function),
                    mDesiredLocaleContext.getString(R.string.reading),
                    mDesiredLocaleContext.getString(R.string.unit));
        }
    }

    /**
     * The index is printed 1-based, and mCSVRowFormat must already have been set by getTitle for
     * the same record type.
     */
    @Override
    public String FormatContent(int recordingIndex, ReadingInfo readingInfo) {

        if(mRecordInfo.mType == SQLiteDAO.LIST_TYPE_DMM_DATA_LOG){
            // Elapsed seconds are index times mTimeOffset: with offset 1, the fourth reading
            // (index 3) prints "4" and "3".
            return String.format(Locale.getDefault(), mCSVRowFormat, recordingIndex + 1, recordingIndex*mRecordInfo.mTimeOffset,
                    readingInfo.getFunctionString(mDesiredLocaleContext), readingInfo.getReadingString(mDesiredLocaleContext), readingInfo.getUnitString(mDesiredLocaleContext));
        }
        else if(mRecordInfo.mType == SQLiteDAO.LIST_TYPE_APP_RECORDED){
            // A fresh Calendar leaves recordCalendar unchanged, so every row is offset from the
            // same start; with offset 5, index 2 lands 10 seconds after the start.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(recordCalendar.getTime());
            calendar.add(Calendar.SECOND, recordingIndex*mRecordInfo.mTimeOffset);
            Date date = new Date(calendar.getTimeInMillis());

            return String.format(Locale.getDefault(), mCSVRowFormat, recordingIndex + 1,
                    localeDateFormat.format(date), localeTimeFormat.format(date),
                    readingInfo.getFunctionString(mDesiredLocaleContext), readingInfo.getReadingString(mDesiredLocaleContext), readingInfo.getUnitString(mDesiredLocaleContext));
        }
        else{
            // This row layout has no time column, so mTimeOffset is not used.
            return String.format(Locale.getDefault(), mCSVRowFormat, recordingIndex + 1,
                    readingInfo.getFunctionString(mDesiredLocaleContext), readingInfo.getReadingString(mDesiredLocaleContext), readingInfo.getUnitString(mDesiredLocaleContext));
        }
    }

}
