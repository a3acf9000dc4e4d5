package dk.zalbenex.taxi.status;

import android.util.Log;

import dk.pelvovia.common.DisplayDateFormat;

/**
 * One stored status row of an order. The type is the text of a StatusDetailedFragment.StatusState
 * value; data1 is the taxi number, data2 the amount (or, for positions, the latitude) and data3
 * the longitude, as OrderReply writes them.
 */
public class StatusObject
{
    private long _date;
    private String _type;
    private String _data1;
    private String _data2;
    private String _data3;

    public StatusObject(long date, String type, String data1, String data2, String data3)
    {
        _date = date;
        _type = type;
        _data1 = data1;
        _data2 = data2;
        _data3 = data3;
    }

    /**
     * A type that is not a number gives STATE_UNKNOWN, like an unknown number does.
     */
    public StatusDetailedFragment.StatusState getStatus_type()
    {
        try
        {
            return StatusDetailedFragment.StatusState.fromValue(_type.trim());
        }
        catch (NumberFormatException | NullPointerException e)
        {
            Log.e("DEBUG", "Invalid status type " + _type);
            return StatusDetailedFragment.StatusState.STATE_UNKNOWN;
        }
    }

    public String getStatus_data1()
    {
        return _data1;
    }

    public String getStatus_data2()
    {
        return _data2;
    }

    public String getStatus_data3()
    {
        return _data3;
    }

    /**
     * The status time (seconds) as DisplayDateFormat shows it; with displayToday a time today
     * shows without its date.
     */
    public String getDateFormatted(boolean displayToday)
    {
        if (displayToday)
            return DisplayDateFormat.formatWithToday(_date);
        else
            return DisplayDateFormat.format(_date);
    }
}
