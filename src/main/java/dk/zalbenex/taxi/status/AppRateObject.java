package dk.zalbenex.taxi.status;

/**
 * The app-rating state: the database version it was answered for, the state (-1 ask, 0 later,
 * 1 rated, 2 never) and a time in seconds (for "later", when to ask again).
 */
public class AppRateObject
{
    private int _dbVersion;
    private int _state;
    private long _date;

    public AppRateObject(int dbVersion, int state, long date)
    {
        _dbVersion = dbVersion;
        _state = state;
        _date = date;
    }

    public int getDBversion()
    {
        return _dbVersion;
    }

    public int getState()
    {
        return _state;
    }

    public long getDate()
    {
        return _date;
    }
}
