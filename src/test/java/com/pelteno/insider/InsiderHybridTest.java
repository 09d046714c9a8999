/*
 * Tests the InsiderHybrid bridge end to end: init with an activity, conversion of map and list
 * arguments into events, user attributes and products, content reads with and without the name
 * cache, message-center paging and JSON-to-Map conversion. Each setUp sets a GMT+2 default zone,
 * starts a server on freshly read data, builds an activity and inits, then waits until the
 * uncached banner title arrives. Most checks read the payload stored when the UI is hidden,
 * through endSession.
 */
package com.pelteno.insider;

import static com.pelteno.insider.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.pelteno.insiderhybrid.InsiderHybrid;
import com.pelteno.insiderhybrid.InsiderHybridUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class InsiderHybridTest {
    private Activity activity;
    private JSONObject data;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // All expected epoch values are UTC instants of the "Z" strings. A parse that used the
        // local zone would be off by two hours and fail.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        data = TestSupport.data();
        server = TestSupport.startServer(data);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Waiting here means every test starts with the server's content already fetched.
        initAndAwaitContent("Winter sale");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The content fetch is asynchronous, so this polls the uncached read until it returns the
     * expected title, or times out after 10 seconds.
     */
    private void initAndAwaitContent(String bannerTitle) throws InterruptedException {
        InsiderHybrid.initWithActivity(activity, "partner");
        await(() -> bannerTitle.equals(InsiderHybrid.getContentStringWithoutCache("banner_title", "", 0)));
    }

    private JSONObject endSession() throws Exception {
        return TestSupport.endSession(activity.getApplication());
    }

    /**
     * Gives a mutable ArrayList, the list type these tests pass to the bridge.
     */
    private static ArrayList<Object> list(Object... items) {
        return new ArrayList<>(List.of(items));
    }

    /**
     * Builds the map shape that convertArrayToInsiderProductArray reads: required keys under
     * productMustMap and optional keys under productOptMap.
     */
    private static Map<String, Object> productObject(Map<String, Object> must, Map<String, Object> optional) {
        final Map<String, Object> product = new HashMap<>();
        product.put("productMustMap", must);
        product.put("productOptMap", optional);
        return product;
    }

    /**
     * These six keys make a valid product. Dropping currency makes createProduct give null, as
     * malformedInputsFallBack shows.
     */
    private static Map<String, Object> requiredProductKeys() {
        final Map<String, Object> must = new HashMap<>();
        must.put("product_id", "p-1");
        must.put("name", "Boot");
        must.put("taxonomy", list("shoes", "winter"));
        must.put("image_url", "https://example.com/boot.png");
        must.put("unit_price", 49.5);
        must.put("currency", "EUR");
        return must;
    }

    @Test
    public void initKeepsTheUsersIdsAndFetchesContent() throws Exception {
        // setUp's init has already run, so the SDK is not frozen.
        assertFalse(Insider.Instance.isSdkFrozen());
        final String insiderId = Insider.Instance.getCurrentUser().getInsiderID();
        final String udid = Insider.Instance.getCurrentUser().getUDID();
        assertFalse(insiderId.equals(udid));

        // A second init must keep both ids rather than create new ones, and the stored payload's
        // udid must match.
        InsiderHybrid.initWithActivity(activity, "partner");
        assertEquals(insiderId, Insider.Instance.getCurrentUser().getInsiderID());
        assertEquals(udid, Insider.Instance.getCurrentUser().getUDID());
        assertEquals(udid, endSession().getJSONObject("user").getString("udid"));
    }

    @Test
    public void tagEventKeepsEveryAttribute() throws Exception {
        final Map<String, Object> attributes = new HashMap<>();
        attributes.put("color", "red");
        attributes.put("gift", true);
        attributes.put("count", 3);
        attributes.put("price", 9.5);
        // This ISO string is stored as epoch millis: 2024-01-02T03:04:05.678Z gives 1704164645678,
        // whatever the default zone.
        attributes.put("ordered_at", "2024-01-02T03:04:05.678Z");
        attributes.put("sizes", list("S", "M"));
        attributes.put("scores", list(1, 2.5));
        // Mixed-type lists keep each element's own type, giving ["a",1].
        attributes.put("mixed", list("a", 1));
        InsiderHybrid.tagEvent("purchase", attributes);

        final JSONObject event = endSession().getJSONArray("events").getJSONObject(0);
        assertEquals("purchase", event.getString("event_name"));
        final JSONObject params = event.getJSONObject("event_params");
        assertEquals("red", params.getString("color"));
        assertTrue(params.getBoolean("gift"));
        assertEquals(3, params.getInt("count"));
        assertEquals(9.5, params.getDouble("price"), 0);
        // Worked value: 1704067200 s is 2024-01-01T00:00Z. Add 86400 for one day and 11045 for
        // 03:04:05 to get 1704164645 s, plus 678 ms.
        assertEquals(1704164645678L, params.getLong("ordered_at"));
        assertEquals("[\"S\",\"M\"]", params.getJSONArray("sizes").toString());
        assertEquals("[1,2.5]", params.getJSONArray("scores").toString());
        assertEquals("[\"a\",1]", params.getJSONArray("mixed").toString());
    }

    @Test
    public void userAttributesAreKept() throws Exception {
        final String date = "1990-05-06T07:08:09.010Z";
        // The same instant as the date string, in UTC epoch millis, which the birthday and custom
        // date attribute must both carry.
        final long millis = 641977689010L;
        // The assertion below shows that gender value 1 is stored as "female".
        InsiderHybrid.setGender(1);
        InsiderHybrid.setBirthday(date);
        InsiderHybrid.setCustomAttributeWithDate("first_visit", date);

        final JSONObject user = endSession().getJSONObject("user");
        assertEquals("female", user.getString("gender"));
        assertEquals(millis, user.getLong("birthday"));
        assertEquals(millis, user.getLong("first_visit"));
    }

    @Test
    public void productsAndCartPageCarryTheirKeys() throws Exception {
        final Map<String, Object> optional = new HashMap<>();
        optional.put("groupcode", "g-1");
        optional.put("ge", "unisex");
        optional.put("iis", true);
        optional.put("quantity", 2);
        optional.put("sale_price", 39.5);
        optional.put("tags", list("new"));
        optional.put("material", "leather");
        // The second object has only product_id and a null optional map, so its array slot comes
        // back null.
        final ArrayList<Map<String, Object>> objects = new ArrayList<>(List.of(
                productObject(requiredProductKeys(), optional),
                productObject(Map.of("product_id", "p-2"), null)));

        // The conversion keeps one slot per input, so the array length is 2 even though one slot
        // is null.
        final InsiderProduct[] products = InsiderHybrid.convertArrayToInsiderProductArray(objects);
        assertEquals(2, products.length);
        assertNull(products[1]);
        final JSONObject product = products[0].toJSONObject();
        assertEquals("p-1", product.getString("product_id"));
        assertEquals("[\"shoes\",\"winter\"]", product.getJSONArray("taxonomy").toString());
        assertEquals(49.5, product.getDouble("unit_price"), 0);
        assertEquals("g-1", product.getString("groupcode"));
        assertEquals("unisex", product.getString("ge"));
        assertTrue(product.getBoolean("iis"));
        assertEquals(2, product.getInt("quantity"));
        assertEquals(39.5, product.getDouble("sale_price"), 0);
        assertEquals("[\"new\"]", product.getJSONArray("tags").toString());
        assertEquals("leather", product.getString("material"));

        // The cart event carries only the valid product, and its JSON equals the converted
        // product's JSON.
        InsiderHybrid.visitCartPage(objects);
        final JSONObject event = endSession().getJSONArray("events").getJSONObject(0);
        assertEquals("cart_page_view", event.getString("event_name"));
        final JSONArray cart = event.getJSONObject("event_params").getJSONArray("products");
        assertEquals(1, cart.length());
        assertEquals(product.toString(), cart.getJSONObject(0).toString());
    }

    @Test
    public void contentIsReadFromTheServerAndCachedByName() throws Exception {
        assertEquals("Winter sale", InsiderHybrid.getContentStringWithName("banner_title", "", 0));
        assertTrue(InsiderHybrid.getContentBoolWithName("show_banner", false, 0));
        assertEquals(2, InsiderHybrid.getContentIntWithName("columns", 0, 1));
        assertEquals(12, InsiderHybrid.getContentIntWithoutCache("max_items", 0, 0));
        assertFalse(InsiderHybrid.getContentBoolWithoutCache("highlight", true, 1));
        // A string-valued name read as an int gives the default 7, and a name the server lacks
        // gives "none".
        assertEquals(7, InsiderHybrid.getContentIntWithoutCache("banner_title", 7, 0));
        assertEquals("none", InsiderHybrid.getContentStringWithoutCache("button_text", "none", 0));

        // ApiServer keeps this same JSONObject and answers each contents request from it, so the
        // change is served on the next fetch.
        data.getJSONObject("content").getJSONObject("content").put("banner_title", "Spring sale");
        initAndAwaitContent("Spring sale");
        // The by-name read still gives the first value after the new content arrived, showing it
        // is answered from the cache.
        assertEquals("Winter sale", InsiderHybrid.getContentStringWithName("banner_title", "", 0));
    }

    @Test
    public void messageCenterPagesMessagesBetweenDates() throws Exception {
        // Thirty messages dated 0, 1000 … 29000 ms. The range 2000 to 24000 includes m2 to m24,
        // which is 23 messages. Pages of 20 give page 1 starting at m2 with 20 items and page 2
        // starting at m22 with 3 items.
        final JSONArray messages = new JSONArray();
        for (int i = 0; i < 30; i++) {
            messages.put(new JSONObject().put("id", "m" + i).put("date", 1000L * i));
        }
        data.put("messages", messages);

        final List<Integer> pageSizes = new ArrayList<>();
        for (int page = 1; page <= 2; page++) {
            final CompletableFuture<JSONArray> received = new CompletableFuture<>();
            InsiderHybrid.getMessageCenterData(page, 2000, 24000, result -> {
                // The result must be delivered on the main thread.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                received.complete(result);
            });
            final JSONArray result = await(received);
            pageSizes.add(result.length());
            assertEquals(page == 1 ? "m2" : "m22", result.getJSONObject(0).getString("id"));
        }
        assertEquals(List.of(20, 3), pageSizes);
    }

    @Test
    public void jsonTreesBecomeMapsAndLists() throws Exception {
        final JSONObject json = new JSONObject(
                "{\"s\":\"x\",\"b\":true,\"i\":1,\"d\":1.5,\"l\":12345678901,\"n\":null,\"o\":{\"k\":[1,\"a\",[true]]}}");
        final Map<String, Object> map = InsiderHybridUtils.convertJSONObjectToMap(json);
        assertEquals("x", map.get("s"));
        assertEquals(true, map.get("b"));
        assertEquals(1, map.get("i"));
        assertEquals(1.5, map.get("d"));
        assertEquals("12345678901", map.get("l"));
        assertEquals("null", map.get("n"));
        assertEquals(Map.of("k", List.of(1, "a", List.of(true))), map.get("o"));
    }

    @Test
    public void malformedInputsFallBack() throws Exception {
        final Map<String, Object> missingCurrency = requiredProductKeys();
        missingCurrency.remove("currency");
        assertNull(InsiderHybrid.createProduct(missingCurrency, null));

        // With 2 as the last argument, the default comes back even for a name the cached content
        // has.
        assertEquals("fallback", InsiderHybrid.getContentStringWithName("banner_title", "fallback", 2));

        // A date without a time part is dropped, so the user payload has no last_visit key.
        InsiderHybrid.setCustomAttributeWithDate("last_visit", "2024-01-02");
        assertFalse(endSession().getJSONObject("user").has("last_visit"));
    }
}
