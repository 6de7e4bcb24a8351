/*
 * Tests DeviceDiscovery under Robolectric by feeding packet strings straight to its parsers and
 * dispatcher. The main looper's fake clock decides duplicate windows and timeouts. Each test
 * records answers into calls through recorder and then checks their count and fields. Because the
 * singleton keeps its state across tests, a test that sets a filter or leaves a command pending
 * must reset it or wait it out.
 */
package com.belveza.iot;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
    DeviceDiscovery is one instance for the whole run, so each test takes its own dids, addresses and messages
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest
{
    /**
     * The same instance for every test, so devices seen, the filter and pending commands carry
     * over unless a test undoes them.
     */
    private final DeviceDiscovery discovery = DeviceDiscovery.getInstance();
    /**
     * Each answer is stored as {cmd, deviceId, code, message, data}, so assertArrayEquals can
     * compare a whole call at once.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private final ATCallback recorder = new ATCallback()
    {
        public void callback(String cmd, String deviceId, int code, String message, Object data)
        {
            calls.add(new Object[] {cmd, deviceId, code, message, data});
        }
    };

    /**
     * Advances the fake clock by ms and runs whatever falls due, which is the only way duplicate
     * windows and timeouts expire here.
     */
    private static void pass(int ms)
    {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void announceGivesTheDeviceWithItsName()
    {
        HashMap<String,String> map = discovery.parseAnnounce("VENGAS:ANNOUNCE:lamp#AA:01#a1#S2l0Y2hlbg==:VENGAE", "10.0.0.1");
        assertEquals("lamp", map.get("productId"));
        assertEquals("AA:01", map.get("mac"));
        assertEquals("a1", map.get("did"));
        assertEquals("10.0.0.1", map.get("ip"));
        assertEquals("Kitchen", map.get("name"));

        // With no fourth field, or with one like Porch, the name falls back to "My Device".
        assertEquals("My Device", discovery.parseAnnounce("VENGAS:ANNOUNCE:lamp#AA:02#a2:VENGAE", "10.0.0.2").get("name"));
        assertEquals("My Device", discovery.parseAnnounce("VENGAS:ANNOUNCE:lamp#AA:03#a3#Porch:VENGAE", "10.0.0.3").get("name"));
    }

    @Test
    public void malformedAnnounceGivesNull()
    {
        // Without the closing :VENGAE the packet gives null.
        assertNull(discovery.parseAnnounce("VENGAS:ANNOUNCE:lamp#AA:04#a4", "10.0.0.4"));
        // Only two #-separated fields, with no did, also gives null.
        assertNull(discovery.parseAnnounce("VENGAS:ANNOUNCE:lamp#AA:05:VENGAE", "10.0.0.5"));
    }

    @Test
    public void repeatedAnnounceIsDroppedFor800ms()
    {
        String announce = "VENGAS:ANNOUNCE:lamp#AA:06#a6:VENGAE";
        assertEquals("a6", discovery.parseAnnounce(announce, "10.0.0.6").get("did"));
        // At 799 ms the same announce is still dropped; one more ms makes 800 and it is accepted
        // again, so the window ends exactly at 800 ms.
        pass(799);
        assertNull(discovery.parseAnnounce(announce, "10.0.0.6"));
        pass(1);
        assertEquals("a6", discovery.parseAnnounce(announce, "10.0.0.6").get("did"));
    }

    @Test
    public void productFilterDropsOtherProducts()
    {
        // The pattern is checked against productId in both announce and find: lamp-2 passes and
        // plug is dropped.
        discovery.setProductFilter("lamp-.*");
        try
        {
            assertNull(discovery.parseAnnounce("VENGAS:ANNOUNCE:plug#AA:07#a7:VENGAE", "10.0.0.7"));
            assertNull(discovery.parseFind("VENGAS:FIND:plug#AA:08#a8:VENGAE", "10.0.0.8"));
            assertEquals("a9", discovery.parseAnnounce("VENGAS:ANNOUNCE:lamp-2#AA:09#a9:VENGAE", "10.0.0.9").get("did"));
            assertEquals("a10", discovery.parseFind("VENGAS:FIND:lamp-2#AA:10#a10:VENGAE", "10.0.0.10").get("did"));
        }
        finally
        {
            // Resetting to null in finally keeps the filter from leaking into later tests on the
            // shared instance.
            discovery.setProductFilter(null);
        }
    }

    @Test
    public void addressesAreLookedUpBothWays()
    {
        discovery.parseAnnounce("VENGAS:ANNOUNCE:lamp#AA:11#a11:VENGAE", "10.0.0.11");
        assertEquals("10.0.0.11", discovery.getAddressByDid("a11"));
        assertEquals("a11", discovery.findDidByAddress("10.0.0.11"));
        // An unknown did or address gives null rather than an exception.
        assertNull(discovery.getAddressByDid("unknown"));
        assertNull(discovery.findDidByAddress("10.0.0.250"));
    }

    @Test
    public void findRepliesReachTheFindCallback()
    {
        discovery.registerCommand("FIND", "", recorder, 1000);
        String reply = "VENGAS:FIND:lamp#AA:12#a12#S2l0Y2hlbg==:VENGAE";
        discovery.parseFind(reply, "10.0.0.12");
        // The same reply twice still yields a single callback.
        discovery.parseFind(reply, "10.0.0.12");
        assertEquals(1, calls.size());
        // Success is code 0 with message SUCCESS; deviceId is the empty target FIND was registered
        // with, and the map is checked apart.
        assertArrayEquals(new Object[] {"FIND", "", 0, "SUCCESS"}, Arrays.copyOf(calls.get(0), 4));
        HashMap<?,?> map = (HashMap<?,?>) calls.get(0)[4];
        assertEquals("lamp", map.get("productId"));
        assertEquals("a12", map.get("did"));
        assertEquals("AA:12", map.get("mac"));
        assertEquals("Kitchen", map.get("name"));
        assertEquals("10.0.0.12", map.get("ip"));
        pass(1000); // FIND stays pending until its timeout: let it end before the other tests
    }

    @Test
    public void bindReplyAnswersItsDidOnce()
    {
        // BIND is registered under the did, not an address, and the reply's first field a13
        // answers it.
        discovery.registerCommand("BIND", "a13", recorder, 1000);
        discovery.parseBind("VENGAS:BIND:a13#t13:VENGAE", "10.0.0.13");
        discovery.parseBind("VENGAS:BIND:a13#t13:VENGAE", "10.0.0.13");
        // Passing the full timeout afterwards proves an answered BIND adds no timeout call.
        pass(1000);
        assertEquals(1, calls.size());
        assertEquals("BIND", calls.get(0)[0]);
        assertEquals("a13", calls.get(0)[1]);
        assertEquals(0, calls.get(0)[2]);
        HashMap<?,?> map = (HashMap<?,?>) calls.get(0)[4];
        assertEquals("a13", map.get("did"));
        // The second field of a BIND reply becomes ticket.
        assertEquals("t13", map.get("ticket"));
        assertEquals("10.0.0.13", map.get("ip"));
    }

    @Test
    public void commandRepliesAnswerTheirCommand()
    {
        discovery.registerCommand("GET-POWER", "10.0.0.14", recorder, 1000);
        // The reply is matched to the pending command for that address, and the text between the
        // tag and VENGAE, here ON, becomes data.
        discovery.dispatchResponse("10.0.0.14", "VENGAS:POWER:ON:VENGAE");
        pass(1000);
        // Even with a timeout of 0, a reply dispatched before any time passes still answers it.
        discovery.registerCommand("GET-RGB", "10.0.0.14", recorder, 0);
        // A payload of +ERR=2 gives code -1, with the error text as both message and data.
        discovery.dispatchResponse("10.0.0.14", "VENGAS:RGB:+ERR=2:VENGAE");
        discovery.registerCommand("SOFTAP-SCAN", "192.168.1.1", recorder, 0);
        discovery.dispatchResponse("10.0.0.15", "VENGAS:SCAN:home,-40:VENGAE");

        assertEquals(3, calls.size());
        assertArrayEquals(new Object[] {"GET-POWER", "10.0.0.14", 0, "SUCCESS", "ON"}, calls.get(0));
        assertArrayEquals(new Object[] {"GET-RGB", "10.0.0.14", -1, "+ERR=2", "+ERR=2"}, calls.get(1));
        assertArrayEquals(new Object[] {"SOFTAP-SCAN", "192.168.1.1", 0, "SUCCESS", "home,-40"}, calls.get(2));
    }

    @Test
    public void unansweredCommandTimesOutOnce()
    {
        discovery.registerCommand("GET-POWER", "10.0.0.16", recorder, 500);
        // At 499 ms of a 500 ms timeout nothing has fired yet.
        pass(499);
        assertTrue(calls.isEmpty());
        pass(1000);
        assertEquals(1, calls.size());
        // A timeout gives code -3, message "timeout" and null data, only once even after 1000 more
        // ms.
        assertArrayEquals(new Object[] {"GET-POWER", "10.0.0.16", -3, "timeout", null}, calls.get(0));
    }
}
