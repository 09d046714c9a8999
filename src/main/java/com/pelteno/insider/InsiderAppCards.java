/*
 * Sends app card requests (fetch campaigns, mark read or unread, delete) through ApiClient
 * instances and posts each outcome to a callback on the main thread, and forwards view and click
 * tracking to Insider.Instance. The enabled constructor sets up three clients, a shared executor
 * and one id set per mark or delete operation. The no-argument constructor leaves these null, and
 * the request methods then report a disabled error instead of sending. Mark and delete calls add
 * their ids to a set before sending and remove them when the client calls back or setup throws, so
 * a later call skips ids whose request is still pending. Logging runs on the executor.
 */
package com.pelteno.insider;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App Cards operations for the Insider SDK.
 */
public final class InsiderAppCards {
    /**
     * Tag passed to DebugLogger for every log line written by this class.
     */
    private static final String TAG_APP_CARDS = "app_cards";

    /**
     * False only when built with the no-argument constructor; each public method checks it before
     * using the fields that constructor leaves null.
     */
    private final boolean enabled;

    /**
     * One client per kind of request, so setting a parser factory on campaignClient in
     * getCampaigns has no effect on the mark and delete clients.
     */
    private final ApiClient campaignClient;
    private final ApiClient markClient;
    private final ApiClient deleteClient;
    private final String baseUrl;

    /**
     * Used here only for logging work; the cast throws ClassCastException in the constructor if
     * the provider returns another executor type.
     */
    private final ScheduledExecutorService executor;

    /**
     * Every callback is posted through this handler, so callers always receive results on the main
     * thread.
     */
    private final Handler mainHandler;

    /**
     * Ids with a mark-as-read request pending; all access synchronizes on the set itself because
     * client callbacks may remove ids on another thread.
     */
    private final Set<String> readIds;

    /**
     * Ids with a mark-as-unread request pending; kept apart from readIds, so one id can be pending
     * as read and as unread at the same time.
     */
    private final Set<String> unreadIds;

    /**
     * Ids with a delete request pending, guarded by synchronizing on the set like the read sets.
     */
    private final Set<String> pendingDeleteIds;


    InsiderAppCards(RequestConfig config, String baseUrl) {
        enabled = true;
        campaignClient = new ApiClient(config);
        markClient = new ApiClient(config);
        deleteClient = new ApiClient(config);
        this.baseUrl = baseUrl;
        executor = (ScheduledExecutorService) ExecutorProvider.INSTANCE.getExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        readIds = new HashSet<>();
        unreadIds = new HashSet<>();
        pendingDeleteIds = new HashSet<>();
    }

    InsiderAppCards() {
        enabled = false;
        campaignClient = null;
        markClient = null;
        deleteClient = null;
        baseUrl = null;
        executor = null;
        // The handler is still created in the disabled case because the disabled error is
        // delivered through it.
        mainHandler = new Handler(Looper.getMainLooper());
        readIds = null;
        unreadIds = null;
        pendingDeleteIds = null;
    }

    // ── Get Campaigns ──────────────────────────────────────

    /**
     * Sends a request to retrieve the current app card campaigns.
     *
     * @param callback Called on the main thread with the response or an error.
     */
    public void getCampaigns(@NonNull AppCardsCampaignsCallback callback) {
        // A null callback returns silently, with no request and no error, despite the @NonNull
        // annotation.
        if (callback == null) {
            return;
        }

        if (!enabled) {
            mainHandler.post(() -> callback.onComplete(null, AppCardsException.disabled()));
            return;
        }

        // Anything thrown while building params or the request, or thrown synchronously by send,
        // is caught below and delivered as an AppCardsException.
        try {
            final JSONObject params = new JSONObject()
                    .put("insider_id", Insider.Instance.getCurrentUser().getInsiderID())
                    .put("udid", Insider.Instance.getCurrentUser().getUDID());

            final HttpRequestBuilder requestBuilder =
                    new HttpRequestBuilder(baseUrl)
                            .path("/api/v1/psinoza/messages")
                            .header("X-Timezone", TimeZone.getDefault().getID());

            final ResponseParserFactory parserFactory =
                    new ResponseParserFactory(InsiderAppCardCampaignsResponse::new);

            // Set before send so that a successful response is parsed into
            // InsiderAppCardCampaignsResponse; any other result type falls into the PARSE_ERROR
            // branch below.
            campaignClient.setResponseParserFactory(parserFactory);

            final HttpRequest httpClientRequest =
                    requestBuilder.build();

            executor.execute(() -> {
                DebugLogger.log(TAG_APP_CARDS, "Get campaigns request is sending.", params, "InsiderAppCards-getCampaigns");
                EventLogger.log(LogEvent.appCardsGetCampaigns, Log.INFO, params.toString());
            });
            // Three outcomes: an error maps through fromException, a campaigns response is
            // delivered, and any other result becomes PARSE_ERROR. Each branch posts to
            // mainHandler because the thread this lambda runs on is set by ApiClient.
            campaignClient.send(httpClientRequest, params, (__, result, e) -> {
                if (e != null) {
                    executor.execute(() ->
                            DebugLogger.log(TAG_APP_CARDS, "Get campaigns request failed.", params, "InsiderAppCards-getCampaigns")
                    );
                    mainHandler.post(() -> callback.onComplete(null, AppCardsException.fromException(e)));
                    return;
                }

                if (result instanceof InsiderAppCardCampaignsResponse) {
                    final InsiderAppCardCampaignsResponse response = (InsiderAppCardCampaignsResponse) result;

                    // The callback is posted before the response is converted to JSON for logging,
                    // so that conversion does not delay the caller.
                    mainHandler.post(() -> callback.onComplete(response, null));
                    executor.execute(() -> {
                        JSONObject responseJson = response.toJSONObject();
                        DebugLogger.log(TAG_APP_CARDS, "Successfully received campaigns response.", responseJson, "InsiderAppCards-getCampaigns");
                        EventLogger.log(LogEvent.appCardsGetCampaignsResponse, Log.INFO, responseJson.toString());
                    });
                } else {
                    executor.execute(() ->
                            DebugLogger.log(TAG_APP_CARDS, "An unexpected response was returned for the Get campaigns response.", params, "InsiderAppCards-getCampaigns")
                    );
                    mainHandler.post(() -> callback.onComplete(null,
                            new AppCardsException(AppCardsException.AppCardsExceptionCode.PARSE_ERROR,
                                    "Server returned an unexpected response format.")));
                }
            });
        } catch (Exception e) {
            mainHandler.post(() -> callback.onComplete(null, AppCardsException.fromException(e)));
        }
    }

    // ── Mark As Read ───────────────────────────────────────

    /**
     * Marks one or more app cards as read by {@code id}.
     *
     * @param ids      App card identifiers to update.
     * @param callback Called on the main thread with {@code null} on success or an error.
     */
    public void markAsRead(String[] ids, @NonNull AppCardsMarkAsReadCallback callback) {
        // Passes readIds as the pending set and true to pick the read endpoint and log events.
        updateReadState(ids, readIds, true, callback);
    }

    // ── Mark As UnRead ─────────────────────────────────────

    /**
     * Marks one or more app cards as unread by {@code id}.
     *
     * @param ids      App card identifiers to update.
     * @param callback Callback for notify requester about the data response.
     */
    public void markAsUnread(String[] ids, @NonNull AppCardsMarkAsReadCallback callback) {
        // Same flow as markAsRead, with the unread set, endpoint and log events.
        updateReadState(ids, unreadIds, false, callback);
    }

    // ── Delete Cards ─────────────────────────────────────────

    /**
     * Deletes one or more app cards by sending their {@code id}s to the server.
     *
     * @param ids      App card ids to delete.
     * @param callback Callback for notify requester about the data response.
     */
    public void delete(String[] ids, @NonNull AppCardsDeleteCallback callback) {
        // A null callback returns silently.
        if (callback == null) return;

        if (!enabled) {
            mainHandler.post(() -> callback.onComplete(AppCardsException.disabled()));
            return;
        }

        // An empty or null array fails at once with INVALID_PARAMETER, before any id is recorded
        // as pending.
        if (ids == null || ids.length == 0) {
            mainHandler.post(() -> callback.onComplete(new AppCardsException(
                    AppCardsException.AppCardsExceptionCode.INVALID_PARAMETER,
                    "App card IDs must not be null or empty.")));
            return;
        }

        // Keeps ids that are non-null, not blank and not already pending. The pending set is only
        // updated after the loop, so duplicates within one call both pass: {"a", " ", null, "a"}
        // with nothing pending yields ["a", "a"].
        final List<String> sendingIds = new ArrayList<>();
        // The check and the addAll happen under one lock, so two concurrent deletes cannot both
        // claim the same pending id.
        synchronized (pendingDeleteIds) {
            for (String id : ids) {
                if (id != null && !id.trim().isEmpty() && !pendingDeleteIds.contains(id)) {
                    sendingIds.add(id);
                }
            }
            pendingDeleteIds.addAll(sendingIds);
        }

        // If every id was blank or already pending, success is reported without sending a request.
        if (sendingIds.isEmpty()) {
            mainHandler.post(() -> callback.onComplete(null));
            return;
        }

        // Kept as a final array so both the send callback and the catch block can remove exactly
        // these ids from the pending set.
        final String[] payloadIds = sendingIds.toArray(new String[0]);
        try {
            final JSONObject params =
                    new JSONObject()
                            .put(
                                    "items",
                                    new JSONArray(payloadIds));

            final HttpRequest httpClientRequest =
                    new HttpRequestBuilder(baseUrl)
                            .path("/api/v1/psinoza/delete")
                            .header("X-Timezone", TimeZone.getDefault().getID())
                            .method("PATCH")
                            .build();
            executor.execute(() -> {
                DebugLogger.log(TAG_APP_CARDS, "Delete cards request is sending.", params, "InsiderAppCards-delete");
                EventLogger.log(LogEvent.appCardsDelete, Log.INFO, params.toString());
            });

            // Pending ids are cleared before the callback is posted, so a retry made from the
            // callback is not skipped as still pending.
            deleteClient.send(httpClientRequest, params, (__, ___, e) -> {
                synchronized (pendingDeleteIds) {
                    for (String id : payloadIds) {
                        pendingDeleteIds.remove(id);
                    }
                }

                if (e != null) {
                    mainHandler.post(() -> callback.onComplete(AppCardsException.fromException(e)));
                    executor.execute(() -> DebugLogger.log(TAG_APP_CARDS, "Delete cards request failed.", params, "InsiderAppCards-delete"));
                    return;
                }

                mainHandler.post(() -> callback.onComplete(null));
                executor.execute(() -> {
                    DebugLogger.log(TAG_APP_CARDS, "Successfully received Delete cards response.", params, "InsiderAppCards-delete");
                    EventLogger.log(LogEvent.appCardsDeleteResponse, Log.INFO, params.toString());
                });
            });
        } catch (Exception e) {
            // The ids were added to the pending set before setup failed; without this removal
            // every later delete of them would be filtered out and reported as success without a
            // request.
            synchronized (pendingDeleteIds) {
                for (String id : payloadIds) {
                    pendingDeleteIds.remove(id);
                }
            }
            mainHandler.post(() -> callback.onComplete(AppCardsException.fromException(e)));
        }
    }

    // ── Internals ───────────────────────────────────────────

    private void updateReadState(String[] ids, Set<String> inFlightIds, boolean markAsRead, @NonNull AppCardsMarkAsReadCallback callback) {
        // Shared by markAsRead and markAsUnread. inFlightIds is the caller's pending set, and
        // markAsRead chooses the endpoint, log events and log labels. A null callback returns
        // silently, and a disabled instance or an empty id array gets an error.
        if (callback == null) return;

        if (!enabled) {
            mainHandler.post(() -> callback.onComplete(AppCardsException.disabled()));
            return;
        }

        if (ids == null || ids.length == 0) {
            mainHandler.post(() -> callback.onComplete(new AppCardsException(
                    AppCardsException.AppCardsExceptionCode.INVALID_PARAMETER,
                    "App card IDs must not be null or empty.")));
            return;
        }

        // Same filtering as delete: non-null, non-blank ids that are not pending in this set, with
        // duplicates in one call all kept.
        final List<String> filteredIds = new ArrayList<>();
        synchronized (inFlightIds) {
            for (String id : ids) {
                if (id != null && !id.trim().isEmpty() && !inFlightIds.contains(id)) {
                    filteredIds.add(id);
                }
            }
            inFlightIds.addAll(filteredIds);
        }

        // Nothing left to send is reported as success without a request.
        if (filteredIds.isEmpty()) {
            mainHandler.post(() -> callback.onComplete(null));
            return;
        }

        final String[] sentIds = filteredIds.toArray(new String[0]);
        final String path = markAsRead
                ? "/api/v1/psinoza/read"
                : "/api/v1/psinoza/unread";

        final LogEvent requestLogEvent =
                markAsRead
                        ? LogEvent.appCardsMarkAsRead
                        : LogEvent.appCardsMarkAsUnRead;

        final LogEvent responseLogEvent =
                markAsRead
                        ? LogEvent.appCardsMarkAsReadResponse
                        : LogEvent.appCardsMarkAsUnReadResponse;

        final String requestActionName = markAsRead ? "read" : "unread";
        // For example, markAsRead true gives "InsiderAppCards-markAsRead", and false gives
        // "InsiderAppCards-markAsUnRead".
        final String logTag = "InsiderAppCards-markAs" + (markAsRead ? "Read" : "UnRead");

        try {
            final JSONObject params =
                    new JSONObject()
                            .put(
                                    "items",
                                    new JSONArray(sentIds));

            final HttpRequest httpClientRequest =
                    new HttpRequestBuilder(baseUrl)
                            .path(path)
                            .header("X-Timezone", TimeZone.getDefault().getID())
                            .method("PATCH")
                            .build();
            executor.execute(() -> {
                DebugLogger.log(TAG_APP_CARDS, "Mark as " + requestActionName + " request is sending.", params, logTag);
                EventLogger.log(requestLogEvent, Log.INFO, params.toString());
            });
            // Removes this call's ids from the pending set before posting the result, so the
            // caller can retry them right away.
            markClient.send(httpClientRequest, params, (__, ___, e) -> {
                synchronized (inFlightIds) {
                    for (String id : sentIds) {
                        inFlightIds.remove(id);
                    }
                }

                if (e != null) {
                    executor.execute(() -> DebugLogger.log(TAG_APP_CARDS, "Mark as " + requestActionName + " request failed.", params, logTag));
                    mainHandler.post(() -> callback.onComplete(AppCardsException.fromException(e)));
                    return;
                }

                mainHandler.post(() -> callback.onComplete(null));
                executor.execute(() -> {
                    DebugLogger.log(TAG_APP_CARDS, "Successfully received Mark as " + requestActionName + " response.", params, logTag);
                    EventLogger.log(responseLogEvent, Log.INFO, params.toString());
                });
            });
        } catch (Exception e) {
            // Undoes the pending registration when setup or send throws, otherwise these ids would
            // stay blocked in this set.
            synchronized (inFlightIds) {
                for (String id : sentIds) {
                    inFlightIds.remove(id);
                }
            }
            mainHandler.post(() -> callback.onComplete(AppCardsException.fromException(e)));
        }
    }

    // ── Track View ─────────────────────────────────────────

    /**
     * Tracks a view event for the given app card.
     *
     * @param appCard The app card that was rendered to the user.
     */
    public void view(InsiderAppCard appCard) {
        // Does nothing when disabled or given null; otherwise logs a VIEW event stamped with
        // TimeUtils.now() under the card's id.
        if (!enabled || appCard == null) return;

        Insider.Instance.logAppCard(appCard.getId(),
                new AppCardEventBuilder().build(
                        new AppCardEventBuilder.AppCardEvent(AppCardEventBuilder.AppCardEvent.EventType.VIEW, TimeUtils.now())
                )
        );
    }

    // ── Track Click ────────────────────────────────────────

    /**
     * Tracks a click event for the given app card and executes its action.
     *
     * @param appCard The app card that was clicked.
     */
    public void click(InsiderAppCard appCard) {
        if (!enabled || appCard == null) return;

        // The card's action runs before the CLICK event is logged, and a card without an action is
        // still logged.
        if (appCard.getAction() != null) {
            appCard.getAction().runAction();
        }

        Insider.Instance.logAppCard(appCard.getId(),
                new AppCardEventBuilder().build(
                        new AppCardEventBuilder.AppCardEvent(AppCardEventBuilder.AppCardEvent.EventType.CLICK, TimeUtils.now())
                )
        );
    }

    // ── Track Button Click ─────────────────────────────────

    /**
     * Tracks a click event for a button within an app card and executes the button's action.
     *
     * @param button The button that was clicked.
     */
    public void clickButton(InsiderAppCardButton button) {
        if (!enabled || button == null) return;

        if (button.getAction() != null) {
            button.getAction().runAction();
        }

        // The event is logged under the card id held by the button, with the button's own id
        // inside the event.
        Insider.Instance.logAppCard(button.getCardId(),
                new AppCardEventBuilder().build(
                        new AppCardEventBuilder.AppCardButtonEvent(button.getId(), TimeUtils.now())
                )
        );
    }
}
