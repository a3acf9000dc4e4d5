package dk.zalbenex.taxi.status;

/**
 * The stored identity row: the device's id and the social-network id, birthday and gender.
 */
public class FacebookObject
{
    private String _uniqeID;
    private String _fbId;
    private String _birthday;
    private String _gender;

    public FacebookObject(String uniqeID, String fbId, String birthday, String gender)
    {
        _uniqeID = uniqeID;
        _fbId = fbId;
        _birthday = birthday;
        _gender = gender;
    }

    public String getUniqeID()
    {
        return _uniqeID;
    }

    public String getFBid()
    {
        return _fbId;
    }

    public String getBirthday()
    {
        return _birthday;
    }

    public String getGender()
    {
        return _gender;
    }
}
