package dk.zalbenex.taxi.status;

/**
 * The last internet check: when it ran (seconds), the network type, and whether it got through
 * (1) or not (0).
 */
public class InternetObject
{
    private int _id;
    private long _date;
    private String _type;
    private int _has;

    public InternetObject(int id, long date, String type, int has)
    {
        _id = id;
        _date = date;
        _type = type;
        _has = has;
    }

    public int getId()
    {
        return _id;
    }

    public long getDate()
    {
        return _date;
    }

    public String getType()
    {
        return _type;
    }

    public int getHas()
    {
        return _has;
    }
}
