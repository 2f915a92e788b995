/*
 * Tests AylaDSSv2ServiceManager against the local HTTP server in the cloud field. That server
 * keeps filters and MQTT credentials per bearer token and enforces the quotas given in setUp. Each
 * test hands the manager one Outcome as both success and error listener. It then checks that
 * Outcome's result or error, and what the server really stored, read back with
 * cloud.filtersOf(TOKEN). setUp starts the server first, so its base URL can go into the settings
 * passed to MiteNia.initialize before the session and manager are built. A new server is made per
 * test, so no filter or credential carries over between tests.
 */
package com.mitenia.aylasdk.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaSessionManager;
import com.mitenia.aylasdk.AylaSystemSettings;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.Outcome;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttCreateFilter;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttCredentials;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttGetFilter;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttGetFilterRes;
import com.mitenia.aylasdk.mqtt.data.AylaDSSv2Filter;
import com.mitenia.aylasdk.mqtt.data.AylaDSSv2Limitation;
import com.mitenia.aylasdk.mqtt.data.AylaDeleteMultipleFiltersRes;
import com.mitenia.aylasdk.mqtt.data.FilterCondition;
import com.mitenia.aylasdk.mqtt.data.IFilterCondition;
import com.mitenia.aylasdk.util.ServiceUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.cloud.EventProcessorStandIn;

@RunWith(RobolectricTestRunner.class)
public class AylaDSSv2ServiceManagerTest {
    /**
     * The server keys each user's state by the bearer token string, so filtersOf must be called
     * with this same value to see what this session created.
     */
    private static final String TOKEN = "token-of-alice";
    /**
     * Every condition built here uses this event list, and the first test checks that it reaches
     * the server unchanged.
     */
    private static final List<String> EVENTS = List.of("datapoint");

    private EventProcessorStandIn cloud;
    private AylaSessionManager session;
    private AylaDSSv2ServiceManager manager;

    @Before
    public void setUp() throws Exception {
        // 5 filters, 2 conditions a filter, 2 DSNs and 2 properties a condition.
        cloud = new EventProcessorStandIn(new AylaDSSv2Limitation("app", "oem", 5, 2, 2, 2, 2, 2, 1, true));
        AylaSystemSettings settings = new AylaSystemSettings();
        settings.context = RuntimeEnvironment.getApplication();
        // Points the mdssv2 service at the loopback server's random port, so every manager request
        // in these tests goes there.
        settings.serviceUrls.put(ServiceUrls.CloudService.mdssv2, cloud.baseUrl());
        MiteNia.initialize(settings);
        session = new AylaSessionManager(TOKEN);
        manager = new AylaDSSv2ServiceManager(session);
    }

    @After
    public void tearDown() {
        // Frees the port; without this each test would leave a running server behind.
        cloud.stop();
    }

    /**
     * Wraps one DSN condition in the list-based createFilter overload and returns every filter it
     * produced, which can be more than one when the condition breaks the per-filter quotas.
     */
    private List<AylaDSSv2Filter> create(String name, List<String> dsns, List<String> properties) {
        Outcome<List<AylaDSSv2Filter>> created = new Outcome<>();
        manager.createFilter(name, "test filter",
                List.of(new IFilterCondition.AylaDsnFilterCondition(dsns, properties, EVENTS)), created, created);
        return created.result();
    }

    @Test
    public void createFilterWithinQuotasCreatesOneFilter() {
        // Two DSNs and one property fit within the two-DSN, two-property condition quotas, so the
        // manager is expected to send a single filter with a single condition.
        List<AylaDSSv2Filter> created = create("kitchen", List.of("DSN1", "DSN2"), List.of("temp"));

        assertEquals(1, created.size());
        assertTrue(created.get(0).isActive);
        List<AylaDSSv2Filter> stored = cloud.filtersOf(TOKEN);
        assertEquals(1, stored.size());
        assertEquals(created.get(0).filterUuid, stored.get(0).filterUuid);
        // Checks that the DSN order given is the order stored.
        assertEquals(List.of("DSN1", "DSN2"), stored.get(0).filterConditions.get(0).dsn);
        assertEquals(EVENTS, stored.get(0).filterConditions.get(0).eventType);
    }

    @Test
    public void createFilterSplitsWhatThePerFilterQuotasDoNotHold() {
        List<String> dsns = List.of("D1", "D2", "D3", "D4", "D5");
        List<String> properties = List.of("p1", "p2", "p3");
        // 3 DSN chunks x 2 property chunks = 6 conditions, 2 a filter: 3 filters.
        List<AylaDSSv2Filter> created = create("house", dsns, properties);

        // With 5 DSNs in chunks of 2 (2, 2, 1) and 3 properties in chunks of 2 (2, 1), the 6
        // conditions fill 3 filters of 2 each.
        assertEquals(3, created.size());
        // Collects every DSN/property pair stored across all filters; add returning false would
        // mean a pair was sent twice.
        Set<String> pairs = new HashSet<>();
        for (AylaDSSv2Filter filter : cloud.filtersOf(TOKEN)) {
            assertEquals("house", filter.name);
            // 6 conditions split into exactly 2 per filter, so no filter is left short.
            assertEquals(2, filter.filterConditions.size());
            for (FilterCondition condition : filter.filterConditions) {
                for (String dsn : condition.dsn) {
                    for (String property : condition.propertyNames) {
                        assertTrue(pairs.add(dsn + "/" + property));
                    }
                }
            }
        }
        // 5 DSNs times 3 properties gives 15 pairs; together with the no-duplicate check, this
        // proves every pair was stored exactly once.
        assertEquals(15, pairs.size());
    }

    @Test
    public void readListsWithoutTheSdkFilterAndGetsByIdAndByName() {
        String mine = create("mine", List.of("DSN1"), List.of("temp")).get(0).filterUuid;
        // A filter named after the SDK package, with an empty DSN list, which the server accepts
        // because it only limits list length.
        create("com.mitenia.aylasdk", List.of(), List.of("temp"));
        assertEquals(2, cloud.filtersOf(TOKEN).size());

        Outcome<AylaDSMqttGetFilterRes> list = new Outcome<>();
        manager.getFilters(list, list);
        // The server holds 2 filters, but the manager's listing is expected to leave out the one
        // carrying the SDK name.
        assertEquals(1, list.result().filters.size());
        assertEquals(mine, list.result().filters.get(0).filter.filterUuid);

        Outcome<AylaDSMqttGetFilter> byId = new Outcome<>();
        manager.getFilterByFilterId(mine, byId, byId);
        assertEquals("mine", byId.result().filter.name);

        Outcome<AylaDSMqttGetFilterRes> byName = new Outcome<>();
        // Lookup by name is expected to return the SDK filter even though the plain listing hides
        // it.
        manager.getFilterByFilterName("com.mitenia.aylasdk", byName, byName);
        assertEquals(1, byName.result().filters.size());
        assertNotEquals(mine, byName.result().filters.get(0).filter.filterUuid);
    }

    @Test
    public void updateFilterChangesItOnTheServer() {
        AylaDSSv2Filter filter = create("old", List.of("DSN1"), List.of("temp")).get(0);
        filter.name = "new";
        // Replaces both DSN and property, so the stored condition can be told apart from the
        // original.
        filter.filterConditions = List.of(new FilterCondition().dsnFilterCondition(List.of("DSN9"), List.of("hum"), EVENTS));

        Outcome<AylaDSMqttCreateFilter> updated = new Outcome<>();
        manager.updateFilter(filter.filterUuid, filter, updated, updated);

        assertEquals("new", updated.result().filter.name);
        // The manager is expected to leave clientType unset on the caller's filter object when it
        // sends the update.
        assertNull(filter.clientType);
        AylaDSSv2Filter stored = cloud.filtersOf(TOKEN).get(0);
        assertEquals("new", stored.name);
        assertEquals(List.of("DSN9"), stored.filterConditions.get(0).dsn);
        assertEquals(List.of("hum"), stored.filterConditions.get(0).propertyNames);
    }

    @Test
    public void deleteOneFilterThenSeveral() {
        AylaDSSv2Filter a = create("a", List.of("DSN1"), List.of("temp")).get(0);
        AylaDSSv2Filter b = create("b", List.of("DSN2"), List.of("temp")).get(0);
        AylaDSSv2Filter c = create("c", List.of("DSN3"), List.of("temp")).get(0);

        Outcome<AylaAPIRequest.EmptyResponse> one = new Outcome<>();
        manager.deleteFilter(a, one, one);
        // The server answers a single delete with 204 and no body, which the manager is expected
        // to turn into an EmptyResponse.
        assertTrue(one.result() instanceof AylaAPIRequest.EmptyResponse);
        assertEquals(2, cloud.filtersOf(TOKEN).size());

        Outcome<AylaDeleteMultipleFiltersRes> several = new Outcome<>();
        manager.deleteFilters(List.of(b, c), several, several);
        // The server builds this message by joining, in request order, the ids it actually
        // removed; b before c therefore fixes the expected text.
        assertEquals("Deleted filters " + b.filterUuid + "," + c.filterUuid, several.result().message);
        assertTrue(cloud.filtersOf(TOKEN).isEmpty());
    }

    @Test
    public void credentialsGetANewPasswordEachTimeAndAreSavedInTheCache() {
        Outcome<AylaDSMqttCredentials> first = new Outcome<>();
        // Fetched before any filter exists, so isFilterAvailable must be false; the create that
        // follows makes it true for the second call.
        manager.getMqttCredentials(first, first);
        create("mine", List.of("DSN1"), List.of("temp"));
        Outcome<AylaDSMqttCredentials> second = new Outcome<>();
        manager.getMqttCredentials(second, second);

        assertEquals(first.result().credentials.clientId, second.result().credentials.clientId);
        // The server keeps one client id per user but issues a new password on every credentials
        // call.
        assertNotEquals(first.result().credentials.password, second.result().credentials.password);
        assertFalse(first.result().credentials.isFilterAvailable);
        assertTrue(second.result().credentials.isFilterAvailable);

        // Serialised with the SDK's own Gson, so the string saved to the cache can be compared to
        // the expected one exactly.
        String saved = MiteNia.sharedInstance().getGson().toJson(second.result());
        manager.saveMqttCredentialsDetails(saved);
        assertEquals(saved, session.getCache().getData(AylaDSSv2Service.KEY_DSSV2_SUBSCRIPTION));

        Outcome<AylaDSSv2Limitation> quotas = new Outcome<>();
        manager.getLimitationsForCreateFilter(quotas, quotas);
        // These values echo the limitation given to the server in setUp.
        assertEquals(5, quotas.result().maxFilters);
        assertEquals(2, quotas.result().maxFilterConditions);
        assertEquals("oem", quotas.result().oemId);
    }

    @Test
    public void preconditionErrorsAreReportedAndNothingIsSent() {
        FilterCondition condition = new FilterCondition().dsnFilterCondition(List.of("DSN1"), List.of("temp"), EVENTS);
        Outcome<AylaDSMqttCreateFilter> blankName = new Outcome<>();
        // A name of only a space counts as blank; the call is expected to return null and report a
        // Precondition error without sending anything.
        assertNull(manager.createFilter(new AylaDSMqttCreateFilter(new AylaDSSv2Filter(" ", "", List.of(condition))), blankName, blankName));
        assertEquals(AylaError.ErrorType.Precondition, blankName.error().getErrorType());

        Outcome<AylaDSMqttCreateFilter> noConditions = new Outcome<>();
        assertNull(manager.createFilter(new AylaDSMqttCreateFilter(new AylaDSSv2Filter("a", "", List.of())), noConditions, noConditions));
        assertEquals(AylaError.ErrorType.Precondition, noConditions.error().getErrorType());

        Outcome<AylaDSMqttGetFilter> blankId = new Outcome<>();
        assertNull(manager.getFilterByFilterId("", blankId, blankId));
        assertEquals(AylaError.ErrorType.Precondition, blankId.error().getErrorType());

        Outcome<AylaDeleteMultipleFiltersRes> emptyList = new Outcome<>();
        // Called on AylaDSSv2Service directly, so the empty-list check is tested below the
        // manager.
        assertNull(new AylaDSSv2Service(session).deleteFilters(List.of(), emptyList, emptyList));
        assertEquals(AylaError.ErrorType.Precondition, emptyList.error().getErrorType());

        // Confirms that none of the rejected calls stored a filter on the server.
        assertTrue(cloud.filtersOf(TOKEN).isEmpty());
    }

    @Test
    public void theManagerNeverDeletesTheSdkFilter() {
        AylaDSSv2Filter sdk = create("com.mitenia.aylasdk", List.of(), List.of("temp")).get(0);
        AylaDSSv2Filter mine = create("mine", List.of("DSN1"), List.of("temp")).get(0);

        Outcome<AylaAPIRequest.EmptyResponse> one = new Outcome<>();
        // Deleting the filter with the SDK name is refused locally with an Internal error, and no
        // request is returned.
        assertNull(manager.deleteFilter(sdk, one, one));
        assertEquals(AylaError.ErrorType.Internal, one.error().getErrorType());

        Outcome<AylaDeleteMultipleFiltersRes> onlySdk = new Outcome<>();
        assertNull(manager.deleteFilters(List.of(sdk), onlySdk, onlySdk));
        assertEquals(AylaError.ErrorType.Internal, onlySdk.error().getErrorType());

        Outcome<AylaDeleteMultipleFiltersRes> mixed = new Outcome<>();
        manager.deleteFilters(List.of(sdk, mine), mixed, mixed);
        // In a mixed list the SDK filter is dropped and the rest are still deleted, so the message
        // names only mine.
        assertEquals("Deleted filters " + mine.filterUuid, mixed.result().message);
        List<AylaDSSv2Filter> left = cloud.filtersOf(TOKEN);
        assertEquals(1, left.size());
        assertEquals(sdk.filterUuid, left.get(0).filterUuid);
    }

    @Test
    public void serverErrorsReachTheErrorListener() {
        create("three", List.of("D1", "D2", "D3", "D4", "D5"), List.of("p1", "p2", "p3"));

        // Room for 2 more filters: the third of the chain is refused and the chain stops.
        Outcome<List<AylaDSSv2Filter>> overQuota = new Outcome<>();
        // The first create left 3 of the 5 allowed filters, and this chain needs 3 more. The
        // server answers 422 for the third, and that error is expected to reach the listener as a
        // ServerError.
        manager.createFilter("three more", "", List.of(new IFilterCondition.AylaDsnFilterCondition(
                List.of("D1", "D2", "D3", "D4", "D5"), List.of("p1", "p2", "p3"), EVENTS)), overQuota, overQuota);
        AylaError error = overQuota.error();
        assertEquals(AylaError.ErrorType.ServerError, error.getErrorType());
        // The server's error code is expected to reach the error message; the message is passed to
        // assertTrue so a failure shows it.
        assertTrue(error.getMessage(), error.getMessage().contains("CMQTT-422"));
        assertEquals(5, cloud.filtersOf(TOKEN).size());

        Outcome<AylaDSMqttGetFilter> unknown = new Outcome<>();
        // The server answers an unknown id with 404, which the manager is expected to report with
        // a message beginning with the HTTP status.
        manager.getFilterByFilterId("no-such-filter", unknown, unknown);
        assertTrue(unknown.error().getMessage().startsWith("HTTP 404"));
    }
}
