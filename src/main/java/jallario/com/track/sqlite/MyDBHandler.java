/*
 * Local SQLite store, opened as database "User" at version 1. It holds user profile rows,
 * access/refresh token pairs, car location rows and Firebase tokens. onCreate builds the
 * Firebase_details, Geo_details, Token_details and User_details tables; onUpgrade drops all four
 * and rebuilds them, so an upgrade discards stored rows. Each writer inserts a new row per call,
 * and each reader returns every row flattened into one string with "----" between fields. The
 * token and Firebase tables are emptied by dropping and recreating them, which leaves the other
 * tables untouched.
 */
package jallario.com.track.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHandler extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;


    public static final String DATABASE_NAME = "User";
    public static final String DATABASE_TABLE = "User_details";

    public static final String TOKEN_TABLE = "Token_details";
    public static final String GEO_TABLE = "Geo_details";
    public static final String FIREBASE_TABLE = "Firebase_details";
    public static final String TURN_ON_OFF_TABLE = "turn_on_off_details";

    public static final String KEY_ID = "id";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_USER = "username";
    public static final String KEY_FIRST = "firstname";
    public static final String KEY_LAST = "lastname";

    public static final String KEY_ID_2 = "id";
    public static final String KEY_ACCESS_TOK = "access";
    public static final String KEY_REFRESH_TOK = "refresh";

    public static final String KEY_ID_3 = "id";
    public static final String KEY_CAR_ID = "carid";
    public static final String KEY_LAT = "latitude";
    public static final String KEY_LONG = "longitude";

    public static final String KEY_ID_4 = "id";
    public static final String KEY_TOKEN = "token";



    public MyDBHandler(Context context, String name,
                       SQLiteDatabase.CursorFactory factory, int version) {
        // The file name and version always come from the class constants, so raising
        // DATABASE_VERSION is what makes Android call onUpgrade.
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);

    }


    /**
     * Runs once, when the database file is first created; the tables have no references to each
     * other, so the creation order does not matter.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_FIREBASE_TABLE = "CREATE TABLE " + FIREBASE_TABLE + " ("
                + KEY_ID_4 + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_TOKEN + " TEXT NOT NULL);";

        String CREATE_GEO_TABLE = "CREATE TABLE " + GEO_TABLE + " ("
                + KEY_ID_3 + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_CAR_ID + " TEXT NOT NULL, "
                + KEY_LAT + " TEXT NOT NULL, "
                + KEY_LONG + " TEXT NOT NULL);";

        String CREATE_TOKEN_TABLE = "CREATE TABLE " + TOKEN_TABLE + " ("
                + KEY_ID_2 + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_ACCESS_TOK + " TEXT NOT NULL, "
                + KEY_REFRESH_TOK + " TEXT NOT NULL);";
        String CREATE_USER_TABLE = "CREATE TABLE " + DATABASE_TABLE + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_EMAIL + " TEXT NOT NULL, " + KEY_USER + " TEXT NOT NULL, "
                + KEY_FIRST + " TEXT NOT NULL, "+ KEY_LAST + " TEXT NOT NULL);";



        db.execSQL(CREATE_FIREBASE_TABLE);
        db.execSQL(CREATE_GEO_TABLE);
        db.execSQL(CREATE_TOKEN_TABLE);
        db.execSQL(CREATE_USER_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + GEO_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + FIREBASE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TOKEN_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        onCreate(db);
    }


    /**
     * Each call adds another row rather than replacing one. The columns are NOT NULL, so a null
     * field makes SQLiteDatabase.insert fail, which it reports by returning -1 and logging rather
     * than by throwing.
     */
    public void adduser(usermodel user) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(KEY_EMAIL, user.getmail());
        cv.put(KEY_USER, user.getName());
        cv.put(KEY_FIRST, user.getfname());
        cv.put(KEY_LAST, user.getlname());

        db.insert(DATABASE_TABLE, null, cv);
        db.close();
    }
    /**
     * The fields come out in the order id, username, email, first name, last name. For example,
     * the row (1, "amy", "a@x", "Amy", "Lee") gives "1----amy----a@x----Amy----Lee", and an empty
     * table gives "".
     */
    public String getuser() {

        SQLiteDatabase db = getWritableDatabase();
        String result = "";
        String[] columns = { KEY_ID, KEY_USER, KEY_EMAIL, KEY_FIRST, KEY_LAST };
        Cursor c = db.query(DATABASE_TABLE, columns, null, null, null, null,null);
        int iRow = c.getColumnIndex(KEY_ID);
        int isuser = c.getColumnIndex(KEY_USER);
        int ismail = c.getColumnIndex(KEY_EMAIL);
        int isfirst = c.getColumnIndex(KEY_FIRST);
        int islast = c.getColumnIndex(KEY_LAST);

        // Rows are appended with no separator, so two rows run together in a single string.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            result+=c.getString(iRow)+"----"+c.getString(isuser)+"----"+c.getString(ismail)+"----"+c.getString(isfirst)+"----"+c.getString(islast);
        }
        c.close();
        return result;
    }

    /**
     * Inserts a new access/refresh pair on every call; older pairs stay until dropTable clears
     * them.
     */
    public void add_token(usertoken user) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(KEY_ACCESS_TOK, user.getaccess());
        cv.put(KEY_REFRESH_TOK, user.getref());
        db.insert(TOKEN_TABLE, null, cv);
        db.close();
    }
    /**
     * Returns id, access and refresh joined by "----", e.g. "1----abc----def"; an empty table
     * gives "".
     */
    public String get_token() {

        SQLiteDatabase db = getWritableDatabase();
        String result = "";
        String[] columns = { KEY_ID_2, KEY_ACCESS_TOK, KEY_REFRESH_TOK };
        Cursor c = db.query(TOKEN_TABLE, columns, null, null, null, null,null);
        int iRow = c.getColumnIndex(KEY_ID_2);
        int is_access_tok = c.getColumnIndex(KEY_ACCESS_TOK);
        int is_refresh_tok = c.getColumnIndex(KEY_REFRESH_TOK);


        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            result+=c.getString(iRow)+"----"+c.getString(is_access_tok)+"----"+c.getString(is_refresh_tok);
        }
        c.close();
        return result;
    }
    /**
     * Only the row whose id is 1 changes; if there is no such row, nothing is updated.
     */
    public void update_by_ID( String access, String refresh) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ACCESS_TOK, access);
        values.put(KEY_REFRESH_TOK, refresh);



        db.update(TOKEN_TABLE, values, KEY_ID_2 + "=" + 1, null);

    }

    /**
     * Empties Token_details by dropping it and creating it again, with the same schema onCreate
     * uses. An SQLException is printed and swallowed, so a failure after the drop leaves the table
     * missing.
     */
    public void dropTable() {
        SQLiteDatabase db = this.getWritableDatabase();

// Drop older table if existed
        String DROP_TABLE = "DROP TABLE IF EXISTS " + TOKEN_TABLE;
        try {
            db.execSQL(DROP_TABLE);
            String CREATE_TOKEN_TABLE = "CREATE TABLE " + TOKEN_TABLE + " ("
                    + KEY_ID_2 + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_ACCESS_TOK + " TEXT NOT NULL, "
                    + KEY_REFRESH_TOK + " TEXT NOT NULL);";
            db.execSQL(CREATE_TOKEN_TABLE);

        }
        catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Each call stores another token row; dropTable_fire is the only way shown here to clear
     * earlier ones.
     */
    public void addfirebasetoken(String token) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(KEY_TOKEN, token);

        db.insert(FIREBASE_TABLE, null, cv);
        db.close();
    }


    /**
     * Drop and recreate Firebase_details with its onCreate schema; an SQLException is printed and
     * not rethrown.
     */
    public void dropTable_fire() {
        SQLiteDatabase db = this.getWritableDatabase();

// Drop older table if existed
        String DROP_TABLE = "DROP TABLE IF EXISTS " + FIREBASE_TABLE;
        try {
            db.execSQL(DROP_TABLE);
            String CREATE_FIREBASE_TABLE = "CREATE TABLE " + FIREBASE_TABLE + " ("
                    + KEY_ID_4 + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_TOKEN + " TEXT NOT NULL);";
            db.execSQL(CREATE_FIREBASE_TABLE);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }




    /**
     * Gives id and token joined by "----", e.g. "3----tok", with rows run together, or "" when the
     * table is empty.
     */
    public String get_fire_token() {

        SQLiteDatabase db = getWritableDatabase();
        String result = "";
        String[] columns = { KEY_ID_4, KEY_TOKEN };
        Cursor c = db.query(FIREBASE_TABLE, columns, null, null, null, null,null);
        int iRow = c.getColumnIndex(KEY_ID_4);
        int is_token = c.getColumnIndex(KEY_TOKEN);


        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            result+=c.getString(iRow)+"----"+c.getString(is_token);
        }
        c.close();
        return result;
    }



}
