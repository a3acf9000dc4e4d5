package dk.zalbenex.taxi.status;

/**
 * A recently ordered-from address: the stored address's row id and when it was last ordered from
 * (seconds).
 */
public class LastOrderedObject
{
    private long _id;
    private long _date;
    private long _address_id;

    public LastOrderedObject(long id, long date, long addressId)
    {
        _id = id;
        _date = date;
        _address_id = addressId;
    }

    public String getId_str()
    {
        return String.valueOf(_id);
    }

    public long getDate()
    {
        return _date;
    }

    public long getAddress_id()
    {
        return _address_id;
    }
}
