/*
 * Drives the app-card calls of Insider against an in-process ApiServer and checks both the errors
 * reported to callbacks and the card list the server then returns. Each setUp builds a new server
 * from the data file and points SdkConfig.baseUrl at it, so cards changed in one test are restored
 * for the next, while Insider's own state carries over between tests. Callbacks arrive
 * asynchronously, so each one completes a CompletableFuture that TestSupport.await reads while
 * running the main looper. View and click logs are read back from the payload stored when the UI
 * is hidden.
 */
package com.pelteno.insider;

import static com.pelteno.insider.AppCardsException.AppCardsExceptionCode.DISABLED;
import static com.pelteno.insider.AppCardsException.AppCardsExceptionCode.INVALID_PARAMETER;
import static com.pelteno.insider.AppCardsException.AppCardsExceptionCode.REQUEST_FAILED;
import static com.pelteno.insider.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;

/**
 * Insider is one per process, and each test class runs in a process of its own: the calls made
 * before init run first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppCardsTest {
    private Application application;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // data() re-reads the file on each call, so read flags and deletions from an earlier test
        // are gone. The new port also replaces SdkConfig.baseUrl.
        server = TestSupport.startServer(TestSupport.data());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Wraps the callback call in a future and blocks until it is done. A fetch here is expected to
     * succeed, so any error fails the assertion.
     */
    private static InsiderAppCardCampaignsResponse fetch(InsiderAppCards cards) throws Exception {
        final CompletableFuture<InsiderAppCardCampaignsResponse> response = new CompletableFuture<>();
        cards.getCampaigns((result, error) -> {
            assertNull(error);
            response.complete(result);
        });
        return await(response);
    }

    /** The ids of the fetched cards, each followed by its read flag. */
    private static List<String> cardStates(InsiderAppCards cards) throws Exception {
        // The order is the order of the server's answer, for example card-1, card-2, card-3 for
        // the unchanged data file.
        final JSONArray data = fetch(cards).toJSONObject().getJSONArray("data");
        final List<String> states = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            states.add(data.getJSONObject(i).getString("id") + ":" + data.getJSONObject(i).getBoolean("read"));
        }
        return states;
    }

    @Test
    public void appCardsBeforeInitAreDisabled() throws Exception {
        // With NAME_ASCENDING, this test sorts first, so init has not run yet in this process and
        // every call reports DISABLED.
        final InsiderAppCards cards = Insider.Instance.getAppCards();
        final CompletableFuture<AppCardsException> campaigns = new CompletableFuture<>();
        final CompletableFuture<AppCardsException> read = new CompletableFuture<>();
        final CompletableFuture<AppCardsException> delete = new CompletableFuture<>();
        cards.getCampaigns((response, error) -> campaigns.complete(error));
        cards.markAsRead(new String[] {"card-1"}, read::complete);
        cards.delete(new String[] {"card-1"}, delete::complete);

        assertEquals(DISABLED, await(campaigns).getCode());
        assertEquals(DISABLED, await(read).getCode());
        assertEquals(DISABLED, await(delete).getCode());
    }

    @Test
    public void cardsAreFetchedMarkedDeletedAndTracked() throws Exception {
        // The fetched states below match the data file: only card-2 starts out read.
        Insider.Instance.init(application, "partner");
        final InsiderAppCards cards = Insider.Instance.getAppCards();
        assertEquals(List.of("card-1:false", "card-2:true", "card-3:false"), cardStates(cards));

        final CompletableFuture<AppCardsException> read = new CompletableFuture<>();
        cards.markAsRead(new String[] {"card-1"}, read::complete);
        assertNull(await(read));
        assertEquals("card-1:true", cardStates(cards).get(0));

        final CompletableFuture<AppCardsException> unread = new CompletableFuture<>();
        // Marking card-2 unread clears the read flag it had in the file, and marking card-1 undoes
        // the earlier markAsRead.
        cards.markAsUnread(new String[] {"card-1", "card-2"}, unread::complete);
        assertNull(await(unread));
        assertEquals(List.of("card-1:false", "card-2:false", "card-3:false"), cardStates(cards));

        final CompletableFuture<AppCardsException> delete = new CompletableFuture<>();
        cards.delete(new String[] {"card-2"}, delete::complete);
        assertNull(await(delete));
        // After the delete, card-2 is gone from the server's list and card-3 follows card-1.
        assertEquals(List.of("card-1:false", "card-3:false"), cardStates(cards));

        // After the delete, the first card of a new fetch is card-1, so all three logs below carry
        // its id.
        final InsiderAppCard card = fetch(cards).getAppCards().get(0);
        cards.view(card);
        cards.click(card);
        // The card click and the button click each start a VIEW activity on their own URL.
        cards.clickButton(card.getButtons().get(0));

        // Robolectric hands back the latest started activity first.
        final Intent buttonIntent = shadowOf(application).getNextStartedActivity();
        // Because the latest start comes first, this is the button's URL, and the next one read is
        // the card's own URL.
        assertEquals(Intent.ACTION_VIEW, buttonIntent.getAction());
        assertEquals("https://example.com/shop", buttonIntent.getDataString());
        assertEquals("https://example.com/sale", shadowOf(application).getNextStartedActivity().getDataString());

        // The stored payload lists the logs in call order. optString gives an empty string where
        // no button_id exists, which leaves the trailing space in "card-1 view ".
        final JSONArray logs = TestSupport.endSession(application).getJSONArray("app_card_logs");
        assertEquals(3, logs.length());
        final List<String> logged = new ArrayList<>();
        for (int i = 0; i < logs.length(); i++) {
            final JSONObject log = logs.getJSONObject(i);
            logged.add(log.getString("id") + " " + log.getString("type") + " " + log.optString("button_id"));
        }
        assertEquals(List.of("card-1 view ", "card-1 click ", "card-1 click button-1"), logged);
    }

    @Test
    public void invalidIdsAndUnreachableServerFail() throws Exception {
        // init runs again in the same process after the previous test. The fresh server still
        // shows the file's states.
        Insider.Instance.init(application, "partner");
        final InsiderAppCards cards = Insider.Instance.getAppCards();
        final CompletableFuture<AppCardsException> read = new CompletableFuture<>();
        final CompletableFuture<AppCardsException> unread = new CompletableFuture<>();
        final CompletableFuture<AppCardsException> delete = new CompletableFuture<>();
        // A null array and empty arrays are refused as INVALID_PARAMETER, and the state check that
        // follows shows none of them changed the server's cards.
        cards.markAsRead(null, read::complete);
        cards.markAsUnread(new String[0], unread::complete);
        cards.delete(new String[0], delete::complete);
        assertEquals(INVALID_PARAMETER, await(read).getCode());
        assertEquals(INVALID_PARAMETER, await(unread).getCode());
        assertEquals(INVALID_PARAMETER, await(delete).getCode());
        assertEquals(List.of("card-1:false", "card-2:true", "card-3:false"), cardStates(cards));

        // baseUrl still points at the now-closed port, so the fetch fails with REQUEST_FAILED.
        server.stop();
        final CompletableFuture<AppCardsException> campaigns = new CompletableFuture<>();
        cards.getCampaigns((response, error) -> campaigns.complete(error));
        assertEquals(REQUEST_FAILED, await(campaigns).getCode());
    }
}
