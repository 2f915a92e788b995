package example;

import static com.mitenia.aylasdk.Outcome.waitFor;

import com.mitenia.aura.wxapi.WXEntryActivity;
import com.mitenia.aura.wxapi.WXEntryActivityTest;
import com.mitenia.aylasdk.AylaDSManager;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaSessionManager;
import com.mitenia.aylasdk.AylaSystemSettings;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.Outcome;
import com.mitenia.aylasdk.auth.AylaWeChatAuthProvider;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.mqtt.AylaDSSv2ServiceManager;
import com.mitenia.aylasdk.mqtt.data.AylaDSSv2Filter;
import com.mitenia.aylasdk.mqtt.data.AylaDSSv2Limitation;
import com.mitenia.aylasdk.mqtt.data.IFilterCondition;
import com.mitenia.aylasdk.util.ServiceUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.cloud.EventProcessorStandIn;
import standin.cloud.MqttBrokerStandIn;

/**
 * The README's example: filters within quotas, a value over the live stream and a WeChat sign-in,
 * against the cloud stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStreamExample {
    /**
     * The session signs its requests with this token, and broker.publish is given the same token
     * so the published message is aimed at this session's stream.
     */
    private static final String TOKEN = "example-access-token";

    @Test
    public void run() throws Exception {
        // 10 filters, 2 conditions a filter, 2 DSNs and 2 properties a condition.
        EventProcessorStandIn cloud = new EventProcessorStandIn(new AylaDSSv2Limitation("app", "oem", 10, 2, 2, 2, 2, 2, 1, true));
        MqttBrokerStandIn broker = new MqttBrokerStandIn(cloud);
        try {
            AylaSystemSettings settings = new AylaSystemSettings();
            settings.context = RuntimeEnvironment.getApplication();
            settings.serviceUrls.put(ServiceUrls.CloudService.mdssv2, cloud.baseUrl());
            settings.serviceUrls.put(ServiceUrls.CloudService.mqttHost, "https://localhost/");
            // With SDK management the SDK keeps its own filter over "temp", the property the
            // published datapoint below carries.
            settings.aylaDSSv2 = new AylaSystemSettings.AylaDSSv2(AylaSystemSettings.AylaDSSv2ManagedBy.SDK, List.of("temp"));
            // Matches the event_type of the published message.
            settings.dssSubscriptionTypes = new String[]{"datapoint"};
            // Has to come before the session, whose constructor reads
            // MiteNia.sharedInstance().getContext().
            MiteNia.initialize(settings);
            AylaSessionManager session = new AylaSessionManager(TOKEN);

            // One Outcome serves as both the success and the error listener, so result() below
            // either returns the created filters or fails the run with the error's message.
            Outcome<List<AylaDSSv2Filter>> created = new Outcome<>();
            new AylaDSSv2ServiceManager(session).createFilter("kitchen", "kitchen sensors",
                    List.of(new IFilterCondition.AylaDsnFilterCondition(List.of("DSN1", "DSN2", "DSN3", "DSN4", "DSN5"),
                            List.of("temp", "hum"), List.of("datapoint"))), created, created);
            // result() runs the main looper until Volley has delivered; the answer is a list, so
            // every filter the request produced is printed.
            for (AylaDSSv2Filter filter : created.result()) {
                System.out.println("Created filter " + filter.filterUuid + " with " + filter.filterConditions.size() + " conditions");
            }

            // The listener is called from the stream manager's threads while waitFor reads the
            // flag on this thread.
            AtomicBoolean connected = new AtomicBoolean();
            session.getDSManager().addListener(new AylaDSManager.DSManagerListener() {
                @Override
                public void dsManagerConnectionChanged(boolean isConnected) {
                    connected.set(isConnected);
                }

                @Override
                public void error(AylaError error) {
                    System.out.println("Stream error: " + error.getMessage());
                }
            });
            AylaDevice device = new AylaDevice("DSN1");
            // The DS manager registered itself as a device manager listener when it was built, so
            // this call is what starts the stream connection.
            session.getDeviceManager().setDevices(List.of(device));
            // Publishing only after a connection is reported means the stream is up to take the
            // message.
            waitFor(connected::get);
            broker.publish(TOKEN, "{\"dsn\":\"DSN1\",\"property_name\":\"temp\",\"event_type\":\"datapoint\",\"value\":\"21.5\"}");
            // The value is set on the device by the manager's message handling, off this thread,
            // so it is polled until it appears.
            waitFor(() -> device.getPropertyValue("temp") != null);
            System.out.println("DSN1 temp = " + device.getPropertyValue("temp") + " (arrived over MQTT)");

            // authenticate makes this provider the waiting one, so it has to run before the
            // activity below hands on the WeChat answer.
            new AylaWeChatAuthProvider().authenticate(
                    code -> System.out.println("WeChat sign-in received the auth code " + code),
                    error -> System.out.println("WeChat sign-in failed: " + error.getMessage()));
            // An errCode of 0 with a code is the answer the WeChat test treats as success, so the
            // code reaches the success listener above.
            Robolectric.buildActivity(WXEntryActivity.class, WXEntryActivityTest.weChatAnswer(0, "example-auth-code")).create();
        } finally {
            // Runs on failure too, stopping the broker before the cloud it was built on.
            broker.stop();
            cloud.stop();
        }
    }
}
