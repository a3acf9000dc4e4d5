package dk.zalbenex.taxi.status;

/**
 * A named place with a position and a radius in metres within which an address counts as being at
 * it.
 */
public class PointOfInterestObject
{
    private long _id;
    private String _name;
    private double _latitude;
    private double _longitude;
    private float _radius;

    public PointOfInterestObject(long id, String name, double latitude, double longitude, float radius)
    {
        _id = id;
        _name = name;
        _latitude = latitude;
        _longitude = longitude;
        _radius = radius;
    }

    public long getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    public double getLatitude()
    {
        return _latitude;
    }

    public double getLongitude()
    {
        return _longitude;
    }

    public float getRadius()
    {
        return _radius;
    }
}
