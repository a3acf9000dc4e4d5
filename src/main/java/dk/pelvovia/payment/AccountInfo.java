/*
 * Holds a payment account choice as a type tag plus an account id, built through the factory
 * methods or parsed from a string. toJson writes the two fields and the string constructor reads
 * them back, so the string form can be stored and later restored.
 */
package dk.pelvovia.payment;

import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.MyStrings;
import dk.zalbenex.taxi.database.DbAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo
{
    public static final String EPay = "ePay";
    public static final String Account = "account";

    public String type;

    public String accountId;

    public static AccountInfo noAccount()
    {
        return new AccountInfo(null, null, null);
    }

    public static AccountInfo accountId(String accountId)
    {
        return new AccountInfo(Account, accountId, null);
    }

    public static AccountInfo ePay(JSONObject epay)
    {
        return new AccountInfo(EPay, null, epay);
    }

    /**
     * JSONObject.put drops a key whose value is null, so noAccount() serialises to {} and parses
     * back as an empty instance.
     */
    public  String toJson()
    {
        JSONObject j = new JSONObject();
        try
       {
           j.put("type", type);
           j.put("accountId", accountId);
       } catch (JSONException e)
       {
           e.printStackTrace();
       }
        return j.toString();
    }

    private AccountInfo(String type, String accountId, JSONObject epay)
    {
        this.type = type;
        this.accountId = accountId;
    }

    /**
     * Accepts the toJson form or a bare value, and a missing key reads as null. Null or non-JSON
     * input lands in the catch: "12345" becomes type account with id "12345", while an empty
     * string or "#N/A#" leaves both fields null.
     */
    public AccountInfo(String fromJson)
    {
        JSONObject j = null;
        try {
            j = new JSONObject(fromJson);
            this.type = j.optString("type", null);
            this.accountId = j.optString("accountId", null);
        }
        catch (JSONException | NullPointerException ex)
        {
            // Not JSON: treat a plain value as an account id
            if (!MyStrings.emptyOrNull(fromJson) && !fromJson.equals("#N/A#"))
            {
                this.type = "account";
                this.accountId = fromJson;
            }
        }
    }

    @Override
    public String toString()
    {
        return toJson();
    }

    public boolean isEmpty()
    {
        return MyStrings.emptyOrNull(type);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!( obj instanceof  AccountInfo))
            return false;
        AccountInfo other = (AccountInfo) obj;
        // Only the account type can compare equal, and then only on equal ids; a null type or any
        // other type gives false.
        if (type == null || !type.equals(other.type))
            return false;
        switch (MyStrings.nullToEmpty(type))
        {
            case Account:
                return accountId.equals(other.accountId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * The account is looked up by id whatever the type, but its name is returned only for the
     * account type; a missing account gives an empty label.
     */
    public String getLabel(DbAdapter db)
    {
        db.open();
        OrderReply.Account account = db.getAccount(accountId);
        db.close();
        if (account == null)
            return "";
        switch (MyStrings.nullToEmpty(type))
        {
            case Account:
                return account.name;
            default:
                return "";
        }
    }
}
