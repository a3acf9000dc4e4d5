/*
 * Holds one order's data as a mutable value object. The constructor fills every field at once,
 * setters replace single values later, and getters return them unchanged. The order id and fixed
 * price can only be set through the constructor, so they stay fixed for the object's lifetime. Two
 * methods do more than plain access: getDateFormatted passes the order date to DisplayDateFormat,
 * and fetchOrderAttributes asks a DbAdapter for values keyed by this order's id. No field is
 * validated or checked for null here.
 */
package dk.zalbenex.taxi.status;

import dk.pelvovia.common.DisplayDateFormat;
import dk.pelvovia.payment.AccountInfo;
import dk.zalbenex.taxi.database.DbAdapter;

import java.util.List;

/**
 * Shared data structure to keep order information
 */
public class OrderObject
{
    /**
     * Key passed to the database in fetchOrderAttributes; no setter exists, so it cannot change
     * after construction.
     */
    private long _order_id;
    private long _order_date;
    private long _order_confirmed_date;
	 private String _order_name;
	 private long _order_address_id;
	 private long _order_destinationAddress_id;
	 private long _order_company_id;
	 private String _order_phone;
	 private int _order_receiveSMS;
	 private String _order_comments;
	 private String _order_bookref;
	 private AccountInfo _order_accountInfo;
	 private String _order_url;
	 private long _order_num_people;
	 /**
	  * Kept as text and never parsed in this class; unlike most fields it has no setter.
	  */
	 private String _order_fixedPrice;
	 /**
	  * Boxed Integer, so it may hold null; a caller that unboxes a null value to int gets a
	  * NullPointerException.
	  */
	 private Integer _order_payment_type;

    /**
     * Object constructor
     * @param orderId - orderId
     * @param date - date
     * @param confirmedDate - confirmedDate
     * @param orderName - orderName
     * @param orderAddressId - orderAddressId
     * @param destinationAddressId - destinationAddressId
     * @param orderCompanyId - orderCompanyId
     * @param orderPhone - orderPhone
     * @param orderReceiveSMS - orderReceiveSMS
     * @param orderComments - orderComments
     * @param orderBookref - orderBookref
     * @param orderAccountInfo - orderAccountInfo
     * @param orderUrl - orderUrl
     * @param numPeople - numPeople
     * @param orderFixedPrice - orderFixedPrice
     * @param paymentType - paymentType
     */
    public OrderObject(long orderId, long date, long confirmedDate, String orderName, long orderAddressId,  long destinationAddressId,
                       long orderCompanyId, String orderPhone, int orderReceiveSMS, String orderComments, String orderBookref,
                       AccountInfo orderAccountInfo, String orderUrl, long numPeople, String orderFixedPrice, Integer paymentType)
	 {
        // Each argument is stored as given, with no checks. Object arguments such as the account
        // info are stored by reference, so changes made later through the caller's reference also
        // show up here.
        _order_id = orderId;
        _order_date = date;
        _order_confirmed_date = confirmedDate;
        _order_name = orderName;
        _order_address_id = orderAddressId;
        _order_destinationAddress_id = destinationAddressId;
        _order_company_id = orderCompanyId;
        _order_phone = orderPhone;
        _order_receiveSMS = orderReceiveSMS;
        _order_comments = orderComments;
        _order_bookref = orderBookref;
        _order_accountInfo = orderAccountInfo;
        _order_url = orderUrl;
        _order_num_people = numPeople;
        _order_fixedPrice = orderFixedPrice;
        _order_payment_type = paymentType;

	 }

    /**
     * Accepts null, which getPaymentType then returns as is.
     */
    public void setPaymentType(Integer payment_type)
    {
        _order_payment_type = payment_type;
    }

	 /**
	  * Changes the value getDateFormatted formats on its next call; the confirmed date is set
	  * separately through setConfirmedDate.
	  */
	 public void setDate(long date)
	 {
        _order_date = date;
	 }

    public void setConfirmedDate(long date)
    {
        _order_confirmed_date = date;
    }

	 public void setOrderName(String orderName)
	 {
    	 _order_name = orderName;
	 }

	 public void setOrderAddress_id(long orderAddress_id)
	 {
    	 _order_address_id = orderAddress_id;
	 }

    public void setOrderDestinationAddress_id(long orderDestinationAddress_id)
    {
        _order_destinationAddress_id = orderDestinationAddress_id;
    }

	 public void setOrderCompany_id(long orderCompany_id)
	 {
    	 _order_company_id = orderCompany_id;
	 }

	 public void setOrderPhone(String orderPhone)
	 {
    	 _order_phone = orderPhone;
	 }

	 public void setOrderReceiveSMS(int orderReceiveSMS)
	 {
    	 _order_receiveSMS = orderReceiveSMS;
	 }

	 public void setOrderComments(String orderComments)
	 {
    	 _order_comments = orderComments;
	 }

	 public void setOrderBookref(String orderBookref)
	 {
    	 _order_bookref = orderBookref;
	 }

	 public void setOrderAccountInfo(AccountInfo orderAccountInfo)
	 {
    	 _order_accountInfo = orderAccountInfo;
	 }

	 public void setOrderUrl(String orderUrl)
	 {
    	 _order_url = orderUrl;
	 }

    public void setOrderNumPeople(long orderNumPeople)
    {
        _order_num_people = orderNumPeople;
    }

    public long getOrderId()
    {
        return _order_id;
    }

    public Integer getPaymentType()
    {
        return _order_payment_type;
    }

	 public long getDate()
	 {
        return _order_date;
	 }

    public String getDateFormatted(boolean displayToday)
    {
        if(displayToday)
            return DisplayDateFormat.formatWithToday(_order_date);
        else
            return DisplayDateFormat.format(_order_date);
	 }

    public long getConfirmedDate()
	 {
        return _order_confirmed_date;
	 }

	 public String getOrderName() 
	 {
        return _order_name;
	 }

	 public long getOrderAddress_id() 
	 {
        return _order_address_id;
	 }

    public long getOrderDestinationAddress_id()
    {
        return _order_destinationAddress_id;
    }

	 public long getOrderCompany_id() 
	 {
        return _order_company_id;
	 }

	 public String getOrderPhone() 
	 {
        return _order_phone;
	 }

	 public int getOrderReceiveSMS() 
	 {
        return _order_receiveSMS;
	 }

	 public String getOrderComments() 
	 {
        return _order_comments;
	 }

	 public String getOrderBookref() 
	 {
        return _order_bookref;
	 }

	 public AccountInfo getOrderAccountInfo() 
	 {
        return _order_accountInfo;
	 }

	 public String getOrderUrl() 
	 {
        return _order_url;
	 }

    public long getOrderNumPeople()
    {
        return _order_num_people;
    }

    /**
     * Package-private and not cached, so each call queries the adapter again with the current
     * order id. Callers inside the package should keep the returned list if they need it more than
     * once. The caller must supply the adapter because this object holds no database handle of its
     * own.
     */
    List<String> fetchOrderAttributes(DbAdapter dbHelper)
    {
        return dbHelper.fetchOrderCarproperty(_order_id);
    }

    public String getOrderFixedPrice()
    {
        return _order_fixedPrice;
    }
}
