/*
 * Exercises DbAdapter's orders, statuses, car properties, favourites and last-ordered rows against
 * SQLite under Robolectric. Each test gets a fresh adapter opened in setUp and closed in tearDown.
 * Address rows are created first and their returned ids serve as keys for the rows that refer to
 * them. The tests check the joined rows read back through fetchStatusList, that statuses and
 * last-ordered rows come newest first, and that deleting an order also removes its statuses and
 * car properties.
 */
package dk.zalbenex.taxi.database;

import android.app.Application;
import android.location.Location;

import dk.pelvovia.common.MyAddress;
import dk.pelvovia.payment.AccountInfo;
import dk.zalbenex.taxi.status.FavoritObject;
import dk.zalbenex.taxi.status.LastOrderedObject;
import dk.zalbenex.taxi.status.StatusDetailedFragment.StatusState;
import dk.zalbenex.taxi.status.StatusListObject;
import dk.zalbenex.taxi.status.StatusObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * DbAdapter on Robolectric's SQLite. A plain Application keeps the app's own start-up out of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbAdapterTest
{
    /**
     * One adapter per test; open must come before any create or fetch call, and tearDown closes
     * it.
     */
    private DbAdapter db;

    @Before
    public void setUp()
    {
        db = new DbAdapter(RuntimeEnvironment.getApplication());
        db.open();
    }

    @After
    public void tearDown()
    {
        db.close();
    }

    /**
     * House number, letter, zip and city are fixed, so only street and position tell rows apart.
     */
    private static MyAddress address(String street, double lat, double lon)
    {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return new MyAddress(street, "12", "B", "8000", "Aarhus", location);
    }

    @Test
    public void orderWithStatusesShowsInStatusListUntilDeleted()
    {
        // The returned row id becomes the order's pickup address id.
        long pickup = db.createAddressObject("", address("Vestergade", 56.15, 10.20));
        // The bookref "B1" is the key later passed to fetchOrder_id, fetchStatusObjectList and
        // deleteOrder.
        long orderId = db.createOrderObject(2000000000L, 2000000000L, "Ann", pickup, 0L, 1L, "12345678", 1, "gate",
                "B1", AccountInfo.accountId("42"), null, 2L, null, "", "", 1);
        db.createOrderCarproperty(orderId, new ArrayList<String>(Arrays.asList("BIG")));
        // The status type is stored as the string of the enum's value; the second status is 60
        // later in the time field.
        db.createStatusObject("B1", 2000000000L, String.valueOf(StatusState.STATE_ORDER_REGISTERED.value), "0", "0", "0", "0", orderId);
        db.createStatusObject("B1", 2000000060L, String.valueOf(StatusState.STATE_DRIVING_TOWARDS_CUSTOMER.value), "", "42", "56.1", "10.2", orderId);

        assertEquals(orderId, db.fetchOrder_id("B1"));
        assertEquals(Arrays.asList("BIG"), db.fetchOrderCarproperty(orderId));
        List<StatusObject> statuses = db.fetchStatusObjectList("B1");
        assertEquals(2, statuses.size());
        // The later status comes first, so the list is ordered newest first.
        assertEquals(StatusState.STATE_DRIVING_TOWARDS_CUSTOMER, statuses.get(0).getStatus_type());

        // One row for the one order, joined with its pickup address and its newest status only.
        List<StatusListObject> list = db.fetchStatusList();
        assertEquals(1, list.size());
        StatusListObject row = list.get(0);
        assertEquals("B1", row.getOrderObject().getOrderBookref());
        assertEquals("Ann", row.getOrderObject().getOrderName());
        assertEquals("42", row.getOrderObject().getOrderAccountInfo().accountId);
        assertEquals(Integer.valueOf(1), row.getOrderObject().getPaymentType());
        assertEquals("Vestergade", row.getAddressObject().getAddress().street);
        assertEquals(StatusState.STATE_DRIVING_TOWARDS_CUSTOMER, row.getStatusObject().getStatus_type());
        assertEquals("42", row.getStatusObject().getStatus_data1());

        // deleteOrder hands back a freshly built status list, here empty after the only order is
        // gone.
        List<StatusListObject> after = db.deleteOrder("B1");
        assertNotSame(list, after);
        assertTrue(after.isEmpty());
        assertNull(db.fetchOrderObject("B1"));
        assertTrue(db.fetchStatusObjectList("B1").isEmpty());
        // Car property rows for the deleted order go as well.
        assertTrue(db.fetchOrderCarproperty(orderId).isEmpty());
    }

    @Test
    public void favouritesAreKeyedByAddressId()
    {
        long home = db.createAddressObject("", address("Vestergade", 56.15, 10.20));
        long work = db.createAddressObject("", address("Havnegade", 56.16, 10.21));
        // Favourites are fetched and deleted by the address id as a string, while createFavorit
        // takes it as a long.
        String homeId = String.valueOf(home);

        db.createFavorit("Home", "12B", "gate", 0L, Long.valueOf(homeId));
        FavoritObject favorit = db.fetchFavoritObject(homeId);
        assertEquals("Home", favorit.getName());
        assertEquals(home, favorit.getAddress_id());
        // An address without a favourite yields null rather than an error.
        assertNull(db.fetchFavoritObject(String.valueOf(work)));

        favorit.setComment("back door");
        db.updateFavorit(favorit);
        // The update writes the changed comment back without inserting a second row, as the count
        // of one shows.
        assertEquals("back door", db.fetchFavoritObject(homeId).getComment());
        assertEquals(1, db.fetchFavoritObjectList().size());

        db.deleteFavorit(homeId);
        assertNull(db.fetchFavoritObject(homeId));
    }

    @Test
    public void lastOrderedComesNewestFirst()
    {
        long a = db.createAddressObject("", address("A-gade", 56.10, 10.10));
        long b = db.createAddressObject("", address("B-gade", 56.20, 10.20));
        long c = db.createAddressObject("", address("C-gade", 56.30, 10.30));
        // Dates are inserted as 1000, 3000, 2000, so insertion order differs from date order;
        // newest first reads b (3000), c (2000), a (1000).
        db.createLastOrdered(1000L, 1L, a);
        db.createLastOrdered(3000L, 1L, b);
        db.createLastOrdered(2000L, 1L, c);

        List<LastOrderedObject> list = db.fetchLastOrderedObjectList();
        assertEquals(3, list.size());
        assertEquals(b, list.get(0).getAddress_id());
        assertEquals(c, list.get(1).getAddress_id());
        assertEquals(a, list.get(2).getAddress_id());
        assertEquals(3000L, list.get(0).getDate());

        // Deletes the oldest entry by its id string, leaving two.
        db.deleteLastOrdered(list.get(2).getId_str());
        assertEquals(2, db.fetchLastOrderedObjectList().size());
    }
}
