package app.util;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.database.MatrixCursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import content.ProfileConfig;
import data.Merchandise;
import testing.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PriceMathTest {

    private ProfileConfig profile;
    private SharedPreferences.Editor settings;

    @Before
    public void setUp() {
        TestSupport.reset();
        profile = new ProfileConfig(TestSupport.context());
        settings = TestSupport.context().getSharedPreferences("profile", 0).edit();
    }

    private static String cents(BigDecimal value) {
        return value.toPlainString();
    }

    /** A towary row with the given columns, as the goods list reads it. */
    private static Merchandise goods(String columns, Object... values) {
        MatrixCursor c = new MatrixCursor(columns.split(","));
        c.addRow(values);
        c.moveToFirst();
        Merchandise item = new Merchandise(c);
        c.close();
        return item;
    }

    @Test
    public void vatIsAddedAndRemovedInCents() {
        assertEquals("123.00", cents(PriceMath.applyMarkup(100, 23)));
        assertEquals("100.00", cents(PriceMath.removeMarkup(123, 23)));
        assertEquals("12.30", cents(PriceMath.applyMarkup(10, 23)));
        assertEquals("10.00", cents(PriceMath.removeMarkup(12.3, 23)));
        // A half cent rounds up: net 1.005 counts as 1.01.
        assertEquals("1.24", cents(PriceMath.applyMarkup(1.005, 23)));
        // A negative rate (exempt) leaves the amount as it is.
        assertEquals("19.99", cents(PriceMath.applyMarkup(19.99, -1)));
        assertEquals("19.99", cents(PriceMath.removeMarkup(19.99, -1)));
    }

    @Test
    public void discountAndItsPercentAreInverse() {
        assertEquals("45.00", cents(PriceMath.applyDiscount(10, 50)));
        assertEquals("55.00", cents(PriceMath.applyDiscount(-10, 50)));
        assertEquals("10.00", cents(PriceMath.percentDifference(45, 50)));
        assertEquals("-10.00", cents(PriceMath.percentDifference(55, 50)));
        assertEquals("0", cents(PriceMath.percentDifference(5, 0)));
    }

    /** The price dialog shows a margin for a price and turns a typed margin back into the price. */
    @Test
    public void marginAndPriceFromMarginMatchInBothModes() {
        // On cost (markup): cost 80 + 20% = 96.
        assertEquals("96.00", cents(PriceMath.grossUp(20, 80, true)));
        assertEquals("20.00", cents(PriceMath.margin(96, 80, true)));
        // On price: 20% of the price 100 is the profit over cost 80.
        assertEquals("100.00", cents(PriceMath.grossUp(20, 80, false)));
        assertEquals("20.00", cents(PriceMath.margin(100, 80, false)));
        assertEquals("0", cents(PriceMath.grossUp(100, 80, false)));
        // No cost: 0% on cost, 100% on price.
        assertEquals("0", cents(PriceMath.margin(50, 0, true)));
        assertEquals("100", cents(PriceMath.margin(50, 0, false)));
    }

    @Test
    public void discountControlKeepsThePriceBetweenTheProfileAndItemLimits() {
        Merchandise item = goods("id,cena,rabatmax", "T1", 100.0, 10.0);
        settings.putBoolean("discount-control", true).commit();

        // Item's maximum discount 10%: not below 90.
        assertEquals("90.00", cents(PriceMath.resolvePrice(80, 100, item, profile)));
        assertEquals("99.00", cents(PriceMath.resolvePrice(99, 100, item, profile)));

        // Profile's minimum discount 5%: not above 95.
        settings.putFloat("min-discount", 5f).commit();
        assertEquals("95.00", cents(PriceMath.resolvePrice(120, 100, item, profile)));

        // A ceiling under the floor becomes the floor: 20% minimum discount, 10% maximum.
        settings.putFloat("min-discount", 20f).commit();
        assertEquals("80.00", cents(PriceMath.resolvePrice(70, 100, item, profile)));
        assertEquals("99.00", cents(PriceMath.resolvePrice(99, 100, item, profile)));
    }

    /** Each control alone: the item's minimum price, its cost, its cost plus the minimum margin. */
    @Test
    public void minimumPriceCostAndMarginAreFloors() {
        Merchandise item = goods("id,cena,cenam,cenaz,marzamin", "T1", 100.0, 50.0, 80.0, 20.0);

        assertEquals("1.00", cents(PriceMath.resolvePrice(1, 100, item, profile)));
        settings.putBoolean("min-price-control", true).commit();
        assertEquals("50.00", cents(PriceMath.resolvePrice(1, 100, item, profile)));
        settings.clear().putBoolean("price-control", true).commit();
        assertEquals("80.00", cents(PriceMath.resolvePrice(1, 100, item, profile)));
        settings.clear().putBoolean("margin-control", true).commit();
        assertEquals("96.00", cents(PriceMath.resolvePrice(1, 100, item, profile)));
        settings.putInt("margin", 1).commit();
        assertEquals("100.00", cents(PriceMath.resolvePrice(1, 100, item, profile)));
        assertEquals("130.00", cents(PriceMath.resolvePrice(130, 100, item, profile)));
        // Lowest price of all: one cent.
        assertEquals("0.01", cents(PriceMath.resolvePrice(0, 0, goods("id", "T2"), profile)));
    }
}
