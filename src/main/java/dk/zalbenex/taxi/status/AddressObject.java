package dk.zalbenex.taxi.status;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import dk.pelvovia.common.MyAddress;

import java.util.Locale;

/**
 * One stored address row: the address itself plus the row's id, name, comment, last-use date
 * (seconds) and use counter. Parcelable, so screens can keep it in their saved state.
 */
public class AddressObject implements Parcelable
{
    private long _id;
    private String _name;
    private String _comment;
    private MyAddress _address;
    private long _date;
    private long _usedCounter;

    public AddressObject(long id, String name, String comment, MyAddress address, long date, long usedCounter)
    {
        _id = id;
        _name = name;
        _comment = comment;
        _address = (address != null) ? address : new MyAddress();
        _date = date;
        _usedCounter = usedCounter;
    }

    public long getId()
    {
        return _id;
    }

    public String getId_str()
    {
        return String.valueOf(_id);
    }

    /**
     * The stored address itself, not a copy: changes to it show in this object.
     */
    public MyAddress getAddress()
    {
        return _address;
    }

    /**
     * Never null; a row stored without a name gives "".
     */
    public String getName()
    {
        return (_name != null) ? _name : "";
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getComment()
    {
        return _comment;
    }

    public void setComment(String comment)
    {
        _comment = comment;
    }

    public String getStreetname()
    {
        return _address.street;
    }

    /**
     * The address's position; 0, 0 when it has none.
     */
    public Location getLocation()
    {
        if (_address.location == null)
        {
            Location location = new Location("");
            location.setLatitude(0);
            location.setLongitude(0);
            return location;
        }
        return _address.location;
    }

    public double getLatitude()
    {
        return getLocation().getLatitude();
    }

    public double getLongitude()
    {
        return getLocation().getLongitude();
    }

    /**
     * Six decimals with a comma as the decimal separator, e.g. "55,629000", whatever the device
     * locale.
     */
    public String getLatitude_str()
    {
        return String.format(Locale.US, "%.6f", getLatitude()).replace('.', ',');
    }

    public String getLongitude_str()
    {
        return String.format(Locale.US, "%.6f", getLongitude()).replace('.', ',');
    }

    /**
     * Seconds since the epoch.
     */
    public long getDate()
    {
        return _date;
    }

    public void setDate(long date)
    {
        _date = date;
    }

    public long getUsedCounter()
    {
        return _usedCounter;
    }

    public void setUsedCounter(long usedCounter)
    {
        _usedCounter = usedCounter;
    }

    public static final Creator<AddressObject> CREATOR = new Creator<AddressObject>()
    {
        @Override
        public AddressObject createFromParcel(Parcel in)
        {
            return new AddressObject(in);
        }

        @Override
        public AddressObject[] newArray(int size)
        {
            return new AddressObject[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private AddressObject(Parcel in)
    {
        _id = in.readLong();
        _name = in.readString();
        _comment = in.readString();
        MyAddress address = in.readParcelable(MyAddress.class.getClassLoader());
        _address = (address != null) ? address : new MyAddress();
        _date = in.readLong();
        _usedCounter = in.readLong();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(_id);
        dest.writeString(_name);
        dest.writeString(_comment);
        dest.writeParcelable(_address, flags);
        dest.writeLong(_date);
        dest.writeLong(_usedCounter);
    }
}
