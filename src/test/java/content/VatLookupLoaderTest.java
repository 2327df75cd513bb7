/*
 * Runs VatLookupLoader against a local VatCheckServer, whose address is put in the
 * general:vies-address preference, and checks the result for a registered and an unregistered
 * Polish tax number. lookUp builds the loader with a number parsed for the pl_PL locale, registers
 * a listener the way a LoaderManager would, starts it and polls until the listener fires. Each
 * lookup must send exactly one request to the server, which tearDown closes after the test.
 */
package content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.Loader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowGeocoder;

import java.util.Locale;

import data.TaxNumber;
import testing.TestSupport;
import vies.VatCheckServer;

@RunWith(RobolectricTestRunner.class)
public class VatLookupLoaderTest {

    private VatCheckServer service;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // No geocoding backend here (its lookup only times out): the address is read from the answer's lines.
        ShadowGeocoder.setIsPresent(false);
        service = new VatCheckServer();
        TestSupport.preferences().edit().putString("general:vies-address", service.getAddress()).commit();
    }

    @After
    public void tearDown() throws Exception {
        service.close();
    }

    /** Starts the loader as the client editor's LoaderManager does and waits for its delivery. */
    private VatLookupLoader.VatResult lookUp(String number) throws InterruptedException {
        // Single-element arrays let the anonymous listener hand back the result and a done flag.
        final Object[] delivered = new Object[1];
        final boolean[] done = new boolean[1];
        VatLookupLoader loader = new VatLookupLoader(TestSupport.context(),
                TaxNumber.parse(number, new Locale("pl", "PL")));
        loader.registerListener(0, new Loader.OnLoadCompleteListener<VatLookupLoader.VatResult>() {
            @Override
            public void onLoadComplete(Loader<VatLookupLoader.VatResult> l, VatLookupLoader.VatResult data) {
                delivered[0] = data;
                done[0] = true;
            }
        });
        loader.startLoading();
        // Up to 200 rounds of 50 ms, about ten seconds; each round idles the main looper so a
        // result posted to it reaches the listener.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
        assertTrue("no result delivered", done[0]);
        return (VatLookupLoader.VatResult) delivered[0];
    }

    @Test
    public void registeredNumberGivesTheServiceNameAndAddress() throws Exception {
        // Name and address are registered as two-line texts; the result must split the name into
        // lines and read the first address line as the street and the second as the locality.
        service.add("PL", "5260250274", "MINISTERSTWO FINANSÓW\nDEPARTAMENT", "ŚWIĘTOKRZYSKA 12\n00-916 WARSZAWA");

        // The number carries a country prefix, spaces and dashes, which parsing must strip to
        // match the registered 5260250274.
        VatLookupLoader.VatResult result = lookUp("PL 526-025-02-74");

        assertEquals(1, service.getRequestCount());
        assertTrue(result.isValid());
        assertEquals("MINISTERSTWO FINANSÓW", result.getNameLines()[0]);
        assertEquals("DEPARTAMENT", result.getNameLines()[1]);
        assertNotNull(result.getLocation());
        assertEquals("ŚWIĘTOKRZYSKA 12", result.getLocation().getThoroughfare());
        assertEquals("00-916 WARSZAWA", result.getLocation().getLocality());
        assertEquals("PL", result.getLocation().getCountryCode());
    }

    @Test
    public void unknownNumberIsReportedInvalid() throws Exception {
        // An unregistered number still costs one request and yields a result that reports itself
        // invalid.
        VatLookupLoader.VatResult result = lookUp("5260250274");

        assertEquals(1, service.getRequestCount());
        assertFalse(result.isValid());
    }
}
