// Stand-in for the cloud's MQTT broker, which can't be had here: a Vert.x MQTT server with TLS on
// localhost:8883. It accepts only the credentials that the event processor stand-in issued last
// to that client id, refuses others with CONNACK 5 (not authorized), acks subscriptions to the
// client's own AYLA_EVENTS/<clientId>/# and publishes events there as the cloud would.
package standin.cloud;

import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.file.FileSystemOptions;
import io.vertx.core.net.PfxOptions;
import io.vertx.mqtt.MqttAuth;
import io.vertx.mqtt.MqttEndpoint;
import io.vertx.mqtt.MqttServer;
import io.vertx.mqtt.MqttServerOptions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class MqttBrokerStandIn {
    /** Holds the broker's key and certificate for localhost; the runs trust it. */
    private static final String KEYSTORE = "stubs/cloud/broker.p12";

    private final EventProcessorStandIn cloud;
    private final Vertx vertx;
    private final MqttServer server;
    private final Map<String, MqttEndpoint> subscribed = new ConcurrentHashMap<>();
    private volatile Context context;
    /** When set, a subscription is refused by closing the connection, as some brokers do. */
    public volatile boolean refuseSubscriptions;

    public MqttBrokerStandIn(EventProcessorStandIn cloud) throws Exception {
        this.cloud = cloud;
        vertx = Vertx.vertx(new VertxOptions().setEventLoopPoolSize(1).setWorkerPoolSize(1)
                .setFileSystemOptions(new FileSystemOptions().setFileCachingEnabled(false)
                        .setClassPathResolvingEnabled(false)));
        MqttServerOptions options = new MqttServerOptions().setHost("127.0.0.1").setPort(8883).setSsl(true).setMaxClientIdLength(64)
                .setKeyCertOptions(new PfxOptions().setPath(KEYSTORE).setPassword("changeit"));
        server = MqttServer.create(vertx, options).endpointHandler(this::connect);
        server.listen().toCompletionStage().toCompletableFuture().get(15, TimeUnit.SECONDS);
    }

    private void connect(MqttEndpoint endpoint) {
        context = Vertx.currentContext();
        String clientId = endpoint.clientIdentifier();
        MqttAuth auth = endpoint.auth();
        if (auth == null || !cloud.acceptsCredentials(clientId, auth.getUsername(), auth.getPassword())) {
            endpoint.reject(MqttConnectReturnCode.CONNECTION_REFUSED_NOT_AUTHORIZED);
            return;
        }
        String ownTopics = "AYLA_EVENTS/" + clientId + "/#";
        endpoint.subscribeHandler(subscribe -> {
            if (refuseSubscriptions) {
                endpoint.close();
                return;
            }
            List<MqttQoS> granted = subscribe.topicSubscriptions().stream()
                    .map(s -> s.topicName().equals(ownTopics) ? s.qualityOfService() : MqttQoS.FAILURE)
                    .collect(Collectors.toList());
            if (granted.stream().anyMatch(qos -> qos != MqttQoS.FAILURE)) {
                subscribed.put(clientId, endpoint);
            }
            endpoint.subscribeAcknowledge(subscribe.messageId(), granted);
        });
        endpoint.unsubscribeHandler(unsubscribe -> {
            subscribed.remove(clientId, endpoint);
            endpoint.unsubscribeAcknowledge(unsubscribe.messageId());
        });
        endpoint.closeHandler(v -> subscribed.remove(clientId, endpoint));
        endpoint.accept(false);
    }

    /**
     * Publishes the event to the user's AYLA_EVENTS/<clientId>/events; false when no connection
     * of the user has subscribed.
     */
    public boolean publish(String accessToken, String event) {
        String clientId = cloud.user(accessToken).clientId;
        MqttEndpoint endpoint = subscribed.get(clientId);
        if (endpoint == null) {
            return false;
        }
        context.runOnContext(v -> endpoint.publish("AYLA_EVENTS/" + clientId + "/events",
                Buffer.buffer(event), MqttQoS.AT_LEAST_ONCE, false, false));
        return true;
    }

    /** Stops the broker, dropping its connections, and frees the port. */
    public void stop() throws Exception {
        server.close().toCompletionStage().toCompletableFuture().get(15, TimeUnit.SECONDS);
        vertx.close().toCompletionStage().toCompletableFuture().get(15, TimeUnit.SECONDS);
    }
}
