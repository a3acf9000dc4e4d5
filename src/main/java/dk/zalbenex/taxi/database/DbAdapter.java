package dk.zalbenex.taxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import dk.pelvovia.common.Companies;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.payment.AccountInfo;
import dk.pelvovia.protocol.OrderReply;
import dk.zalbenex.taxi.status.AddressObject;
import dk.zalbenex.taxi.status.AppRateObject;
import dk.zalbenex.taxi.status.FacebookObject;
import dk.zalbenex.taxi.status.FavoritObject;
import dk.zalbenex.taxi.status.InternetObject;
import dk.zalbenex.taxi.status.LastOrderedObject;
import dk.zalbenex.taxi.status.OrderObject;
import dk.zalbenex.taxi.status.PointOfInterestObject;
import dk.zalbenex.taxi.status.StatusDetailedFragment;
import dk.zalbenex.taxi.status.StatusListObject;
import dk.zalbenex.taxi.status.StatusObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's SQLite database: the settings (one config row), addresses, favourites, recently
 * ordered addresses, orders with their statuses and car properties, the account, car-property
 * and company lists with the companies' files, and single rows for the last location, the
 * internet check, the identity and the app-rating state.
 *
 * open() and close() nest: the connection opens on the first open() and closes when the last
 * close() balances it; a close() with nothing open does nothing. An instance can be opened
 * again after it was closed, and every method is synchronized, so one instance may be shared
 * between threads. A method called while the instance is closed opens the connection for
 * itself; the next close() closes it. All times the adapter keeps itself are in seconds since
 * the epoch; a Location keeps its own time (milliseconds).
 */
public class DbAdapter
{
    private static final String DATABASE_NAME = "taxi.db";
    private static final int DATABASE_VERSION = 1;

    /** Orders, and statuses without an order, older than this are deleted. */
    private static final long ORDER_KEEP_SECONDS = 14L * 24 * 60 * 60;
    /** Addresses nothing refers to are kept this long after their last use. */
    private static final long UNUSED_ADDRESS_KEEP_SECONDS = 14L * 24 * 60 * 60;
    /** At most one order-status request per this many seconds. */
    private static final long STATUS_REQUEST_INTERVAL_SECONDS = 10;
    /** At most one system-info request per this many seconds. */
    private static final long SYSTEM_INFO_REQUEST_INTERVAL_SECONDS = 60L * 60;

    private static final String ADDRESS_PROVIDER = "db";
    private static final String CONFIG_ROW = "_id = 1";

    private final Context mContext;
    private final DatabaseHelper mHelper;
    private SQLiteDatabase mDb;
    private int mOpenCount;

    public DbAdapter(Context context)
    {
        mContext = context;
        Context appContext = context.getApplicationContext();
        mHelper = new DatabaseHelper(appContext != null ? appContext : context);
    }

    /**
     * The context given to the constructor, also while the database is closed.
     */
    public Context getContext()
    {
        return mContext;
    }

    /**
     * Opens the connection on the first call; later calls only count. Throws a RuntimeException
     * (SQLiteException) when the database cannot be opened.
     */
    public synchronized void open()
    {
        if (mDb == null)
            mDb = mHelper.getWritableDatabase();
        mOpenCount++;
    }

    /**
     * Balances one open(); the connection closes when none is left. Extra calls are harmless.
     */
    public synchronized void close()
    {
        if (mOpenCount > 0)
            mOpenCount--;
        if (mOpenCount == 0 && mDb != null)
        {
            mHelper.close();
            mDb = null;
        }
    }

    private SQLiteDatabase db()
    {
        if (mDb == null)
            mDb = mHelper.getWritableDatabase();
        return mDb;
    }

    private static long nowSeconds()
    {
        return System.currentTimeMillis() / 1000L;
    }

    // ------------------------------------------------------------------ schema

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            createTables(db);
        }

        /**
         * Puts back any single row that is missing, so every getter finds its row.
         */
        @Override
        public void onOpen(SQLiteDatabase db)
        {
            super.onOpen(db);
            if (!db.isReadOnly())
                insertDefaultRows(db);
        }

        /**
         * Idempotent, so two helpers that create the database at the same time cannot clash.
         */
        private static void createTables(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS config ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "name TEXT NOT NULL DEFAULT '', "
                    + "phone TEXT NOT NULL DEFAULT '', "
                    + "eurobonus TEXT NOT NULL DEFAULT '', "
                    + "comments TEXT NOT NULL DEFAULT '', "
                    + "reference TEXT NOT NULL DEFAULT '', "
                    + "project TEXT NOT NULL DEFAULT '', "
                    + "username TEXT NOT NULL DEFAULT '', "
                    + "password TEXT NOT NULL DEFAULT '', "
                    + "pushid TEXT NOT NULL DEFAULT '', "
                    + "version INTEGER NOT NULL DEFAULT 0, "
                    + "account_info TEXT NOT NULL DEFAULT '{}', "
                    + "account_name TEXT NOT NULL DEFAULT '', "
                    + "account_max_days INTEGER NOT NULL DEFAULT -1, "
                    + "num_people INTEGER NOT NULL DEFAULT 0, "
                    + "fixed_address_id INTEGER NOT NULL DEFAULT 0, "
                    + "institution TEXT NOT NULL DEFAULT '', "
                    + "name_locked INTEGER NOT NULL DEFAULT 0, "
                    + "phone_hidden INTEGER NOT NULL DEFAULT 0, "
                    + "room_hidden INTEGER NOT NULL DEFAULT 0, "
                    + "to_building_hidden INTEGER NOT NULL DEFAULT 0, "
                    + "number_of_passengers_hidden INTEGER NOT NULL DEFAULT 0, "
                    + "comment_hidden INTEGER NOT NULL DEFAULT 0, "
                    + "tablet_account_name TEXT NOT NULL DEFAULT '', "
                    + "tablet_account_password TEXT NOT NULL DEFAULT '', "
                    + "tablet_account_number TEXT NOT NULL DEFAULT '', "
                    + "payment_subscriptions TEXT NOT NULL DEFAULT '{}', "
                    + "is_logged_in INTEGER NOT NULL DEFAULT 0, "
                    + "last_status_request INTEGER NOT NULL DEFAULT 0, "
                    + "last_system_info_request INTEGER NOT NULL DEFAULT 0, "
                    + "favorite_list_date INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS config_carproperty ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, position INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS address ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, street TEXT, street_number TEXT, street_letter TEXT, zip TEXT, city TEXT, "
                    + "latitude REAL, longitude REAL, comment TEXT, "
                    + "date INTEGER NOT NULL DEFAULT 0, used_counter INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS favorit ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, streetnumber TEXT, comment TEXT, sort_order INTEGER NOT NULL DEFAULT 0, "
                    + "address_id INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS lastordered ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "date INTEGER NOT NULL, count INTEGER NOT NULL DEFAULT 0, address_id INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS orders ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "date INTEGER NOT NULL, confirmed_date INTEGER NOT NULL, name TEXT, "
                    + "address_id INTEGER NOT NULL DEFAULT 0, destination_address_id INTEGER NOT NULL DEFAULT 0, "
                    + "company_id INTEGER NOT NULL DEFAULT 0, phone TEXT, receive_sms INTEGER NOT NULL DEFAULT 0, "
                    + "comments TEXT, bookref TEXT, account_info TEXT, url TEXT, "
                    + "num_people INTEGER NOT NULL DEFAULT 0, fixed_price TEXT, reference TEXT, project TEXT, "
                    + "payment_type INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS order_carproperty ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, order_id INTEGER NOT NULL, code TEXT, "
                    + "position INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS status ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "bookref TEXT, date INTEGER NOT NULL, type TEXT, minutes_left TEXT, "
                    + "data1 TEXT, data2 TEXT, data3 TEXT, order_id INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS account ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "num TEXT, name TEXT, checked INTEGER NOT NULL DEFAULT 0, "
                    + "department_min INTEGER NOT NULL DEFAULT 0, department_max INTEGER NOT NULL DEFAULT 0, "
                    + "position INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS carproperty ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "code TEXT, name TEXT, checked INTEGER NOT NULL DEFAULT 0, position INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS company ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "company_id TEXT, name TEXT, phone_num TEXT, phone_display TEXT, small_image TEXT, "
                    + "layout TEXT, position INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS company_file ("
                    + "url TEXT PRIMARY KEY, data BLOB)");
            db.execSQL("CREATE TABLE IF NOT EXISTS location ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "latitude REAL NOT NULL DEFAULT 0, longitude REAL NOT NULL DEFAULT 0, accuracy REAL, "
                    + "time INTEGER NOT NULL DEFAULT 0, provider TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS poi ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, latitude REAL NOT NULL, longitude REAL NOT NULL, radius REAL NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS internet ("
                    + "_id INTEGER PRIMARY KEY, date INTEGER NOT NULL DEFAULT 0, type TEXT, "
                    + "has INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS facebook ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "uniqe_id TEXT NOT NULL DEFAULT '', fb_id TEXT NOT NULL DEFAULT '', "
                    + "birthday TEXT NOT NULL DEFAULT '', gender TEXT NOT NULL DEFAULT '', "
                    + "name TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE IF NOT EXISTS apprate ("
                    + "_id INTEGER PRIMARY KEY, db_version INTEGER NOT NULL, state INTEGER NOT NULL, "
                    + "date INTEGER NOT NULL DEFAULT 0)");
            insertDefaultRows(db);
            db.execSQL("UPDATE config SET version = ? WHERE " + CONFIG_ROW, new Object[] { DATABASE_VERSION });
        }

        /**
         * The defaults of a new install: an empty profile with no account, no fixed address and
         * nothing hidden or locked; location row 1 at 0, 0 with no time or accuracy; no internet
         * seen yet; an empty identity; and the rating state "ask" for this database version.
         */
        private static void insertDefaultRows(SQLiteDatabase db)
        {
            ContentValues config = new ContentValues();
            config.put("_id", 1);
            config.put("version", DATABASE_VERSION);
            config.put("account_info", AccountInfo.noAccount().toJson());
            db.insertWithOnConflict("config", null, config, SQLiteDatabase.CONFLICT_IGNORE);

            ContentValues location = new ContentValues();
            location.put("_id", 1);
            location.put("provider", "");
            db.insertWithOnConflict("location", null, location, SQLiteDatabase.CONFLICT_IGNORE);

            ContentValues internet = new ContentValues();
            internet.put("_id", 1);
            internet.put("type", "");
            db.insertWithOnConflict("internet", null, internet, SQLiteDatabase.CONFLICT_IGNORE);

            ContentValues facebook = new ContentValues();
            facebook.put("_id", 1);
            db.insertWithOnConflict("facebook", null, facebook, SQLiteDatabase.CONFLICT_IGNORE);

            ContentValues appRate = new ContentValues();
            appRate.put("_id", 1);
            appRate.put("db_version", DATABASE_VERSION);
            appRate.put("state", -1);
            db.insertWithOnConflict("apprate", null, appRate, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    // ------------------------------------------------------------------ config

    private String getConfigString(String column)
    {
        Cursor c = db().query("config", new String[] { column }, CONFIG_ROW, null, null, null, null);
        try
        {
            if (c.moveToFirst() && !c.isNull(0))
                return c.getString(0);
            return "";
        }
        finally
        {
            c.close();
        }
    }

    private long getConfigLong(String column, long defaultValue)
    {
        Cursor c = db().query("config", new String[] { column }, CONFIG_ROW, null, null, null, null);
        try
        {
            if (c.moveToFirst() && !c.isNull(0))
                return c.getLong(0);
            return defaultValue;
        }
        finally
        {
            c.close();
        }
    }

    private boolean getConfigBoolean(String column)
    {
        return getConfigLong(column, 0) != 0;
    }

    private void setConfig(ContentValues values)
    {
        db().update("config", values, CONFIG_ROW, null);
    }

    /**
     * A null value is stored as "".
     */
    private void setConfigString(String column, String value)
    {
        ContentValues values = new ContentValues();
        values.put(column, value != null ? value : "");
        setConfig(values);
    }

    private void setConfigLong(String column, long value)
    {
        ContentValues values = new ContentValues();
        values.put(column, value);
        setConfig(values);
    }

    private void setConfigBoolean(String column, boolean value)
    {
        setConfigLong(column, value ? 1 : 0);
    }

    public synchronized String getConfigName()
    {
        return getConfigString("name");
    }

    public synchronized void setConfigName(String name)
    {
        setConfigString("name", name);
    }

    public synchronized String getConfigPhone()
    {
        return getConfigString("phone");
    }

    public synchronized void setConfigPhone(String phone)
    {
        setConfigString("phone", phone);
    }

    public synchronized String getConfigEurobonus()
    {
        return getConfigString("eurobonus");
    }

    public synchronized void setConfigEurobonus(String eurobonus)
    {
        setConfigString("eurobonus", eurobonus);
    }

    public synchronized String getConfigComments()
    {
        return getConfigString("comments");
    }

    public synchronized void setConfigComments(String comments)
    {
        setConfigString("comments", comments);
    }

    public synchronized String getConfigReference()
    {
        return getConfigString("reference");
    }

    public synchronized void setConfigReference(String reference)
    {
        setConfigString("reference", reference);
    }

    public synchronized String getConfigProject()
    {
        return getConfigString("project");
    }

    public synchronized void setConfigProject(String project)
    {
        setConfigString("project", project);
    }

    public synchronized String getConfigUsername()
    {
        return getConfigString("username");
    }

    public synchronized void setConfigUsername(String username)
    {
        setConfigString("username", username);
    }

    public synchronized String getConfigPassword()
    {
        return getConfigString("password");
    }

    public synchronized void setConfigPassword(String password)
    {
        setConfigString("password", password);
    }

    public synchronized boolean getConfigIsLoggedIn()
    {
        return getConfigBoolean("is_logged_in");
    }

    public synchronized void setConfigIsLoggedIn(boolean isLoggedIn)
    {
        setConfigBoolean("is_logged_in", isLoggedIn);
    }

    public synchronized String getConfigPushid()
    {
        return getConfigString("pushid");
    }

    /**
     * The database's schema version.
     */
    public synchronized int getConfigVersion()
    {
        return (int) getConfigLong("version", DATABASE_VERSION);
    }

    /**
     * Never null: a new install, or a stored value that cannot be read, gives no account.
     */
    public synchronized AccountInfo getConfigAccountInfo()
    {
        return new AccountInfo(getConfigString("account_info"));
    }

    /**
     * Stored as AccountInfo's JSON; null is stored as no account.
     */
    public synchronized void setConfigAccountInfo(AccountInfo accountInfo)
    {
        setConfigString("account_info", (accountInfo != null ? accountInfo : AccountInfo.noAccount()).toJson());
    }

    public synchronized String getConfigAccountName()
    {
        return getConfigString("account_name");
    }

    public synchronized void setConfigAccountName(String accountName)
    {
        setConfigString("account_name", accountName);
    }

    /**
     * How many days ahead the account may pre-order; -1 (the default) when unknown.
     */
    public synchronized long getConfigAccountMaxDays()
    {
        return getConfigLong("account_max_days", -1);
    }

    public synchronized void setConfigAccountMaxDays(long maxDays)
    {
        setConfigLong("account_max_days", maxDays);
    }

    /**
     * 0 (the default) when no number of people is chosen.
     */
    public synchronized long getConfigNumPeople()
    {
        return getConfigLong("num_people", 0);
    }

    public synchronized void setConfigNumPeople(long numPeople)
    {
        setConfigLong("num_people", numPeople);
    }

    /**
     * The row id of the fixed pickup address; 0 (the default) when there is none.
     */
    public synchronized long getConfigFixedAddressId()
    {
        return getConfigLong("fixed_address_id", 0);
    }

    public synchronized void setConfigFixedAddressId(long addressId)
    {
        setConfigLong("fixed_address_id", addressId);
    }

    public synchronized void setConfigInstitution(String institution)
    {
        setConfigString("institution", institution);
    }

    public synchronized boolean getConfigNameLocked()
    {
        return getConfigBoolean("name_locked");
    }

    public synchronized void setConfigNameLocked(boolean locked)
    {
        setConfigBoolean("name_locked", locked);
    }

    public synchronized boolean getConfigPhoneHidden()
    {
        return getConfigBoolean("phone_hidden");
    }

    public synchronized void setConfigPhoneHidden(boolean hidden)
    {
        setConfigBoolean("phone_hidden", hidden);
    }

    public synchronized boolean getConfigRoomHidden()
    {
        return getConfigBoolean("room_hidden");
    }

    public synchronized void setConfigRoomHidden(boolean hidden)
    {
        setConfigBoolean("room_hidden", hidden);
    }

    public synchronized boolean getConfigToBuildingHidden()
    {
        return getConfigBoolean("to_building_hidden");
    }

    public synchronized void setConfigToBuildingHidden(boolean hidden)
    {
        setConfigBoolean("to_building_hidden", hidden);
    }

    public synchronized boolean getConfigNumberOfPassengersHidden()
    {
        return getConfigBoolean("number_of_passengers_hidden");
    }

    public synchronized void setConfigNumberOfPassengersHidden(boolean hidden)
    {
        setConfigBoolean("number_of_passengers_hidden", hidden);
    }

    public synchronized boolean getConfigCommentHidden()
    {
        return getConfigBoolean("comment_hidden");
    }

    public synchronized void setConfigCommentHidden(boolean hidden)
    {
        setConfigBoolean("comment_hidden", hidden);
    }

    public synchronized String getConfigTabletAccountName()
    {
        return getConfigString("tablet_account_name");
    }

    public synchronized void setConfigTabletAccountName(String accountName)
    {
        setConfigString("tablet_account_name", accountName);
    }

    public synchronized String getConfigTabletAccountPassword()
    {
        return getConfigString("tablet_account_password");
    }

    public synchronized void setConfigTabletAccountPassword(String accountPassword)
    {
        setConfigString("tablet_account_password", accountPassword);
    }

    public synchronized String getConfigTabletAccountNumber()
    {
        return getConfigString("tablet_account_number");
    }

    public synchronized void setConfigTabletAccountNumber(String accountNumber)
    {
        setConfigString("tablet_account_number", accountNumber);
    }

    /**
     * The stored payment cards, keyed by subscription alias. Never null: {} when none are stored.
     */
    public synchronized JSONObject getConfigPaymentSubscriptions()
    {
        try
        {
            return new JSONObject(getConfigString("payment_subscriptions"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public synchronized void setConfigPaymentSubscriptions(JSONObject subscriptions)
    {
        setConfigString("payment_subscriptions", (subscriptions != null ? subscriptions : new JSONObject()).toString());
    }

    /**
     * The default car properties (codes), in the order stored. Never null.
     */
    public synchronized ArrayList<String> fetchConfigCarproperty()
    {
        ArrayList<String> codes = new ArrayList<String>();
        Cursor c = db().query("config_carproperty", new String[] { "code" }, null, null, null, null, "position, _id");
        try
        {
            while (c.moveToNext())
                codes.add(c.getString(0));
        }
        finally
        {
            c.close();
        }
        return codes;
    }

    /**
     * Replaces every row of the table with these, numbering their position in list order.
     */
    private void replaceRows(String table, List<ContentValues> rows)
    {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try
        {
            db.delete(table, null, null);
            int position = 0;
            for (ContentValues values : rows)
            {
                values.put("position", position++);
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Replaces the default car properties.
     */
    public synchronized void createConfigCarproperty(List<String> codes)
    {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        if (codes != null)
        {
            for (String code : codes)
            {
                ContentValues values = new ContentValues();
                values.put("code", code);
                rows.add(values);
            }
        }
        replaceRows("config_carproperty", rows);
    }

    // ------------------------------------------------------------------ throttles

    /**
     * True, and the time is noted, when no status request was allowed in the last
     * STATUS_REQUEST_INTERVAL_SECONDS (or the clock went back).
     */
    public synchronized boolean checkAndUpdateShouldRequestStatus()
    {
        return checkAndUpdateInterval("last_status_request", STATUS_REQUEST_INTERVAL_SECONDS);
    }

    /**
     * True, and the time is noted, when no system-info request was allowed in the last
     * SYSTEM_INFO_REQUEST_INTERVAL_SECONDS (or the clock went back).
     */
    public synchronized boolean checkAndUpdateShouldRequestSystemInfo()
    {
        return checkAndUpdateInterval("last_system_info_request", SYSTEM_INFO_REQUEST_INTERVAL_SECONDS);
    }

    private boolean checkAndUpdateInterval(String column, long intervalSeconds)
    {
        long now = nowSeconds();
        long last = getConfigLong(column, 0);
        if (last != 0 && now >= last && now - last < intervalSeconds)
            return false;
        setConfigLong(column, now);
        return true;
    }

    /**
     * True when date differs from the stored favourite-list date (either may be null). Stores
     * nothing.
     */
    public synchronized boolean checkShouldRequestFavoriteList(Date date)
    {
        Long stored = null;
        Cursor c = db().query("config", new String[] { "favorite_list_date" }, CONFIG_ROW, null, null, null, null);
        try
        {
            if (c.moveToFirst() && !c.isNull(0))
                stored = c.getLong(0);
        }
        finally
        {
            c.close();
        }
        if (date == null)
            return stored != null;
        return stored == null || stored != date.getTime();
    }

    /**
     * The same test as checkShouldRequestFavoriteList; when it is true, date (null clears it)
     * becomes the stored date.
     */
    public synchronized boolean checkAndUpdateShouldRequestFavoriteList(Date date)
    {
        if (!checkShouldRequestFavoriteList(date))
            return false;
        ContentValues values = new ContentValues();
        if (date != null)
            values.put("favorite_list_date", date.getTime());
        else
            values.putNull("favorite_list_date");
        setConfig(values);
        return true;
    }

    // ------------------------------------------------------------------ accounts, car properties, companies

    /**
     * Replaces the stored account list.
     */
    public synchronized void setAccountList(List<OrderReply.Account> accounts)
    {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        if (accounts != null)
        {
            for (OrderReply.Account account : accounts)
            {
                ContentValues values = new ContentValues();
                values.put("num", account.num);
                values.put("name", account.name);
                values.put("checked", account.checked ? 1 : 0);
                values.put("department_min", account.departmentMin);
                values.put("department_max", account.departmentMax);
                rows.add(values);
            }
        }
        replaceRows("account", rows);
    }

    /**
     * The stored accounts in the order stored. Never null.
     */
    public synchronized List<OrderReply.Account> getAccountList()
    {
        return queryAccounts(null, null);
    }

    /**
     * The stored account with this number, or null.
     */
    public synchronized OrderReply.Account getAccount(String accountId)
    {
        if (accountId == null)
            return null;
        List<OrderReply.Account> accounts = queryAccounts("num = ?", new String[] { accountId });
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /**
     * The name of the stored account with this number, or null.
     */
    public synchronized String getAccountName(String accountId)
    {
        OrderReply.Account account = getAccount(accountId);
        return (account != null) ? account.name : null;
    }

    private List<OrderReply.Account> queryAccounts(String selection, String[] selectionArgs)
    {
        List<OrderReply.Account> accounts = new ArrayList<OrderReply.Account>();
        Cursor c = db().query("account", new String[] { "num", "name", "checked", "department_min", "department_max" },
                selection, selectionArgs, null, null, "position, _id");
        try
        {
            while (c.moveToNext())
            {
                OrderReply.Account account = new OrderReply.Account();
                account.num = c.getString(0);
                account.name = c.getString(1);
                account.checked = c.getInt(2) != 0;
                account.departmentMin = c.getLong(3);
                account.departmentMax = c.getLong(4);
                accounts.add(account);
            }
        }
        finally
        {
            c.close();
        }
        return accounts;
    }

    /**
     * Replaces the stored car-property list (code, name and checked of each).
     */
    public synchronized void setCarpropertyList(List<OrderReply.Attribute> attributes)
    {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        if (attributes != null)
        {
            for (OrderReply.Attribute attribute : attributes)
            {
                ContentValues values = new ContentValues();
                values.put("code", attribute.code);
                values.put("name", attribute.name);
                values.put("checked", attribute.checked ? 1 : 0);
                rows.add(values);
            }
        }
        replaceRows("carproperty", rows);
    }

    /**
     * The stored car properties in the order stored. Never null.
     */
    public synchronized ArrayList<OrderReply.Attribute> getCarpropertyList()
    {
        ArrayList<OrderReply.Attribute> attributes = new ArrayList<OrderReply.Attribute>();
        Cursor c = db().query("carproperty", new String[] { "code", "name", "checked" }, null, null, null, null, "position, _id");
        try
        {
            while (c.moveToNext())
            {
                OrderReply.Attribute attribute = new OrderReply.Attribute();
                attribute.code = c.getString(0);
                attribute.name = c.getString(1);
                attribute.checked = c.getInt(2) != 0;
                attributes.add(attribute);
            }
        }
        finally
        {
            c.close();
        }
        return attributes;
    }

    /**
     * Replaces the stored company list.
     */
    public synchronized void setCompanyList(List<OrderReply.Favorite> companies)
    {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        if (companies != null)
        {
            for (OrderReply.Favorite company : companies)
            {
                ContentValues values = new ContentValues();
                values.put("company_id", company.id);
                values.put("name", company.name);
                values.put("phone_num", company.phoneNum);
                values.put("phone_display", company.phoneDisplay);
                values.put("small_image", company.smallImage);
                values.put("layout", company.layout);
                rows.add(values);
            }
        }
        replaceRows("company", rows);
    }

    /**
     * The stored companies in the order stored, as new objects the caller may change; a missing
     * text field reads as "". Never null.
     */
    public synchronized List<OrderReply.Favorite> getCompanyList()
    {
        List<OrderReply.Favorite> companies = new ArrayList<OrderReply.Favorite>();
        Cursor c = db().query("company", new String[] { "company_id", "name", "phone_num", "phone_display", "small_image", "layout" },
                null, null, null, null, "position, _id");
        try
        {
            while (c.moveToNext())
            {
                OrderReply.Favorite company = new OrderReply.Favorite();
                company.id = stringOrEmpty(c, 0);
                company.name = stringOrEmpty(c, 1);
                company.phoneNum = stringOrEmpty(c, 2);
                company.phoneDisplay = stringOrEmpty(c, 3);
                company.smallImage = stringOrEmpty(c, 4);
                company.layout = stringOrEmpty(c, 5);
                companies.add(company);
            }
        }
        finally
        {
            c.close();
        }
        return companies;
    }

    private static String stringOrEmpty(Cursor c, int column)
    {
        return c.isNull(column) ? "" : c.getString(column);
    }

    /**
     * Replaces the list of company files with these urls (empty ones are skipped), all without
     * data, so each is fetched again.
     */
    public synchronized void setCompanyFileList(Collection<String> urls)
    {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try
        {
            db.delete("company_file", null, null);
            if (urls != null)
            {
                for (String url : urls)
                {
                    if (url == null || url.isEmpty())
                        continue;
                    ContentValues values = new ContentValues();
                    values.put("url", url);
                    values.putNull("data");
                    db.insertWithOnConflict("company_file", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * The listed company files; each one's length is its stored byte count, or -1 when it has no
     * data yet. Never null.
     */
    public synchronized List<Companies.File> getCompanyFileList()
    {
        List<Companies.File> files = new ArrayList<Companies.File>();
        Cursor c = db().rawQuery("SELECT url, length(data) FROM company_file ORDER BY url", null);
        try
        {
            while (c.moveToNext())
            {
                Companies.File file = new Companies.File(c.getString(0));
                file.length = c.isNull(1) ? -1 : c.getInt(1);
                files.add(file);
            }
        }
        finally
        {
            c.close();
        }
        return files;
    }

    /**
     * The stored data of the file with this url, or null when there is none.
     */
    public synchronized byte[] getCompanyFile(Companies.File file)
    {
        if (file == null || file.url == null)
            return null;
        Cursor c = db().rawQuery("SELECT data FROM company_file WHERE url = ? AND data IS NOT NULL", new String[] { file.url });
        try
        {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Stores the data of a listed file and sets its length. A url no longer in the list is not
     * stored.
     */
    public synchronized void setCompanyFile(Companies.File file, byte[] data)
    {
        if (file == null || file.url == null)
            return;
        ContentValues values = new ContentValues();
        if (data != null)
            values.put("data", data);
        else
            values.putNull("data");
        if (db().update("company_file", values, "url = ?", new String[] { file.url }) > 0)
            file.length = (data != null) ? data.length : -1;
    }

    // ------------------------------------------------------------------ location

    /**
     * The stored location with this id; never null (an unknown id gives 0, 0 with no time or
     * accuracy).
     */
    public synchronized Location fetchLocationObject(long id)
    {
        Cursor c = db().query("location", new String[] { "latitude", "longitude", "accuracy", "time", "provider" },
                "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
        try
        {
            if (!c.moveToFirst())
                return new Location("");
            Location location = new Location(c.isNull(4) ? "" : c.getString(4));
            location.setLatitude(c.getDouble(0));
            location.setLongitude(c.getDouble(1));
            if (!c.isNull(2))
                location.setAccuracy(c.getFloat(2));
            location.setTime(c.getLong(3));
            return location;
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Stores position, accuracy (if it has one), time and provider.
     */
    public synchronized void updateLocation(long id, Location location)
    {
        if (location == null)
            return;
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        if (location.hasAccuracy())
            values.put("accuracy", location.getAccuracy());
        else
            values.putNull("accuracy");
        values.put("time", location.getTime());
        values.put("provider", location.getProvider());
        db().insertWithOnConflict("location", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ------------------------------------------------------------------ addresses

    private static final String[] ADDRESS_COLUMNS = { "_id", "name", "street", "street_number", "street_letter", "zip", "city",
            "latitude", "longitude", "comment", "date", "used_counter" };

    private static AddressObject addressFromCursor(Cursor c)
    {
        Location location = null;
        if (!c.isNull(7) && !c.isNull(8))
        {
            location = new Location(ADDRESS_PROVIDER);
            location.setLatitude(c.getDouble(7));
            location.setLongitude(c.getDouble(8));
        }
        MyAddress address = new MyAddress(c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), location);
        return new AddressObject(c.getLong(0), c.getString(1), c.getString(9), address, c.getLong(10), c.getLong(11));
    }

    private static void bindStringOrNull(SQLiteStatement statement, int index, String value)
    {
        if (value != null)
            statement.bindString(index, value);
        else
            statement.bindNull(index);
    }

    /**
     * Stores an address and returns its row id. An address already stored with the same name,
     * text and position is reused: its use counter goes up, its date becomes now and its id is
     * returned.
     */
    public synchronized long createAddressObject(String name, MyAddress address)
    {
        SQLiteDatabase db = db();
        long now = nowSeconds();
        Location location = address.location;
        SQLiteStatement find = db.compileStatement("SELECT _id FROM address WHERE name IS ? AND street IS ? AND street_number IS ?"
                + " AND street_letter IS ? AND zip IS ? AND city IS ? AND latitude IS ? AND longitude IS ? ORDER BY _id LIMIT 1");
        try
        {
            bindStringOrNull(find, 1, name);
            bindStringOrNull(find, 2, address.street);
            bindStringOrNull(find, 3, address.streetNumber);
            bindStringOrNull(find, 4, address.streetLetter);
            bindStringOrNull(find, 5, address.zip);
            bindStringOrNull(find, 6, address.city);
            if (location != null)
            {
                find.bindDouble(7, location.getLatitude());
                find.bindDouble(8, location.getLongitude());
            }
            else
            {
                find.bindNull(7);
                find.bindNull(8);
            }
            long id = find.simpleQueryForLong();
            db.execSQL("UPDATE address SET used_counter = used_counter + 1, date = ? WHERE _id = ?", new Object[] { now, id });
            return id;
        }
        catch (SQLiteDoneException notStored)
        {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("street", address.street);
            values.put("street_number", address.streetNumber);
            values.put("street_letter", address.streetLetter);
            values.put("zip", address.zip);
            values.put("city", address.city);
            if (location != null)
            {
                values.put("latitude", location.getLatitude());
                values.put("longitude", location.getLongitude());
            }
            values.put("date", now);
            values.put("used_counter", 1);
            return db.insert("address", null, values);
        }
        finally
        {
            find.close();
        }
    }

    /**
     * The stored address with this id, or null.
     */
    public synchronized AddressObject fetchOrderAddress(long id)
    {
        Cursor c = db().query("address", ADDRESS_COLUMNS, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
        try
        {
            return c.moveToFirst() ? addressFromCursor(c) : null;
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Stores the address's date and use counter under this id; returns the number of rows
     * changed.
     */
    public synchronized long updateAddress(long id, AddressObject address, float distance)
    {
        ContentValues values = new ContentValues();
        values.put("date", address.getDate());
        values.put("used_counter", address.getUsedCounter());
        return db().update("address", values, "_id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * The stored addresses with a position within radius metres of center, nearest first. Never
     * null.
     */
    public synchronized List<AddressObject> fetchAddressObjectList(LatLng center, float radius)
    {
        final List<AddressObject> found = new ArrayList<AddressObject>();
        final List<Float> distances = new ArrayList<Float>();
        Cursor c = db().query("address", ADDRESS_COLUMNS, "latitude IS NOT NULL AND longitude IS NOT NULL", null, null, null, null);
        try
        {
            float[] result = new float[1];
            while (c.moveToNext())
            {
                Location.distanceBetween(center.latitude, center.longitude, c.getDouble(7), c.getDouble(8), result);
                if (result[0] <= radius)
                {
                    found.add(addressFromCursor(c));
                    distances.add(result[0]);
                }
            }
        }
        finally
        {
            c.close();
        }
        return sortedByDistance(found, distances);
    }

    /**
     * The stored points of interest within radius metres of center, nearest first. Never null.
     */
    public synchronized List<PointOfInterestObject> fetchPointOfInterestObjectList(LatLng center, float radius)
    {
        List<PointOfInterestObject> found = new ArrayList<PointOfInterestObject>();
        List<Float> distances = new ArrayList<Float>();
        Cursor c = db().query("poi", new String[] { "_id", "name", "latitude", "longitude", "radius" }, null, null, null, null, null);
        try
        {
            float[] result = new float[1];
            while (c.moveToNext())
            {
                Location.distanceBetween(center.latitude, center.longitude, c.getDouble(2), c.getDouble(3), result);
                if (result[0] <= radius)
                {
                    found.add(new PointOfInterestObject(c.getLong(0), c.getString(1), c.getDouble(2), c.getDouble(3), c.getFloat(4)));
                    distances.add(result[0]);
                }
            }
        }
        finally
        {
            c.close();
        }
        return sortedByDistance(found, distances);
    }

    private static <T> List<T> sortedByDistance(final List<T> items, final List<Float> distances)
    {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.sort(order, new Comparator<Integer>()
        {
            @Override
            public int compare(Integer a, Integer b)
            {
                return Float.compare(distances.get(a), distances.get(b));
            }
        });
        List<T> sorted = new ArrayList<T>(items.size());
        for (int i : order)
            sorted.add(items.get(i));
        return sorted;
    }

    /**
     * Deletes the addresses that no favourite, recent entry, order or the fixed-address setting
     * refers to and that were not used in the last UNUSED_ADDRESS_KEEP_SECONDS.
     */
    public synchronized void cleanUpAddressObjects()
    {
        db().execSQL("DELETE FROM address WHERE date < ?"
                + " AND _id NOT IN (SELECT address_id FROM favorit WHERE address_id IS NOT NULL)"
                + " AND _id NOT IN (SELECT address_id FROM lastordered WHERE address_id IS NOT NULL)"
                + " AND _id NOT IN (SELECT address_id FROM orders WHERE address_id IS NOT NULL)"
                + " AND _id NOT IN (SELECT destination_address_id FROM orders WHERE destination_address_id IS NOT NULL)"
                + " AND _id NOT IN (SELECT fixed_address_id FROM config WHERE fixed_address_id IS NOT NULL)",
                new Object[] { nowSeconds() - UNUSED_ADDRESS_KEEP_SECONDS });
    }

    // ------------------------------------------------------------------ favourites

    private static final String[] FAVORIT_COLUMNS = { "_id", "name", "streetnumber", "comment", "address_id" };

    private static FavoritObject favoritFromCursor(Cursor c)
    {
        return new FavoritObject(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4));
    }

    /**
     * The favourite of the address with this row id (as text), or null.
     */
    public synchronized FavoritObject fetchFavoritObject(String addressId)
    {
        if (addressId == null)
            return null;
        Cursor c = db().query("favorit", FAVORIT_COLUMNS, "address_id = ?", new String[] { addressId }, null, null, "_id DESC", "1");
        try
        {
            return c.moveToFirst() ? favoritFromCursor(c) : null;
        }
        finally
        {
            c.close();
        }
    }

    /**
     * All favourites, by sort order and then in the order they were made. Never null.
     */
    public synchronized List<FavoritObject> fetchFavoritObjectList()
    {
        List<FavoritObject> favorites = new ArrayList<FavoritObject>();
        Cursor c = db().query("favorit", FAVORIT_COLUMNS, null, null, null, null, "sort_order, _id");
        try
        {
            while (c.moveToNext())
                favorites.add(favoritFromCursor(c));
        }
        finally
        {
            c.close();
        }
        return favorites;
    }

    /**
     * Makes the favourite of an address; one it already had is replaced.
     */
    public synchronized void createFavorit(String name, String streetnumber, String comment, long sortOrder, long addressId)
    {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try
        {
            db.delete("favorit", "address_id = ?", new String[] { String.valueOf(addressId) });
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("streetnumber", streetnumber);
            values.put("comment", comment);
            values.put("sort_order", sortOrder);
            values.put("address_id", addressId);
            db.insert("favorit", null, values);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Stores the favourite's name, street number and comment.
     */
    public synchronized void updateFavorit(FavoritObject favorit)
    {
        ContentValues values = new ContentValues();
        values.put("name", favorit.getName());
        values.put("streetnumber", favorit.getStreetnumber());
        values.put("comment", favorit.getComment());
        db().update("favorit", values, "_id = ?", new String[] { String.valueOf(favorit.getId()) });
    }

    /**
     * Deletes the favourite of the address with this row id (as text).
     */
    public synchronized void deleteFavorit(String addressId)
    {
        if (addressId == null)
            return;
        db().delete("favorit", "address_id = ?", new String[] { addressId });
    }

    // ------------------------------------------------------------------ last ordered

    /**
     * Notes that an order was made from this address at date (seconds). An address already in
     * the list gets the new date and its count goes up by count.
     */
    public synchronized void createLastOrdered(long date, long count, long addressId)
    {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            values.put("date", date);
            values.put("address_id", addressId);
            Cursor c = db.query("lastordered", new String[] { "_id", "count" }, "address_id = ?",
                    new String[] { String.valueOf(addressId) }, null, null, "_id", "1");
            long id = -1;
            long oldCount = 0;
            try
            {
                if (c.moveToFirst())
                {
                    id = c.getLong(0);
                    oldCount = c.getLong(1);
                }
            }
            finally
            {
                c.close();
            }
            values.put("count", oldCount + count);
            if (id >= 0)
                db.update("lastordered", values, "_id = ?", new String[] { String.valueOf(id) });
            else
                db.insert("lastordered", null, values);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * The recent entries, newest first. Never null.
     */
    public synchronized List<LastOrderedObject> fetchLastOrderedObjectList()
    {
        List<LastOrderedObject> list = new ArrayList<LastOrderedObject>();
        Cursor c = db().query("lastordered", new String[] { "_id", "date", "address_id" }, null, null, null, null, "date DESC, _id DESC");
        try
        {
            while (c.moveToNext())
                list.add(new LastOrderedObject(c.getLong(0), c.getLong(1), c.getLong(2)));
        }
        finally
        {
            c.close();
        }
        return list;
    }

    /**
     * Deletes the recent entry with this row id (as text).
     */
    public synchronized void deleteLastOrdered(String id)
    {
        if (id == null)
            return;
        db().delete("lastordered", "_id = ?", new String[] { id });
    }

    public synchronized void clearLastOrdered()
    {
        db().delete("lastordered", null, null);
    }

    // ------------------------------------------------------------------ orders

    private static final String[] ORDER_COLUMNS = { "_id", "date", "confirmed_date", "name", "address_id", "destination_address_id",
            "company_id", "phone", "receive_sms", "comments", "bookref", "account_info", "url", "num_people", "fixed_price",
            "payment_type" };

    private static OrderObject orderFromCursor(Cursor c)
    {
        return new OrderObject(c.getLong(0), c.getLong(1), c.getLong(2), c.getString(3), c.getLong(4), c.getLong(5),
                c.getLong(6), c.getString(7), c.getInt(8), c.getString(9), c.getString(10),
                new AccountInfo(c.getString(11)), c.getString(12), c.getLong(13), c.getString(14),
                c.isNull(15) ? null : Integer.valueOf(c.getInt(15)));
    }

    /**
     * Stores a new order and returns its row id. Dates are in seconds; a destination id of 0 means
     * none. The fixed price is kept as the amount shown to the user (null when there is none).
     */
    public synchronized long createOrderObject(long date, long confirmedDate, String name, long addressId, long destinationAddressId,
                                               long companyId, String phone, int receiveSMS, String comments, String bookref,
                                               AccountInfo accountInfo, String url, long numPeople, OrderReply.FixedPrice fixedPrice,
                                               String reference, String project, Integer paymentType)
    {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("confirmed_date", confirmedDate);
        values.put("name", name);
        values.put("address_id", addressId);
        values.put("destination_address_id", destinationAddressId);
        values.put("company_id", companyId);
        values.put("phone", phone);
        values.put("receive_sms", receiveSMS);
        values.put("comments", comments);
        values.put("bookref", bookref);
        values.put("account_info", (accountInfo != null ? accountInfo : AccountInfo.noAccount()).toJson());
        values.put("url", url);
        values.put("num_people", numPeople);
        values.put("fixed_price", (fixedPrice != null) ? fixedPrice.amountLocalised() : null);
        values.put("reference", reference);
        values.put("project", project);
        values.put("payment_type", paymentType);
        return db().insert("orders", null, values);
    }

    /**
     * The order with this booking reference (the newest, should there be two), or null.
     */
    public synchronized OrderObject fetchOrderObject(String bookref)
    {
        if (bookref == null)
            return null;
        Cursor c = db().query("orders", ORDER_COLUMNS, "bookref = ?", new String[] { bookref }, null, null, "_id DESC", "1");
        try
        {
            return c.moveToFirst() ? orderFromCursor(c) : null;
        }
        finally
        {
            c.close();
        }
    }

    /**
     * The row id of the order with this booking reference, or -1.
     */
    public synchronized long fetchOrder_id(String bookref)
    {
        OrderObject order = fetchOrderObject(bookref);
        return (order != null) ? order.getOrderId() : -1;
    }

    /**
     * Stores every field of the order under this row id.
     */
    public synchronized void updateOrder(long orderId, OrderObject order)
    {
        ContentValues values = new ContentValues();
        values.put("date", order.getDate());
        values.put("confirmed_date", order.getConfirmedDate());
        values.put("name", order.getOrderName());
        values.put("address_id", order.getOrderAddress_id());
        values.put("destination_address_id", order.getOrderDestinationAddress_id());
        values.put("company_id", order.getOrderCompany_id());
        values.put("phone", order.getOrderPhone());
        values.put("receive_sms", order.getOrderReceiveSMS());
        values.put("comments", order.getOrderComments());
        values.put("bookref", order.getOrderBookref());
        values.put("account_info", (order.getOrderAccountInfo() != null ? order.getOrderAccountInfo() : AccountInfo.noAccount()).toJson());
        values.put("url", order.getOrderUrl());
        values.put("num_people", order.getOrderNumPeople());
        values.put("fixed_price", order.getOrderFixedPrice());
        values.put("payment_type", order.getPaymentType());
        db().update("orders", values, "_id = ?", new String[] { String.valueOf(orderId) });
    }

    /**
     * All orders, earliest pickup first. Never null.
     */
    public synchronized List<OrderObject> fetchOrdersSortedByDate()
    {
        List<OrderObject> orders = new ArrayList<OrderObject>();
        Cursor c = db().query("orders", ORDER_COLUMNS, null, null, null, null, "date, _id");
        try
        {
            while (c.moveToNext())
                orders.add(orderFromCursor(c));
        }
        finally
        {
            c.close();
        }
        return orders;
    }

    /**
     * Deletes the order with this booking reference, its statuses and its car properties, and
     * returns the status list as it now is (a new list).
     */
    public synchronized List<StatusListObject> deleteOrder(String bookref)
    {
        if (bookref != null)
        {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try
            {
                String[] args = { bookref };
                db.delete("order_carproperty", "order_id IN (SELECT _id FROM orders WHERE bookref = ?)", args);
                db.delete("status", "bookref = ?", args);
                db.delete("orders", "bookref = ?", args);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        return fetchStatusList();
    }

    /**
     * Deletes the orders whose pickup time is more than 14 days ago, with their statuses and car
     * properties, and statuses that old which belong to no order.
     */
    public synchronized void deleteOrderOlderThan14Days()
    {
        SQLiteDatabase db = db();
        String[] args = { String.valueOf(nowSeconds() - ORDER_KEEP_SECONDS) };
        db.beginTransaction();
        try
        {
            db.delete("order_carproperty", "order_id IN (SELECT _id FROM orders WHERE date < ?)", args);
            db.delete("status", "bookref IN (SELECT bookref FROM orders WHERE date < ? AND bookref IS NOT NULL)", args);
            db.delete("orders", "date < ?", args);
            db.delete("status", "date < ? AND (bookref IS NULL OR bookref NOT IN"
                    + " (SELECT bookref FROM orders WHERE bookref IS NOT NULL))", args);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Replaces the car properties (codes) of the order with this row id.
     */
    public synchronized void createOrderCarproperty(long orderId, List<String> codes)
    {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try
        {
            db.delete("order_carproperty", "order_id = ?", new String[] { String.valueOf(orderId) });
            if (codes != null)
            {
                int position = 0;
                for (String code : codes)
                {
                    ContentValues values = new ContentValues();
                    values.put("order_id", orderId);
                    values.put("code", code);
                    values.put("position", position++);
                    db.insert("order_carproperty", null, values);
                }
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * The car properties (codes) of the order with this row id. Never null.
     */
    public synchronized List<String> fetchOrderCarproperty(long orderId)
    {
        List<String> codes = new ArrayList<String>();
        Cursor c = db().query("order_carproperty", new String[] { "code" }, "order_id = ?", new String[] { String.valueOf(orderId) },
                null, null, "position, _id");
        try
        {
            while (c.moveToNext())
                codes.add(c.getString(0));
        }
        finally
        {
            c.close();
        }
        return codes;
    }

    // ------------------------------------------------------------------ statuses

    /**
     * Stores a status of the order with this booking reference. type is the text of a
     * StatusState value; data1 is the taxi number, data2 the amount (or latitude), data3 the
     * longitude.
     */
    public synchronized void createStatusObject(String bookref, long date, String type, String minutesLeft, String data1,
                                                String data2, String data3, long orderId)
    {
        ContentValues values = new ContentValues();
        values.put("bookref", bookref);
        values.put("date", date);
        values.put("type", type);
        values.put("minutes_left", minutesLeft);
        values.put("data1", data1);
        values.put("data2", data2);
        values.put("data3", data3);
        values.put("order_id", orderId);
        db().insert("status", null, values);
    }

    /**
     * The statuses of an order, the latest stored first (its current state), so a list reads
     * from now back to the booking. Never null.
     */
    public synchronized List<StatusObject> fetchStatusObjectList(String bookref)
    {
        List<StatusObject> statuses = new ArrayList<StatusObject>();
        if (bookref == null)
            return statuses;
        Cursor c = db().query("status", new String[] { "date", "type", "data1", "data2", "data3" }, "bookref = ?", new String[] { bookref },
                null, null, "_id DESC");
        try
        {
            while (c.moveToNext())
                statuses.add(new StatusObject(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
        }
        finally
        {
            c.close();
        }
        return statuses;
    }

    /**
     * The latest stored status of an order. Never null: an order with no status gives
     * STATE_UNKNOWN.
     */
    public synchronized StatusObject fetchNewestStatusObject(String bookref)
    {
        List<StatusObject> statuses = fetchStatusObjectList(bookref);
        if (!statuses.isEmpty())
            return statuses.get(0);
        return new StatusObject(0, String.valueOf(StatusDetailedFragment.StatusState.STATE_UNKNOWN.value), "", "", "");
    }

    /**
     * One entry per order, the latest pickup first: the order, its pickup address and its latest
     * status. A new list on every call. Never null.
     */
    public synchronized List<StatusListObject> fetchStatusList()
    {
        List<StatusListObject> list = new ArrayList<StatusListObject>();
        List<OrderObject> orders = new ArrayList<OrderObject>();
        Cursor c = db().query("orders", ORDER_COLUMNS, null, null, null, null, "date DESC, _id DESC");
        try
        {
            while (c.moveToNext())
                orders.add(orderFromCursor(c));
        }
        finally
        {
            c.close();
        }
        for (OrderObject order : orders)
            list.add(new StatusListObject(order, fetchOrderAddress(order.getOrderAddress_id()), fetchNewestStatusObject(order.getOrderBookref())));
        return list;
    }

    // ------------------------------------------------------------------ single rows

    /**
     * Stores the result of an internet check under the object's id.
     */
    public synchronized void updateInternet(InternetObject internet)
    {
        ContentValues values = new ContentValues();
        values.put("_id", internet.getId());
        values.put("date", internet.getDate());
        values.put("type", internet.getType());
        values.put("has", internet.getHas());
        db().insertWithOnConflict("internet", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Whether the last internet check got through; false before any check.
     */
    public synchronized boolean fetchHasInternet()
    {
        Cursor c = db().query("internet", new String[] { "has" }, "_id = 1", null, null, null, null);
        try
        {
            return c.moveToFirst() && c.getInt(0) == 1;
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Stores the identity row.
     */
    public synchronized void updateFacebook(String uniqeID, String fbId, String birthday, String gender, String name)
    {
        ContentValues values = new ContentValues();
        values.put("_id", 1);
        values.put("uniqe_id", uniqeID != null ? uniqeID : "");
        values.put("fb_id", fbId != null ? fbId : "");
        values.put("birthday", birthday != null ? birthday : "");
        values.put("gender", gender != null ? gender : "");
        values.put("name", name != null ? name : "");
        db().insertWithOnConflict("facebook", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The identity row with this id; never null (a missing row gives empty fields).
     */
    public synchronized FacebookObject fetchFacebookObject(long id)
    {
        Cursor c = db().query("facebook", new String[] { "uniqe_id", "fb_id", "birthday", "gender" }, "_id = ?",
                new String[] { String.valueOf(id) }, null, null, null);
        try
        {
            if (!c.moveToFirst())
                return new FacebookObject("", "", "", "");
            return new FacebookObject(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
        }
        finally
        {
            c.close();
        }
    }

    /**
     * The rating state with this id, or null. A new install has row 1 in state -1 (ask).
     */
    public synchronized AppRateObject fetchAppRateObject(long id)
    {
        Cursor c = db().query("apprate", new String[] { "db_version", "state", "date" }, "_id = ?",
                new String[] { String.valueOf(id) }, null, null, null);
        try
        {
            return c.moveToFirst() ? new AppRateObject(c.getInt(0), c.getInt(1), c.getLong(2)) : null;
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Stores the rating state (row 1): the database version answered for, the state (0 later,
     * 1 rated, 2 never, -1 ask) and a time in seconds.
     */
    public synchronized void updateAppRate(int dbVersion, int state, long date)
    {
        ContentValues values = new ContentValues();
        values.put("_id", 1);
        values.put("db_version", dbVersion);
        values.put("state", state);
        values.put("date", date);
        db().insertWithOnConflict("apprate", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
