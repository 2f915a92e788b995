package com.mitenia.aylasdk.mqtt;

import static com.mitenia.aylasdk.Outcome.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.mitenia.aylasdk.AylaDSManager;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaSessionManager;
import com.mitenia.aylasdk.AylaSystemSettings;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.Outcome;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttCreateFilter;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttCredentials;
import com.mitenia.aylasdk.mqtt.data.AylaDSSv2Filter;
import com.mitenia.aylasdk.mqtt.data.AylaDSSv2Limitation;
import com.mitenia.aylasdk.mqtt.data.AylaDeleteMultipleFiltersRes;
import com.mitenia.aylasdk.mqtt.data.FilterCondition;
import com.mitenia.aylasdk.util.ServiceUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import standin.cloud.EventProcessorStandIn;
import standin.cloud.MqttBrokerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AylaDSManagerV2Test {
    private static final String TOKEN = "token-of-alice";
    /**
     * The name that sdkFilters picks the SDK's own filter out by; the App mode test creates a
     * filter under it to see it deleted.
     */
    private static final String SDK_FILTER = "com.mitenia.aylasdk";

    private EventProcessorStandIn cloud;
    private MqttBrokerStandIn broker;
    /**
     * Copy-on-write lists, since the listener adds from the manager's threads while the test
     * thread reads.
     */
    private final List<Boolean> connection = new CopyOnWriteArrayList<>();
    private final List<AylaError> errors = new CopyOnWriteArrayList<>();
    /**
     * Kept as fields, so tests can read the values that arrive on them.
     */
    private final AylaDevice dsn1 = new AylaDevice("DSN1");
    private final AylaDevice dsn2 = new AylaDevice("DSN2");
    private final AylaDSManager.DSManagerListener listener = new AylaDSManager.DSManagerListener() {
        @Override
        public void dsManagerConnectionChanged(boolean isConnected) {
            connection.add(isConnected);
        }

        @Override
        public void error(AylaError error) {
            errors.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        // 5 filters, 2 conditions a filter, 2 DSNs and 2 properties a condition.
        cloud = new EventProcessorStandIn(new AylaDSSv2Limitation("app", "oem", 5, 2, 2, 2, 2, 2, 1, true));
        broker = new MqttBrokerStandIn(cloud);
    }

    @After
    public void tearDown() throws Exception {
        // Some tests replace broker, and this stops whichever one is current.
        broker.stop();
        cloud.stop();
    }

    /** Starts the SDK as an app does, with the DSSv2 settings given. */
    private AylaSessionManager start(AylaSystemSettings.AylaDSSv2ManagedBy managedBy, String... managedProperties) {
        AylaSystemSettings settings = new AylaSystemSettings();
        settings.context = RuntimeEnvironment.getApplication();
        settings.serviceUrls.put(ServiceUrls.CloudService.mdssv2, cloud.baseUrl());
        settings.serviceUrls.put(ServiceUrls.CloudService.mqttHost, "https://localhost/");
        settings.aylaDSSv2 = new AylaSystemSettings.AylaDSSv2(managedBy, List.of(managedProperties));
        settings.dssSubscriptionTypes = new String[]{"datapoint"};
        // Re-initialized each test, replacing the shared instance with settings that point at this
        // test's cloud.
        MiteNia.initialize(settings);
        AylaSessionManager session = new AylaSessionManager(TOKEN);
        // Added before any device list is set, so the first connection change is recorded.
        session.getDSManager().addListener(listener);
        return session;
    }

    private AylaSessionManager startStream(AylaSystemSettings.AylaDSSv2ManagedBy managedBy, String... managedProperties) {
        AylaSessionManager session = start(managedBy, managedProperties);
        // Setting the device list starts the stream; the helper returns once it has connected.
        session.getDeviceManager().setDevices(List.of(dsn1, dsn2));
        awaitConnected(1);
        return session;
    }

    private void awaitConnected(int times) {
        // Counts connects: after pause and resume, for example, awaitConnected(2) needs a second
        // true.
        waitFor(() -> Collections.frequency(connection, true) >= times);
    }

    /**
     * The value is inserted unescaped, so tests pass plain values only.
     */
    private static String event(String dsn, String property, String value) {
        return "{\"dsn\":\"" + dsn + "\",\"property_name\":\"" + property + "\",\"event_type\":\"datapoint\",\"value\":\"" + value + "\"}";
    }

    private void assertEventArrives(String value) {
        // publish must report true, so the broker did hand the message on; then DSN1's temp is
        // polled until it equals the value.
        assertTrue(broker.publish(TOKEN, event("DSN1", "temp", value)));
        waitFor(() -> value.equals(dsn1.getPropertyValue("temp")));
    }

    private List<AylaDSSv2Filter> sdkFilters() {
        // Reads the cloud's copy of the user's filters, so checks see what the server holds.
        return cloud.filtersOf(TOKEN).stream().filter(f -> f.name.equals(SDK_FILTER)).collect(Collectors.toList());
    }

    @Test
    public void sdkModeCreatesTheSdkFilterFromTheSettings() {
        AylaSessionManager session = start(AylaSystemSettings.AylaDSSv2ManagedBy.SDK, "temp", "hum");
        Outcome<AylaDSMqttCredentials> credentials = new Outcome<>();
        // Called without setting devices, so only the filter upkeep runs and no stream starts.
        session.getDSManager().manageDSSv2SdkFilter(credentials, credentials);

        assertTrue(credentials.result().credentials.isFilterAvailable);
        FilterCondition condition = sdkFilters().get(0).filterConditions.get(0);
        assertEquals(List.of("temp", "hum"), condition.propertyNames);
        assertEquals(List.of("datapoint"), condition.eventType);
        // The cached subscription value holds the issued password.
        assertTrue(session.getCache().getData(AylaDSSv2Service.KEY_DSSV2_SUBSCRIPTION).contains(credentials.result().credentials.password));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void managedPropertiesPastTheQuotasGiveAPartialFilterAndAnError() {
        // Quotas are 2 properties a condition and 2 conditions a filter, so the SDK's one filter
        // holds 2 × 2 = 4 of the 5 properties and p5 is left out with one error.
        AylaSessionManager session = start(AylaSystemSettings.AylaDSSv2ManagedBy.SDK, "p1", "p2", "p3", "p4", "p5");
        Outcome<AylaDSMqttCredentials> credentials = new Outcome<>();
        session.getDSManager().manageDSSv2SdkFilter(credentials, credentials);

        assertTrue(credentials.result().credentials.isFilterAvailable);
        assertEquals(1, sdkFilters().size());
        assertEquals(2, sdkFilters().get(0).filterConditions.size());
        assertEquals(1, errors.size());
        assertEquals("Created filters partially for first 4 properties", errors.get(0).getMessage());
    }

    @Test
    public void streamSetsArrivingValuesOnTheDevices() {
        startStream(AylaSystemSettings.AylaDSSv2ManagedBy.SDK, "temp");

        // Exactly one true and no false: the first connect succeeded.
        assertEquals(List.of(true), connection);
        assertEquals(1, sdkFilters().size());
        assertEventArrives("21");
        // The message named DSN1, so DSN2 keeps no value.
        assertNull(dsn2.getPropertyValue("temp"));
    }

    @Test
    public void messagesThatAreNoEventChangeNothing() {
        startStream(AylaSystemSettings.AylaDSSv2ManagedBy.SDK, "temp");
        assertEventArrives("21");

        // Neither a JSON event nor a full one: the second message has its closing brace cut off.
        broker.publish(TOKEN, "1|X");
        broker.publish(TOKEN, event("DSN1", "temp", "99").replace("}", ""));
        broker.publish(TOKEN, event("DSN2", "temp", "18"));
        // Messages are handled in order: once DSN2's value is there, the two before it were seen.
        waitFor(() -> "18".equals(dsn2.getPropertyValue("temp")));
        // Still 21, so the cut-off message with 99 was not applied.
        assertEquals("21", dsn1.getPropertyValue("temp"));
    }

    @Test
    public void refusedCachedCredentialsAreDroppedAndFetchedAgain() {
        AylaSessionManager session = start(AylaSystemSettings.AylaDSSv2ManagedBy.SDK, "temp");
        Outcome<AylaDSMqttCredentials> stale = new Outcome<>();
        session.getDSManager().manageDSSv2SdkFilter(stale, stale);
        String stalePassword = stale.result().credentials.password;
        // The cloud issues a new password, so the cached one is refused.
        Outcome<AylaDSMqttCredentials> newer = new Outcome<>();
        // Asking for credentials again makes the cloud issue a new password, leaving the cached
        // one stale.
        new AylaDSSv2Service(session).getMqttCredentials(newer, newer);
        newer.result();

        session.getDeviceManager().setDevices(List.of(dsn1, dsn2));
        awaitConnected(1);

        // The first connect, with the stale password, fails and is reported as false; refetched
        // credentials then connect.
        assertEquals(List.of(false, true), connection);
        // The stale password is gone from the cache after the refetch.
        assertFalse(session.getCache().getData(AylaDSSv2Service.KEY_DSSV2_SUBSCRIPTION).contains(stalePassword));
        assertEventArrives("21");
    }

    @Test
    public void unreadableCachedCredentialsAreFetchedAgain() {
        AylaSessionManager session = start(AylaSystemSettings.AylaDSSv2ManagedBy.SDK, "temp");
        // A cached value that does not parse as JSON.
        session.getCache().save(AylaDSSv2Service.KEY_DSSV2_SUBSCRIPTION, "not json");

        session.getDeviceManager().setDevices(List.of(dsn1, dsn2));
        awaitConnected(1);
        assertEventArrives("26");
    }

    @Test
    public void aRefusedSubscriptionClosesTheStream() {
        // The broker refuses every subscription, so the stream is closed and reported as false.
        broker.refuseSubscriptions = true;
        AylaSessionManager session = start(AylaSystemSettings.AylaDSSv2ManagedBy.SDK, "temp");
        session.getDeviceManager().setDevices(List.of(dsn1));
        waitFor(() -> connection.contains(false));
        assertFalse(session.getDSManager().isConnected());

        broker.refuseSubscriptions = false;
        // With subscriptions allowed again, a new device list is what starts the stream once more.
        session.getDeviceManager().setDevices(List.of(dsn1, dsn2));
        awaitConnected(1);
        assertEventArrives("27");
    }

    /** Each init of the filter upkeep answers once, and only when the SDK filter fits the settings. */
    @Test
    public void eachFilterCheckAnswersItsCallerOnce() {
        AylaSessionManager session = start(AylaSystemSettings.AylaDSSv2ManagedBy.SDK, "temp");
        AylaDSSv2Service service = new AylaDSSv2Service(session);
        // Built directly with the test's listener, so any error from the upkeep lands in errors.
        AylaDSSv2ManageFilter manageFilter = new AylaDSSv2ManageFilter(service, listener);
        // Null credentials make the upkeep fetch them and create the SDK filter.
        AylaDSMqttCredentials credentials = check(manageFilter, null);
        String first = sdkFilters().get(0).filterUuid;

        // Fetched credentials, filter already there and unchanged.
        List<AylaDSMqttCredentials> answers = new CopyOnWriteArrayList<>();
        // A second upkeep from null credentials finds the filter unchanged; the wait afterwards
        // makes sure no second answer follows.
        new AylaDSSv2ManageFilter(service, listener).init(null, answers::add, e -> fail(e.getMessage()));
        waitFor(() -> !answers.isEmpty());
        letTimePass(1000);
        assertEquals(1, answers.size());
        assertEquals(credentials.credentials.clientId, answers.get(0).credentials.clientId);

        // The filter was removed on the server: it is created again before the answer.
        Outcome<AylaDeleteMultipleFiltersRes> deleted = new Outcome<>();
        // Deletes the SDK filter on the server, so the next check has to create it again.
        service.deleteFilters(sdkFilters(), deleted, deleted);
        deleted.result();
        check(manageFilter, credentials);
        assertEquals(1, sdkFilters().size());

        // The settings changed: the filter is recreated before the answer.
        MiteNia.sharedInstance().getSystemSettings().aylaDSSv2 =
                new AylaSystemSettings.AylaDSSv2(AylaSystemSettings.AylaDSSv2ManagedBy.SDK, List.of("hum"));
        check(manageFilter, credentials);
        assertEquals(List.of("hum"), sdkFilters().get(0).filterConditions.get(0).propertyNames);
        // A new UUID shows the filter was recreated rather than edited.
        assertNotEquals(first, sdkFilters().get(0).filterUuid);

        // Checked once already: the saved credentials are answered at once.
        assertEquals(credentials.credentials.password, check(manageFilter, credentials).credentials.password);
        assertTrue(errors.isEmpty());
    }

    /**
     * Blocks until the upkeep answers and fails the test if the answer is an error.
     */
    private static AylaDSMqttCredentials check(AylaDSSv2ManageFilter manageFilter, AylaDSMqttCredentials credentials) {
        Outcome<AylaDSMqttCredentials> answer = new Outcome<>();
        manageFilter.init(credentials, answer, answer);
        return answer.result();
    }

    @Test
    public void pauseClosesTheStreamAndNothingReconnectsUntilResume() {
        AylaSessionManager session = startStream(AylaSystemSettings.AylaDSSv2ManagedBy.SDK, "temp");

        // Pausing the session pauses the device manager and closes the stream.
        session.onPause();
        // publish turns false once the broker no longer has this session's stream.
        waitFor(() -> !broker.publish(TOKEN, event("DSN1", "temp", "0")));
        // Neither a device list change, nor the network coming back, nor two retry intervals of
        // time passing reconnects a paused stream.
        session.getDeviceManager().setDevices(List.of(dsn1));
        networkComesBack();
        letTimePass(2000);
        assertFalse(session.getDSManager().isConnected());
        assertFalse(broker.publish(TOKEN, event("DSN1", "temp", "0")));

        session.onResume();
        // Resume reconnects, giving the second true.
        awaitConnected(2);
        assertEventArrives("22");
    }

    @Test
    public void changedManagedPropertiesRecreateTheSdkFilter() {
        // Pausing closes the first session's stream before the second start.
        startStream(AylaSystemSettings.AylaDSSv2ManagedBy.SDK, "temp").onPause();
        String first = sdkFilters().get(0).filterUuid;
        waitFor(() -> !broker.publish(TOKEN, event("DSN1", "temp", "0")));

        // The app starts again with other settings; the credentials come from the cache.
        startStream(AylaSystemSettings.AylaDSSv2ManagedBy.SDK, "temp", "hum");
        // Waits until exactly one SDK filter remains and its UUID differs from the first one's.
        waitFor(() -> sdkFilters().size() == 1 && !sdkFilters().get(0).filterUuid.equals(first));
        assertEquals(List.of("temp", "hum"), sdkFilters().get(0).filterConditions.get(0).propertyNames);
    }

    @Test
    public void appModeDeletesSdkFilters() {
        // App mode with no managed properties.
        AylaSessionManager session = start(AylaSystemSettings.AylaDSSv2ManagedBy.App);
        AylaDSSv2Service service = new AylaDSSv2Service(session);
        for (String name : List.of(SDK_FILTER, "mine")) {
            Outcome<AylaDSMqttCreateFilter> created = new Outcome<>();
            // Both filters are made through the service, one named as the SDK's filter and one
            // not.
            service.createFilter(new AylaDSMqttCreateFilter(new AylaDSSv2Filter(name, "", List.of(
                    new FilterCondition().dsnFilterCondition(List.of("DSN1"), List.of("temp"), List.of("datapoint"))))),
                    created, created);
            created.result();
        }

        session.getDeviceManager().setDevices(List.of(dsn1, dsn2));
        awaitConnected(1);

        // The SDK-named filter is deleted once the stream starts; the app's own filter stays.
        waitFor(() -> sdkFilters().isEmpty());
        assertEquals("mine", cloud.filtersOf(TOKEN).get(0).name);
        assertEventArrives("23");
    }

    @Test
    public void theNetworkComingBackReconnectsALostStream() throws Exception {
        AylaSessionManager session = startStream(AylaSystemSettings.AylaDSSv2ManagedBy.SDK, "temp");
        // The filter check that the connect started has ended, so only the network brings it back.
        letTimePass(1500);
        // Stopping the broker drops the connection; the new broker is built on the same cloud.
        broker.stop();
        waitFor(() -> !session.getDSManager().isConnected());
        broker = new MqttBrokerStandIn(cloud);

        // Only the network callback is left to bring the stream back.
        networkComesBack();
        awaitConnected(2);
        assertEventArrives("24");
    }

    @Test
    public void aDeviceListChangeReconnectsAStreamThatFailedToStart() throws Exception {
        // The broker is down before the first connect, so that attempt fails and is reported as
        // false.
        broker.stop();
        AylaSessionManager session = start(AylaSystemSettings.AylaDSSv2ManagedBy.SDK, "temp");
        session.getDeviceManager().setDevices(List.of(dsn1));
        waitFor(() -> connection.contains(false));
        broker = new MqttBrokerStandIn(cloud);

        // The new broker is up, and a changed device list starts the connect again.
        session.getDeviceManager().setDevices(List.of(dsn1, dsn2));
        awaitConnected(1);
        assertEventArrives("25");
    }

    /** Runs the loopers for that long, so that what is due meanwhile happens. */
    private static void letTimePass(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls the clock through waitFor, which runs the main looper in 10 ms steps until the
        // time has passed.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static void networkComesBack() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Calls onAvailable on every callback registered with the shadowed ConnectivityManager,
        // AylaConnectivity's included.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }
}
