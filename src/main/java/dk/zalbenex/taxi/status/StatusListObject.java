package dk.zalbenex.taxi.status;

/**
 * One row of the status list: an order, its pickup address and its newest status.
 */
public class StatusListObject
{
    private OrderObject _order;
    private AddressObject _address;
    private StatusObject _status;

    public StatusListObject(OrderObject order, AddressObject address, StatusObject status)
    {
        _order = order;
        _address = address;
        _status = status;
    }

    public OrderObject getOrderObject()
    {
        return _order;
    }

    public AddressObject getAddressObject()
    {
        return _address;
    }

    public StatusObject getStatusObject()
    {
        return _status;
    }
}
