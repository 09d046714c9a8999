/*
 * Enum singleton that holds the SDK state set up by init: application, partner, user, an ApiClient
 * and the content fetched from the contents endpoint. Events and app card logs gather in two lists
 * under this object's lock. When the app's UI is hidden, endSession snapshots them with the user
 * into one payload, stores it in preferences and schedules a background send. Content getters read
 * the fetched JSON by data type and selector, and some memoize the values they find. Context, user
 * and client stay null until init.
 */
package com.pelteno.insider;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point: the partner, the current user, the session's events and app card logs,
 * and the content fetched at init.
 */
public enum Insider {
    Instance;

    private static final String TAG = "Insider";
    /**
     * Seconds, given to the one RequestConfig that init shares between the ApiClient and
     * InsiderAppCards.
     */
    private static final int REQUEST_TIMEOUT_SECONDS = 30;
    private static final long SESSION_JOB_DELAY_SECONDS = 10;

    /**
     * Bound to the main looper; ApiClient answers arrive on OkHttp threads, so listener calls are
     * posted through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Memo for getContent, keyed like "ELEMENT/banner"; concurrent so getters on different threads
     * share it, and neither init nor a new contents answer empties it.
     */
    private final Map<String, Object> contentCache = new ConcurrentHashMap<>();

    /**
     * Ends the session when the app's UI is hidden.
     */
    private final ComponentCallbacks2 sessionCallbacks = new ComponentCallbacks2() {
        @Override
        public void onTrimMemory(int level) {
            // Only TRIM_MEMORY_UI_HIDDEN, sent when the app's UI leaves the screen, ends the
            // session; other levels are ignored.
            if (level == TRIM_MEMORY_UI_HIDDEN) {
                endSession();
            }
        }

        @Override
        public void onConfigurationChanged(@NonNull Configuration newConfig) {
            // Nothing depends on the configuration.
        }

        @Override
        public void onLowMemory() {
            // Handled by onTrimMemory.
        }
    };

    private volatile boolean sdkFrozen = true;
    private Application context;
    private String partnerName;
    private InsiderUser currentUser;
    private ApiClient apiClient;
    /**
     * Replaced as a whole when the answer arrives, so a reader sees either the empty object or the
     * full answer.
     */
    private volatile JSONObject content = new JSONObject();
    private volatile InsiderAppCards appCards = new InsiderAppCards();
    /**
     * Both lists are guarded by this object's monitor and are swapped for new lists rather than
     * cleared, so a list taken into a payload gets no later items.
     */
    private List<JSONObject> sessionEvents = new ArrayList<>();
    private List<JSONObject> appCardLogs = new ArrayList<>();

    public void init(Application application, String partnerName) throws JSONException {
        if (context != null) {
            context.unregisterComponentCallbacks(sessionCallbacks);
        }
        context = application;
        this.partnerName = partnerName;
        // Follows the app's debuggable flag, e.g. true for a typical debug build; commit() below
        // writes it to preferences synchronously.
        SdkConfig.debugMode =
                (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        PreferenceProvider.getInstance()
                .getPreferences(application, PreferenceName.INSIDER.getValue()).edit()
                .putBoolean(PreferenceKey.DEBUG_MODE.getValue(), SdkConfig.debugMode).commit();
        currentUser = new InsiderUser(application);
        final RequestConfig config = new RequestConfig(REQUEST_TIMEOUT_SECONDS);
        apiClient = new ApiClient(config);
        appCards = new InsiderAppCards(config, SdkConfig.baseUrl);
        // Events and card logs gathered before a re-init are dropped, under the lock the other
        // list users take.
        synchronized (this) {
            sessionEvents = new ArrayList<>();
            appCardLogs = new ArrayList<>();
        }
        // Cleared before the contents request is sent, so isSdkFrozen reports false while content
        // may still be the empty object.
        sdkFrozen = false;
        application.registerComponentCallbacks(sessionCallbacks);

        final JSONObject params = new JSONObject()
                .put("partner_name", partnerName)
                .put("udid", currentUser.getUDID());
        // No parser factory is set on this client, so result is the raw JSONObject the cast
        // expects; this runs on an OkHttp thread.
        apiClient.send(request("/api/v1/contents"), params, (__, result, e) -> {
            if (e != null) {
                // Content then stays as it was, so getters return defaults unless a value was
                // already cached.
                putException(e);
            } else {
                content = (JSONObject) result;
            }
        });
    }

    private static HttpRequest request(String path) {
        return new HttpRequestBuilder(SdkConfig.baseUrl).path(path).build();
    }

    public boolean isSdkFrozen() {
        return sdkFrozen;
    }

    public void putException(Exception exception) {
        Log.e(TAG, "SDK error", exception);
    }

    Context getContext() {
        return context;
    }

    public InsiderUser getCurrentUser() {
        return currentUser;
    }

    public InsiderAppCards getAppCards() {
        return appCards;
    }

    public InsiderEvent tagEvent(String name) {
        return new InsiderEvent(name);
    }

    /**
     * Takes the same lock as endSession's snapshot and swap, so an event lands in either the
     * current payload or the next.
     */
    synchronized void addEvent(JSONObject event) {
        sessionEvents.add(event);
    }

    void logAppCard(String cardId, JSONObject event) {
        try {
            // Changes the caller's JSONObject; a null cardId removes any "id" key instead of
            // setting one.
            event.put("id", cardId);
            synchronized (this) {
                appCardLogs.add(event);
            }
        } catch (JSONException e) {
            putException(e);
        }
    }

    public InsiderProduct createNewProduct(String productId, String name, String[] taxonomy,
            String imageUrl, double price, String currency) {
        return new InsiderProduct(productId, name, taxonomy, imageUrl, price, currency);
    }

    public void visitCartPage(InsiderProduct[] products) {
        final JSONArray productArray = new JSONArray();
        for (InsiderProduct product : products) {
            // Null entries are skipped: [a, null, b] gives a two-item products array.
            if (product != null) {
                productArray.put(product.toJSONObject());
            }
        }
        tagEvent("cart_page_view").addParameters(Map.of("products", productArray)).build();
    }

    /**
     * WithName getters read and fill the memo; WithoutCache getters read current content each time
     * and leave the memo untouched.
     */
    public boolean getContentBoolWithName(String selector, boolean defaultValue,
            ContentOptimizerDataType dataType) {
        return getContent(selector, defaultValue, Boolean.class, dataType, true);
    }

    public boolean getContentBoolWithoutCache(String selector, boolean defaultValue,
            ContentOptimizerDataType dataType) {
        return getContent(selector, defaultValue, Boolean.class, dataType, false);
    }

    public String getContentStringWithName(String selector, String defaultValue,
            ContentOptimizerDataType dataType) {
        return getContent(selector, defaultValue, String.class, dataType, true);
    }

    public String getContentStringWithoutCache(String selector, String defaultValue,
            ContentOptimizerDataType dataType) {
        return getContent(selector, defaultValue, String.class, dataType, false);
    }

    public int getContentIntWithName(String selector, int defaultValue,
            ContentOptimizerDataType dataType) {
        return getContent(selector, defaultValue, Integer.class, dataType, true);
    }

    public int getContentIntWithoutCache(String selector, int defaultValue,
            ContentOptimizerDataType dataType) {
        return getContent(selector, defaultValue, Integer.class, dataType, false);
    }

    /**
     * The value under content.&lt;data type&gt;.&lt;selector&gt; when it has the given type, else
     * the default. With the cache, the first value found for a selector and data type is kept for
     * the rest of the process.
     */
    private <T> T getContent(String selector, T defaultValue, Class<T> type,
            ContentOptimizerDataType dataType, boolean useCache) {
        final String cacheKey = dataType.name() + "/" + selector;
        // A cached value of another type, e.g. a String asked for as Boolean, falls through to a
        // fresh lookup.
        if (useCache && type.isInstance(contentCache.get(cacheKey))) {
            return type.cast(contentCache.get(cacheKey));
        }
        // The lowercased data type picks the section, e.g. CONTENT reads
        // content.optJSONObject("content").
        final JSONObject values = content.optJSONObject(dataType.name().toLowerCase(Locale.ROOT));
        final Object value = values == null ? null : values.opt(selector);
        // No conversion is made: the string "true" is not a Boolean and 1.5 is not an Integer, so
        // both give the default, as do missing keys.
        if (!type.isInstance(value)) {
            return defaultValue;
        }
        // Only values that passed the type check are cached, so a default is never memoized.
        if (useCache) {
            contentCache.putIfAbsent(cacheKey, value);
        }
        return type.cast(value);
    }

    /**
     * Sends the user's messages dated between start and end, one page of them; the listener gets
     * an empty array when the request fails.
     */
    public void getMessageCenterData(int page, Date startDate, Date endDate,
            MessageCenterData listener) throws JSONException {
        final JSONObject params = new JSONObject()
                .put("udid", currentUser.getUDID())
                .put("page", page)
                .put("start_date", startDate.getTime())
                .put("end_date", endDate.getTime());
        apiClient.send(request("/api/v1/message-center"), params, (__, result, e) -> {
            JSONArray messages = null;
            if (e != null) {
                putException(e);
            } else {
                messages = ((JSONObject) result).optJSONArray("messages");
            }
            final JSONArray received = messages == null ? new JSONArray() : messages;
            mainHandler.post(() -> listener.loadMessageCenterData(received));
        });
    }

    /**
     * Stores the session's payload, starts a new session and hands the payload to the background
     * sender.
     */
    private void endSession() {
        try {
            final JSONObject payload;
            synchronized (this) {
                payload = new JSONObject()
                        .put("partner_name", partnerName)
                        .put("user", currentUser.toJSONObject())
                        .put("events", new JSONArray(sessionEvents))
                        .put("app_card_logs", new JSONArray(appCardLogs));
                sessionEvents = new ArrayList<>();
                appCardLogs = new ArrayList<>();
            }
            // commit() writes the payload synchronously before a sender is scheduled; a later
            // session overwrites a payload still stored under this key.
            PreferenceProvider.getInstance()
                    .getPreferences(context, PreferenceName.INSIDER.getValue()).edit()
                    .putString(PreferenceKey.STORED_LATEST_SESSION_DATA.getValue(),
                            payload.toString())
                    .commit();
            // WorkManager is used when the app has initialized it; otherwise the job service is
            // scheduled with the fixed delay.
            if (WorkManager.isInitialized()) {
                SessionPayloadWorker.enqueue(context);
            } else {
                SessionPayloadJobService.scheduleJob(context, SESSION_JOB_DELAY_SECONDS);
            }
        } catch (Exception e) {
            putException(e);
        }
    }
}
