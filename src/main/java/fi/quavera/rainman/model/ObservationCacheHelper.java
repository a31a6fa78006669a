/*
 * Stores weather-station observations and lightning strikes in a local SQLite database and reads
 * them back as Observation and Lightning lists, filtered by a time window, an optional
 * longitude/latitude box and an optional station set. Callers pass times in milliseconds and the
 * queries divide them by 1000, so stored timestamps are compared as seconds. Writes are upserts
 * keyed on (timestamp, station id) or (timestamp, lightning id), and bulk writes run in one
 * transaction. A third table records which time spans of lightning data have been loaded, and
 * reads of it merge overlapping spans. Every constructed instance first deletes observations and
 * lightnings older than four days and trims the recorded spans to match.
 */
package fi.quavera.rainman.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Sqlite based cache for observations and lightnings.
 */
public class ObservationCacheHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = "ObservationCacheHelper";

    private static final String DATABASE_NAME = "rainman_observations";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, whose steps are keyed to versions
     * 3 and 4, so a new schema step needs both a bump here and a matching branch there.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Column names shared by the CREATE statements, the insert ContentValues and the query
     * projections; renaming one changes the SQL schema too.
     */
    private static final String KEY_ACCURACY = "accuracy";
    private static final String KEY_ID = "id";
    private static final String KEY_LATITUDE = "lat";
    private static final String KEY_LONGITUDE = "lon";
    private static final String KEY_MULTIPLICITY = "multiplicity";
    private static final String KEY_POWER = "power";
    private static final String KEY_PRESSURE = "pressure";
    private static final String KEY_RELATIVE_HUMIDITY = "rh";
    private static final String KEY_SNOW_DEPTH = "snowdepth";
    private static final String KEY_SPAN_END = "end";
    private static final String KEY_SPAN_START = "begin";
    private static final String KEY_STATION_ID = "fmisid";
    private static final String KEY_TD = "td";
    private static final String KEY_TEMPERATURE = "temperature";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_VISIBILITY = "visibility";
    private static final String KEY_WIND_DIRECTION = "winddirection";
    private static final String KEY_WIND_SPEED_METERS_PER_S = "windspeedms";

    /**
     * The observation table is named "dictionary" in SQL; onCreate declares a local constant with
     * the same value.
     */
    private static final String OBSERVATION_TABLE_NAME = "dictionary";
    private static final String LIGHTNING_TABLE_NAME = "lightnings";
    /**
     * Used only by onUpgrade to add the lightning table to databases older than version 3;
     * onCreate builds an equivalent statement of its own.
     */
    private static final String LIGHTNING_TABLE_CREATE = "CREATE TABLE lightnings (id INTEGER, lat REAL, lon REAL, timestamp INTEGER, power INTEGER, accuracy REAL, multiplicity INTEGER, PRIMARY KEY (timestamp,id)); CREATE INDEX idx_time ON lightnings(timestamp);";
    private static final String LIGHTNING_LOADED_TIMES = "loadedLightningsTimes";
    /**
     * Holds loaded lightning spans; its (begin, end) primary key lets CONFLICT_IGNORE skip an
     * exact duplicate span, while overlapping spans are stored separately and merged on read.
     */
    private static final String LIGHTNING_LOADED_TIMES_CREATE = "CREATE TABLE loadedLightningsTimes (begin INTEGER, end INTEGER,PRIMARY KEY (begin,end));";

    /**
     * The order here fixes the cursor indexes used by every getObservations reader: 0 station id,
     * 1 timestamp, 2 lat, 3 lon, then 4 to 11 for pressure through wind speed, so reordering
     * entries breaks those reads.
     */
    private static final String[] ALL_COLUMNS = {
            KEY_STATION_ID,
            KEY_TIMESTAMP,
            KEY_LATITUDE,
            KEY_LONGITUDE,
            KEY_PRESSURE,
            KEY_RELATIVE_HUMIDITY,
            KEY_SNOW_DEPTH,
            KEY_TD,
            KEY_TEMPERATURE,
            KEY_VISIBILITY,
            KEY_WIND_DIRECTION,
            KEY_WIND_SPEED_METERS_PER_S


    };

    /**
     * Order fixes the lightning cursor indexes: 0 id, 1 timestamp, 2 lat, 3 lon, 4 power, 5
     * accuracy, 6 multiplicity.
     */
    private static final String[] ALL_COLUMNS_LIGHTNING = {
            KEY_ID,
            KEY_TIMESTAMP,
            KEY_LATITUDE,
            KEY_LONGITUDE,
            KEY_POWER,
            KEY_ACCURACY,
            KEY_MULTIPLICITY
    };

    /**
     * Opening the database here, through the remove calls, creates or upgrades it before any other
     * method runs, and the trimming then happens on every construction, not once per process.
     */
    public ObservationCacheHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        File f = context.getDatabasePath(DATABASE_NAME);
        long dbSize = f.length();
        Log.d("ObservationCache", "Observation cache db size: "+ dbSize/1024.0/8.0 +  "kB" );
        Log.d(LOG_TAG, "Trimming observations and lightnings");
        // Four days in milliseconds: 1000 * 60 * 60 * 24 * 4 = 345,600,000; the long literal keeps
        // the product in long arithmetic.
        long fourDays = 1000l*60*60*24*4;
        long now = System.currentTimeMillis();
        // Lightnings are trimmed first because removeLightnings also rewrites the loaded-span
        // table against the same cutoff.
        removeLightnings(now - fourDays);
        removeObservations(now - fourDays);
        dbSize = f.length();
        Log.d("ObservationCache", "Observation cache db size: "+ dbSize/1024.0/8.0 +  "kB" );

    }

    /**
     * Runs only when the database file does not exist yet; it creates the observation table, the
     * lightning table and the loaded-span table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        //region Tables for observations


        final String OBSERVATION_TABLE_NAME = "dictionary";
        // The primary key (timestamp, fmisid) is the uniqueness rule that CONFLICT_REPLACE in
        // addObservation and addObservations relies on: one row per station per second.
        final String OBSERVATION_TABLE_CREATE =
                "CREATE TABLE " + OBSERVATION_TABLE_NAME + " (" +
                        KEY_STATION_ID + " INTEGER, " +             // fmisid

                        KEY_LATITUDE+ " REAL, " +              //lat
                        KEY_LONGITUDE + " REAL, " +            //lon
                        KEY_TIMESTAMP + " INTEGER, " +               // timestamp
                        KEY_TEMPERATURE + " REAL, " +               // temperature
                        KEY_WIND_DIRECTION + " INTEGER, " +       // winddirection
                        KEY_WIND_SPEED_METERS_PER_S + " REAL, " +   // windspeedms
                        KEY_RELATIVE_HUMIDITY + " INTEGER, " +      // rh
                        KEY_TD+ " REAL, " +                   // TD
                        KEY_SNOW_DEPTH + " REAL, " +               // snowdepth
                        KEY_VISIBILITY+ " REAL, " +           // visibility
                        KEY_PRESSURE+ " REAL, " +           // pressure

                        "PRIMARY KEY (" + KEY_TIMESTAMP + "," + KEY_STATION_ID + ")" +
                        "); " +

                        "CREATE INDEX idx_station_time ON " + OBSERVATION_TABLE_NAME + "(" + KEY_TIMESTAMP + ", " + KEY_STATION_ID + ");";

        db.execSQL(OBSERVATION_TABLE_CREATE);
        //endregion

        //region Tables for lightnings
        final String LIGHTNING_TABLE_NAME = "lightnings";
        final String LIGHTNING_TABLE_CREATE =
                "CREATE TABLE " + LIGHTNING_TABLE_NAME + " (" +
                        KEY_ID + " INTEGER, " +             // id

                        KEY_LATITUDE+ " REAL, " +         //lat
                        KEY_LONGITUDE + " REAL, " +            //lon
                        KEY_TIMESTAMP + " INTEGER, " +           // timestamp in seconds
                        KEY_POWER + " INTEGER, " +               // power
                        KEY_ACCURACY + " REAL, " +       // accuracy
                        KEY_MULTIPLICITY + " INTEGER, " +   // multiplicity

                        "PRIMARY KEY (" + KEY_TIMESTAMP + "," + KEY_ID + ")" +
                        "); " +

                        "CREATE INDEX idx_time ON " + LIGHTNING_TABLE_NAME + "(" + KEY_TIMESTAMP + ");";

        db.execSQL(LIGHTNING_TABLE_CREATE);
        // Without this table, addLightnings and getCachedLightningSpans would fail on a fresh
        // database.
        db.execSQL(LIGHTNING_LOADED_TIMES_CREATE);

        //endregion


    }

    /**
     * Existing tables and their rows are kept; each branch only creates a table that the old
     * version lacked, so a jump from version 2 to 4 runs both branches in order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Log the version upgrade.
        Log.d(ObservationCacheHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");

        // Version 3 introduced the lightning table.
        if (oldVersion < 3) {
            db.execSQL(LIGHTNING_TABLE_CREATE);

        }

        // Version 4 introduced the loaded-span table.
        if (oldVersion < 4) {
            db.execSQL(LIGHTNING_LOADED_TIMES_CREATE);

        }

    }

    /**
     * Returns every cached lightning whose timestamp in seconds lies in the inclusive range, in
     * ascending timestamp order; an empty list comes back if nothing matches or the cursor is
     * null.
     */
    public List<Lightning> getLightnings(long startDate, long endDate) {
        List<Lightning> results = new ArrayList<Lightning>();
        SQLiteDatabase db = getWritableDatabase();
        // Both bounds are divided by 1000 with integer division, so for example startDate
        // 1,500,999 ms becomes 1500 s and the BETWEEN test includes both ends.
        Cursor cursor = db.query(LIGHTNING_TABLE_NAME,
                ALL_COLUMNS_LIGHTNING,
                KEY_TIMESTAMP + " BETWEEN " + startDate/1000 + " AND " + endDate/1000,
                null, // selectionArgs,
                null, // groupBy
                null, // having
                KEY_TIMESTAMP // orderBy
        );
        Log.d(LOG_TAG, KEY_TIMESTAMP + " BETWEEN " + startDate/1000 + " AND " + endDate/1000);
        if(cursor != null) {
            while (cursor.moveToNext()) {
                Lightning l = new Lightning();
                l.id = cursor.getInt(0);
                l.date = cursor.getLong(1);
                l.lat = cursor.getFloat(2);
                l.lon = cursor.getFloat(3);
                // Power, accuracy and multiplicity may be NULL in the table; when they are, the
                // Lightning keeps whatever default its constructor gives.
                if(!cursor.isNull(4))
                    l.power = cursor.getInt(4);
                if(!cursor.isNull(5))
                    l.accuracy = cursor.getFloat(5);
                if(!cursor.isNull(6))
                    l.multiplicity = cursor.getInt(6);
                results.add(l);
            }
            cursor.close();
            Log.d(LOG_TAG, "Got " +results.size()+ " lightnings from cache");
        } else {
            Log.e(LOG_TAG, "Get lightnings failed!");
        }
        return results;
    }


    /**
     * Same as the two-argument form, with the rows further limited to the inclusive longitude and
     * latitude box; getLatest is accepted but not read here.
     */
    public List<Lightning> getLightnings(long startDate, long endDate,
                                         float lonMin,
                                         float latMin,
                                         float lonMax,
                                         float latMax,
                                         boolean getLatest
    ) {

        long start = System.currentTimeMillis();

        List<Lightning> results = new ArrayList<Lightning>();
        SQLiteDatabase db = getWritableDatabase();
        // Float bounds are concatenated with Java's float formatting, so the box is written into
        // the SQL text, not passed as selection arguments.
        Cursor cursor = db.query(LIGHTNING_TABLE_NAME,
                ALL_COLUMNS_LIGHTNING,
                KEY_TIMESTAMP + " BETWEEN " + startDate/1000 + " AND " + endDate/1000 +
                        " AND " +
                        KEY_LONGITUDE + " BETWEEN " + lonMin + " AND " + lonMax +
                        " AND " +
                        KEY_LATITUDE+ " BETWEEN " + latMin + " AND " + latMax,
                null, // selectionArgs,
                null, // groupBy
                null, // having
                KEY_TIMESTAMP // orderBy
        );
        Log.d(LOG_TAG, KEY_TIMESTAMP + " BETWEEN " + startDate/1000 + " AND " + endDate/1000 +
                " AND " +
                KEY_LONGITUDE + " BETWEEN " + lonMin + " AND " + lonMax +
                " AND " +
                KEY_LATITUDE+ " BETWEEN " + latMin + " AND " + latMax);
        if(cursor != null) {
            while (cursor.moveToNext()) {
                Lightning l = new Lightning();
                l.id = cursor.getInt(0);
                l.date = cursor.getLong(1);
                l.lat = cursor.getFloat(2);
                l.lon = cursor.getFloat(3);
                if(!cursor.isNull(4))
                    l.power = cursor.getInt(4);
                if(!cursor.isNull(5))
                    l.accuracy = cursor.getFloat(5);
                if(!cursor.isNull(6))
                    l.multiplicity = cursor.getInt(6);
                results.add(l);
            }
            cursor.close();
        } else {
            Log.e(LOG_TAG, "Get lightnings failed!");
        }



        // Elapsed time covers the query and cursor walk, measured from the start of the method.
        Log.d(LOG_TAG, String.format("Database retrieval took %dms", System.currentTimeMillis() -start));

        return results;
    }

    /**
     * Returns all observations in the inclusive time window, one per row, oldest first, without
     * any location or station filter.
     */
    public synchronized List<Observation> getObservations(long startDate, long endDate) {
        List<Observation> results = new ArrayList<Observation>();
        SQLiteDatabase db = getWritableDatabase();
        // Ascending order matters to the HashMap-based readers further down; here it only fixes
        // the list order.
        Cursor cursor = db.query(OBSERVATION_TABLE_NAME,
                ALL_COLUMNS,
                KEY_TIMESTAMP + " BETWEEN " + startDate/1000 + " AND " + endDate/1000, // selection
                null, // selectionArgs,
                null, // groupBy
                null, // having
                KEY_TIMESTAMP+ " ASC"// order by
        );
        Log.d(LOG_TAG,KEY_TIMESTAMP + " BETWEEN " + startDate/1000 + " AND " + endDate/1000);

        if(cursor != null) {
            while (cursor.moveToNext()) {
                Observation o = new Observation();

                o.stationId = cursor.getInt(0);
                o.timestamp = cursor.getLong(1);
                o.lat = cursor.getDouble(2);
                o.lon = cursor.getDouble(3);
                // Optional measurements are copied only when the column is non-NULL, so a missing
                // reading leaves the Observation field at its default.
                if(!cursor.isNull(4))
                    o.airPressure = cursor.getDouble(4);
                if(!cursor.isNull(5))
                    o.relativeHumidity = cursor.getDouble(5);
                if(!cursor.isNull(6))
                    o.snowDepth = cursor.getDouble(6);
                if(!cursor.isNull(7))
                    o.dewPoint = cursor.getDouble(7);
                if(!cursor.isNull(8))
                    o.temperature = cursor.getDouble(8);
                if(!cursor.isNull(9))
                    o.visibility = cursor.getDouble(9);
                if(!cursor.isNull(10))
                    o.windDirection = cursor.getDouble(10);
                if(!cursor.isNull(11))
                    o.windSpeed = cursor.getDouble(11);

                results.add(o);
            }
            cursor.close();
        } else {
            Log.e("Observation sqlite", "Get observations failed!");
        }
        return results;
    }

    /**
     * A null station set falls back to the unfiltered two-argument reader; a non-null empty set
     * also queries without a station filter.
     */
    public synchronized List<Observation> getObservations(long startDate, long endDate, Set<Integer> stations) {
        List<Observation> results = new ArrayList<Observation>();

        SQLiteDatabase db = getWritableDatabase();

        //create comparable set to String
        if(stations != null){
            // Builds the IN list: for {101, 202} the loop gives "(101,202," then the trailing
            // comma is cut and ")" appended, giving "(101,202)".
            String tmpStr = "(";

            for(Integer station: stations)
                tmpStr = tmpStr.concat(station+",");
            tmpStr = tmpStr.substring(0,tmpStr.length() - 1 );
            tmpStr = tmpStr.concat(")");
            Cursor cursor = null;
            // The IN clause is used only when at least one station is given; an empty set takes
            // the else branch, which has no station condition.
            if(stations.size() > 0)
                cursor = db.query(OBSERVATION_TABLE_NAME,
                        ALL_COLUMNS,
                        KEY_TIMESTAMP + " BETWEEN " + startDate/1000 + " AND " + endDate/1000 +" AND "+KEY_STATION_ID +" IN "+tmpStr, // selection
                        null, // selectionArgs,
                        null, // groupBy
                        null, // having
                        KEY_TIMESTAMP+ " ASC"
                );
            else
                cursor = db.query(OBSERVATION_TABLE_NAME,
                        ALL_COLUMNS,
                        KEY_TIMESTAMP + " BETWEEN " + startDate/1000 + " AND " + endDate/1000 , // selection
                        null, // selectionArgs,
                        null, // groupBy
                        null, // having
                        KEY_TIMESTAMP+ " ASC"
                );

            Log.d(LOG_TAG, KEY_TIMESTAMP + " BETWEEN " + startDate/1000 + " AND " + endDate/1000 +" AND "+KEY_STATION_ID +" IN "+tmpStr);

            if(cursor != null) {
                while (cursor.moveToNext()) {
                    Observation o = new Observation();

                    o.stationId = cursor.getInt(0);
                    o.timestamp = cursor.getLong(1);
                    o.lat = cursor.getDouble(2);
                    o.lon = cursor.getDouble(3);
                    if(!cursor.isNull(4))
                        o.airPressure = cursor.getDouble(4);
                    if(!cursor.isNull(5))
                        o.relativeHumidity = cursor.getDouble(5);
                    if(!cursor.isNull(6))
                        o.snowDepth = cursor.getDouble(6);
                    if(!cursor.isNull(7))
                        o.dewPoint = cursor.getDouble(7);
                    if(!cursor.isNull(8))
                        o.temperature = cursor.getDouble(8);
                    if(!cursor.isNull(9))
                        o.visibility = cursor.getDouble(9);
                    if(!cursor.isNull(10))
                        o.windDirection = cursor.getDouble(10);
                    if(!cursor.isNull(11))
                        o.windSpeed = cursor.getDouble(11);

                    results.add(o);
                }
                cursor.close();
            } else {
                Log.e("Observation sqlite", "Get observations failed!");
            }

            return results;
        }
        // Reached only when stations is null.
        return this.getObservations(startDate, endDate);
    }

    /**
     * Returns at most one observation per station: the newest one whose time, longitude and
     * latitude fall inside the inclusive bounds and whose station is in the set, or any station
     * when the set is empty; getLatest is only passed on.
     */
    public synchronized List<Observation> getObservations(long startDate, long endDate,
                                             float lonMin,
                                             float latMin,
                                             float lonMax,
                                             float latMax,
                                             boolean getLatest,
                                             Set<Integer> stations
    ) {
        long start = System.currentTimeMillis();

        //Using HashMap to cache the newest observement of each id
        HashMap<Integer,Observation> results = new HashMap<Integer,Observation>();
        // Results are keyed by station id in a HashMap so later rows overwrite earlier ones for
        // the same station.
        SQLiteDatabase db = getWritableDatabase();

        //create comparable set to String
        if(stations != null){
            String tmpStr = "(";

            for(Integer station: stations)
                tmpStr = tmpStr.concat(station+",");
            tmpStr = tmpStr.substring(0,tmpStr.length() - 1 );
            tmpStr = tmpStr.concat(")");
            Log.d("Observation sqlite ", "set length: "+stations.size() + ", "  +tmpStr);
            Cursor cursor = null;
            // With a non-empty set the station IN list is added to the box and time conditions;
            // otherwise only the box and time conditions apply.
            if(stations.size() > 0){
             cursor = db.query(OBSERVATION_TABLE_NAME,
                    ALL_COLUMNS,
                    KEY_TIMESTAMP + " BETWEEN " + startDate/1000 + " AND " + endDate/1000 +
                            " AND " +
                            "" + KEY_LONGITUDE + " BETWEEN " + lonMin + " AND " + lonMax +
                            " AND " +
                            "" + KEY_LATITUDE+ " BETWEEN " + latMin + " AND " + latMax +
                            " AND " +
                            KEY_STATION_ID +" IN "+tmpStr, // selection
                    null, // selectionArgs,
                    null, // groupBy
                    null, // having
                    KEY_TIMESTAMP+ " ASC"// order by
            );
            }
            else
                cursor = db.query(OBSERVATION_TABLE_NAME,
                        ALL_COLUMNS,
                        KEY_TIMESTAMP + " BETWEEN " + startDate/1000 + " AND " + endDate/1000 +
                                " AND " +
                                "" + KEY_LONGITUDE + " BETWEEN " + lonMin + " AND " + lonMax +
                                " AND " +
                                "" + KEY_LATITUDE+ " BETWEEN " + latMin + " AND " + latMax, // selection
                        null, // selectionArgs,
                        null, // groupBy
                        null, // having
                        KEY_TIMESTAMP+ " ASC"// order by
                );
            Log.d("Observation sqlite: observations",KEY_TIMESTAMP + " BETWEEN " + startDate/1000 + " AND " + endDate/1000 +
                    " AND " +
                    "" + KEY_LONGITUDE + " BETWEEN " + lonMin + " AND " + lonMax +
                    " AND " +
                    "" + KEY_LATITUDE+ " BETWEEN " + latMin + " AND " + latMax);
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    Observation o = new Observation();

                    o.stationId = cursor.getInt(0);
                    o.timestamp = cursor.getLong(1);
                    o.lat = cursor.getDouble(2);
                    o.lon = cursor.getDouble(3);
                    if(!cursor.isNull(4))
                        o.airPressure = cursor.getDouble(4);
                    if(!cursor.isNull(5))
                        o.relativeHumidity = cursor.getDouble(5);
                    if(!cursor.isNull(6))
                        o.snowDepth = cursor.getDouble(6);
                    if(!cursor.isNull(7))
                        o.dewPoint = cursor.getDouble(7);
                    if(!cursor.isNull(8))
                        o.temperature = cursor.getDouble(8);
                    if(!cursor.isNull(9))
                        o.visibility = cursor.getDouble(9);
                    if(!cursor.isNull(10))
                        o.windDirection = cursor.getDouble(10);
                    if(!cursor.isNull(11))
                        o.windSpeed = cursor.getDouble(11);

                    // Because rows arrive in ascending timestamp order, the last put for a station
                    // wins: station 101 with rows at 1000 s and 1600 s ends up holding the 1600 s
                    // row.
                    results.put(o.getStationId(), o);


                }
                cursor.close();
                Log.d("Observation sqlite", "Got " + results.size() + " observations from cache");
            } else {
                Log.e("Observation sqlite", "Get observations failed!");
            }

            Log.d(LOG_TAG, String.format("Database retrieval took %dms", System.currentTimeMillis() -start));

            // The list order follows HashMap iteration, not timestamp or station order.
            return new ArrayList<Observation>(results.values());
        }
        // A null station set delegates to the box-only reader, which uses the same
        // newest-per-station rule.
        return this.getObservations(startDate,endDate,lonMin,latMin,lonMax,latMax,getLatest);
    }

    /**
     * Box-and-time reader without station filtering; it keeps the newest observation per station
     * in the window, as the station-set variant does.
     */
    public synchronized List<Observation> getObservations(long startDate, long endDate,
                                                          float lonMin,
                                                          float latMin,
                                                          float lonMax,
                                                          float latMax,
                                                          boolean getLatest
    ) {
        long start = System.currentTimeMillis();

        //Using HashMap to cache the newest observement of each id
        HashMap<Integer,Observation> results = new HashMap<Integer,Observation>();
        SQLiteDatabase db = getWritableDatabase();
        // Ascending timestamp order is what makes the HashMap keep the newest row per station;
        // changing it to descending would keep the oldest.
        Cursor cursor = db.query(OBSERVATION_TABLE_NAME,
                ALL_COLUMNS,
                KEY_TIMESTAMP + " BETWEEN " + startDate/1000 + " AND " + endDate/1000 +
                                " AND " +
                                "" + KEY_LONGITUDE + " BETWEEN " + lonMin + " AND " + lonMax +
                                " AND " +
                                "" + KEY_LATITUDE+ " BETWEEN " + latMin + " AND " + latMax, // selection
                null, // selectionArgs,
                null, // groupBy
                null, // having
                KEY_TIMESTAMP+ " ASC"// order by
        );
        Log.d("Observation sqlite",KEY_TIMESTAMP + " BETWEEN " + startDate/1000 + " AND " + endDate/1000 +
                " AND " +
                "" + KEY_LONGITUDE + " BETWEEN " + lonMin + " AND " + lonMax +
                " AND " +
                "" + KEY_LATITUDE+ " BETWEEN " + latMin + " AND " + latMax);
        if(cursor != null) {
            while (cursor.moveToNext()) {
                Observation o = new Observation();

                o.stationId = cursor.getInt(0);
                o.timestamp = cursor.getLong(1);
                o.lat = cursor.getDouble(2);
                o.lon = cursor.getDouble(3);
                if(!cursor.isNull(4))
                    o.airPressure = cursor.getDouble(4);
                if(!cursor.isNull(5))
                    o.relativeHumidity = cursor.getDouble(5);
                if(!cursor.isNull(6))
                    o.snowDepth = cursor.getDouble(6);
                if(!cursor.isNull(7))
                    o.dewPoint = cursor.getDouble(7);
                if(!cursor.isNull(8))
                    o.temperature = cursor.getDouble(8);
                if(!cursor.isNull(9))
                    o.visibility = cursor.getDouble(9);
                if(!cursor.isNull(10))
                    o.windDirection = cursor.getDouble(10);
                if(!cursor.isNull(11))
                    o.windSpeed = cursor.getDouble(11);

                // Keys on getStationId(), which is read back from the stationId just set from
                // column 0.
                results.put(o.getStationId(), o);


            }
            cursor.close();
        } else {
            Log.e("Observation sqlite", "Get observations failed!");
        }

        Log.d(LOG_TAG, String.format("Database retrieval took %dms without stations", System.currentTimeMillis() -start));

        // Copies the map values into a new list; an empty window yields an empty list.
        ArrayList<Observation> resultList = new ArrayList<Observation>(results.values());

        return resultList;
    }

    /**
     * Writes one observation outside any explicit transaction; an existing row with the same
     * timestamp and station id is replaced as a whole.
     */
    public void addObservation(Observation o) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_LATITUDE, o.lat);
        values.put(KEY_LONGITUDE, o.lon);
        values.put(KEY_STATION_ID, o.stationId);
        values.put(KEY_PRESSURE, o.airPressure);
        values.put(KEY_RELATIVE_HUMIDITY, o.relativeHumidity);
        values.put(KEY_SNOW_DEPTH, o.snowDepth);
        values.put(KEY_TD, o.dewPoint);
        values.put(KEY_TEMPERATURE, o.temperature);
        // The stored timestamp is compared against millisecond bounds divided by 1000, so callers
        // must supply it in seconds.
        values.put(KEY_TIMESTAMP, o.timestamp);
        values.put(KEY_VISIBILITY, o.visibility);
        values.put(KEY_WIND_DIRECTION, o.windDirection);
        values.put(KEY_WIND_SPEED_METERS_PER_S, o.windSpeed);

        // Inserting Row
        db.insertWithOnConflict(OBSERVATION_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Upserts a batch inside one transaction, so either all rows are committed or, if an insert
     * throws, none are; a duplicate (timestamp, station id) in the batch leaves the last one.
     */
    public synchronized void addObservations(List<Observation> observations) {
        long startTime = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Observation o : observations) {
                ContentValues values = new ContentValues();

                values.put(KEY_LATITUDE, o.lat);
                values.put(KEY_LONGITUDE, o.lon);
                values.put(KEY_STATION_ID, o.stationId);
                values.put(KEY_PRESSURE, o.airPressure);
                values.put(KEY_RELATIVE_HUMIDITY, o.relativeHumidity);
                values.put(KEY_SNOW_DEPTH, o.snowDepth);
                values.put(KEY_TD, o.dewPoint);
                values.put(KEY_TEMPERATURE, o.temperature);
                values.put(KEY_TIMESTAMP, o.timestamp);
                values.put(KEY_VISIBILITY, o.visibility);
                values.put(KEY_WIND_DIRECTION, o.windDirection);
                values.put(KEY_WIND_SPEED_METERS_PER_S, o.windSpeed);

                // Inserting Row
                db.insertWithOnConflict(OBSERVATION_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            }
            // Marking success inside try means an exception skips it and endTime in finally rolls
            // the transaction back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        long timeSpent = System.currentTimeMillis() - startTime;
        // The rate divides by elapsed seconds as a double; with 0 ms elapsed it prints Infinity,
        // or NaN for an empty list.
        Log.d("ObservationCache", "Inserted " + observations.size() + " elements in "+timeSpent+"ms - " + observations.size() /(timeSpent/1000.0) + " insertions / s");
    }

    /**
     * Single-row lightning write; unlike addLightnings it replaces an existing row with the same
     * timestamp and id.
     */
    public void addLightning(Lightning l) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_LATITUDE, l.lat);
        values.put(KEY_LONGITUDE, l.lon);

        values.put(KEY_ID, l.id);
        // Lightning queries compare this column with millisecond bounds divided by 1000, so date
        // is expected in seconds.
        values.put(KEY_TIMESTAMP, l.date);
        values.put(KEY_POWER, l.power);
        values.put(KEY_ACCURACY, l.accuracy);
        values.put(KEY_MULTIPLICITY, l.multiplicity);

        db.insertWithOnConflict(LIGHTNING_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stores a batch of lightnings and records the span they cover in the same transaction, so the
     * span is only marked loaded if all rows commit.
     */
    public synchronized void addLightnings(List<Lightning> lightnings, long spanStart, long spanEnd) {
        long startTime = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Lightning l : lightnings) {
                ContentValues values = new ContentValues();
                values.put(KEY_LATITUDE, l.lat);
                values.put(KEY_LONGITUDE, l.lon);

                values.put(KEY_ID, l.id);
                values.put(KEY_TIMESTAMP, l.date);
                values.put(KEY_POWER, l.power);
                values.put(KEY_ACCURACY, l.accuracy);
                values.put(KEY_MULTIPLICITY, l.multiplicity);

                // CONFLICT_IGNORE keeps the row already stored for a (timestamp, id) pair and
                // drops the new one, the opposite of addLightning.
                db.insertWithOnConflict(LIGHTNING_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // The span is recorded even when the list is empty, marking a loaded period with no
            // strikes.
            addCachedLightningSpan(db, spanStart, spanEnd);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        long timeSpent = System.currentTimeMillis() - startTime;
        Log.d(LOG_TAG, "Inserted " + lightnings.size() + " elements in "+timeSpent+"ms - " + lightnings.size() /(timeSpent/1000.0) + " insertions / s");
    }

    /**
     * Deletes every observation at or before the cutoff, given in milliseconds.
     */
    public void removeObservations(long before) {
        SQLiteDatabase db = getWritableDatabase();
        // The boundary is inclusive: rows whose timestamp equals before are deleted as well. Rows
        // hold seconds, before is in milliseconds.
        int count = db.delete(OBSERVATION_TABLE_NAME, KEY_TIMESTAMP + "<=" + before / 1000, null);
        Log.d("ObservationCache", "Deleted " + count + " observations");
    }

    /**
     * Empties the observation table; the lightning tables are left untouched.
     */
    public void removeAllObservations() {
        SQLiteDatabase db = getWritableDatabase();
        int count = db.delete(OBSERVATION_TABLE_NAME, null, null);
        Log.d("ObservationCache", "Deleted " + count  + " observations");
    }


    /**
     * Deletes lightnings at or before the cutoff (milliseconds, compared as seconds), then
     * rebuilds the loaded-span table from the merged spans so no span claims data that was just
     * removed.
     */
    public void removeLightnings(long before) {
        SQLiteDatabase db = getWritableDatabase();
        int count = db.delete(LIGHTNING_TABLE_NAME, KEY_TIMESTAMP + "<=" + before / 1000, null);
        Log.d(LOG_TAG, "Deleted " + count + " lightnings");

        // The spans read here are already merged, so the rewrite below also collapses overlapping
        // stored spans into one row each.
        ArrayList<TimeResolution> spans = getCachedLightningSpans();
        int originalSpanCount = spans.size();
        // Remove the marks in the table for periods when previously loaded data has been removed
        Iterator<TimeResolution> iter = spans.iterator();
        while(iter.hasNext()) {
            TimeResolution res = iter.next();
            // A span ending before the cutoff is dropped entirely: with before 100, span (50, 90)
            // is removed.
            if(res.endTime < before) {
                iter.remove();
                continue;
            }
            // A span crossing the cutoff is clipped to start there: with before 100, span (80,
            // 150) becomes (100, 150).
            if(res.startTime < before) {
                res.startTime = before;
            }
        }

        // The old rows are cleared before reinserting, so the table ends up holding exactly the
        // adjusted merged spans.
        db.delete("loadedLightningsTimes", null, null);

        Log.d(LOG_TAG, String.format("Merged and removed lightning spans before: %d after %d", originalSpanCount, spans.size()));

        // The reinserts are grouped in one transaction so the rebuilt spans are committed
        // together.
        db.beginTransaction();
        for(TimeResolution res: spans) {
            ContentValues values = new ContentValues();
            values.put(KEY_SPAN_START, res.startTime);
            values.put(KEY_SPAN_END, res.endTime);
            db.insertWithOnConflict(LIGHTNING_LOADED_TIMES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * Empties the lightning table only; recorded loaded spans stay in their table.
     */
    public void removeAllLightnings() {
        SQLiteDatabase db = getWritableDatabase();
        int count = db.delete(LIGHTNING_TABLE_NAME, null, null);
        Log.d(LOG_TAG, "Deleted " + count  + " lightnings");
    }

    /**
     * Expects to run inside the caller's transaction on the same db handle; an exact duplicate
     * (start, end) pair is ignored.
     */
    private void addCachedLightningSpan(SQLiteDatabase db, long start, long end) {
        ContentValues timeSpan = new ContentValues();
        timeSpan.put(KEY_SPAN_START, start);
        timeSpan.put(KEY_SPAN_END, end);
        db.insertWithOnConflict(LIGHTNING_LOADED_TIMES, null, timeSpan, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Reads all recorded spans sorted by start and merges overlapping or touching ones, so (0,
     * 10), (5, 20), (20, 25), (30, 40) come back as (0, 25) and (30, 40).
     */
    public ArrayList<TimeResolution> getCachedLightningSpans() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(LIGHTNING_LOADED_TIMES, new String[]{KEY_SPAN_START, KEY_SPAN_END}, null, null, null, null, KEY_SPAN_START+ " ASC");
        ArrayList<TimeResolution> spans = new ArrayList<TimeResolution>();
        TimeResolution res = null;
        // Merge overlapping spans, which are ordered by their start
        while(cursor.moveToNext()) {
            long start = cursor.getLong(0);
            long end = cursor.getLong(1);
            // A span starting at or before the current end extends it; the max keeps a contained
            // span such as (2, 8) from shrinking (0, 20).
            if(res != null && res.endTime>=start) {
                res.endTime = Math.max(res.endTime, end);
            } else {
                if(res != null) {
                    spans.add(res);
                }
                res = new TimeResolution(start, end, 0);
            }

        }
        cursor.close();
        // Adds the last open span; with an empty table res stays null and an empty list is
        // returned.
        if(res != null) {
            spans.add(res);
        }
        return spans;
    }

}
