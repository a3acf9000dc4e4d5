package dk.zalbenex.taxi.status;

/**
 * A favourite: a name, street number and comment kept for one stored address, which it refers to
 * by the address's row id.
 */
public class FavoritObject
{
    private long _id;
    private String _name;
    private String _streetnumber;
    private String _comment;
    private long _address_id;

    public FavoritObject(long id, String name, String streetnumber, String comment, long addressId)
    {
        _id = id;
        _name = name;
        _streetnumber = streetnumber;
        _comment = comment;
        _address_id = addressId;
    }

    public long getId()
    {
        return _id;
    }

    public long getAddress_id()
    {
        return _address_id;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getStreetnumber()
    {
        return _streetnumber;
    }

    public void setStreetnumber(String streetnumber)
    {
        _streetnumber = streetnumber;
    }

    public String getComment()
    {
        return _comment;
    }

    public void setComment(String comment)
    {
        _comment = comment;
    }
}
