// Stand-in for the cloud's MQTT event processor HTTP API, which can't be had here. It does the real
// work on loopback: it keeps each user's filters and MQTT credentials by access token, enforces
// its configured quotas and issues a new password on every credentials call.
package standin.cloud;

import com.mitenia.aylasdk.mqtt.data.AylaDSMqttCreateFilter;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttCredentials;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttGetFilter;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttGetFilterRes;
import com.mitenia.aylasdk.mqtt.data.AylaDSSv2Filter;
import com.mitenia.aylasdk.mqtt.data.AylaDSSv2Limitation;
import com.mitenia.aylasdk.mqtt.data.AylaDeleteMultipleFiltersRes;
import com.mitenia.aylasdk.mqtt.data.FilterCondition;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every request goes through the synchronized handle method, which takes the bearer token as the
 * user key, routes on the HTTP method and the path after the API prefix, and turns each HttpError
 * into that status code with a small JSON error body. filtersOf holds the same lock, so a test
 * reads the filters only between whole requests. The first request with a new token creates a User
 * with a new client id.
 */
public class EventProcessorStandIn {
    private static final String API = "/mqtteventprocessor/api/v1/";

    /** One user's state, found by the access token. */
    static class User {
        final String clientId = "client-" + UUID.randomUUID();
        final Map<String, AylaDSSv2Filter> filters = new LinkedHashMap<>();
        volatile String password;
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new Gson();
    private final AylaDSSv2Limitation quotas;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final HttpServer server;

    public EventProcessorStandIn(AylaDSSv2Limitation quotas) throws IOException {
        this.quotas = quotas;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    /** The base URL to give as the mdssv2 service URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The user's filters as the server keeps them. */
    public synchronized List<AylaDSSv2Filter> filtersOf(String accessToken) {
        return new ArrayList<>(user(accessToken).filters.values());
    }

    User user(String accessToken) {
        return users.computeIfAbsent(accessToken, token -> new User());
    }

    /** Whether these are the credentials issued last to that client id. */
    boolean acceptsCredentials(String clientId, String username, String password) {
        return users.values().stream().anyMatch(user -> user.clientId.equals(clientId)
                && user.clientId.equals(username) && password != null && password.equals(user.password));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                throw new HttpError(401, "missing access token");
            }
            User user = user(authorization.substring("Bearer ".length()));
            String path = exchange.getRequestURI().getPath().substring(API.length());
            String method = exchange.getRequestMethod();
            String query = exchange.getRequestURI().getRawQuery();
            String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("credentials") && method.equals("GET")) {
                body = gson.toJson(credentials(user));
            } else if (path.equals("user/user-quotas") && method.equals("GET")) {
                body = gson.toJson(quotas);
            } else if (path.equals("filters") && method.equals("POST")) {
                status = 201;
                body = gson.toJson(create(user, parseFilter(requestBody)));
            } else if (path.equals("filters") && method.equals("GET")) {
                body = gson.toJson(listing(new ArrayList<>(user.filters.values())));
            } else if (path.equals("filters") && method.equals("DELETE")) {
                body = gson.toJson(deleteSeveral(user, parameter(query, "filterUuids")));
            } else if (path.equals("filters/name") && method.equals("GET")) {
                String name = parameter(query, "name");
                List<AylaDSSv2Filter> named = new ArrayList<>();
                user.filters.values().stream().filter(f -> f.name.equals(name)).forEach(named::add);
                body = gson.toJson(listing(named));
            } else if (path.startsWith("filters/")) {
                String uuid = path.substring("filters/".length());
                AylaDSSv2Filter filter = user.filters.get(uuid);
                if (filter == null) {
                    throw new HttpError(404, "CMQTT-404 filter " + uuid + " not found");
                }
                if (method.equals("GET")) {
                    AylaDSMqttGetFilter found = new AylaDSMqttGetFilter();
                    found.filter = filter;
                    body = gson.toJson(found);
                } else if (method.equals("PUT")) {
                    body = gson.toJson(update(filter, parseFilter(requestBody)));
                } else if (method.equals("DELETE")) {
                    user.filters.remove(uuid);
                    status = 204;
                    body = "";
                } else {
                    throw new HttpError(405, method + " not allowed");
                }
            } else {
                throw new HttpError(404, method + " " + path + " not found");
            }
        } catch (HttpError e) {
            status = e.status;
            body = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String parameter(String query, String name) throws HttpError {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2 && parts[0].equals(name)) {
                    return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
        }
        throw new HttpError(400, "CMQTT-400 " + name + " is required");
    }

    private AylaDSSv2Filter parseFilter(String requestBody) throws HttpError {
        try {
            AylaDSMqttCreateFilter request = gson.fromJson(requestBody, AylaDSMqttCreateFilter.class);
            if (request == null || request.filter == null) {
                throw new HttpError(400, "CMQTT-400 filter is required");
            }
            checkQuotas(request.filter);
            return request.filter;
        } catch (JsonSyntaxException e) {
            throw new HttpError(400, "CMQTT-400 bad JSON");
        }
    }

    private void checkQuotas(AylaDSSv2Filter filter) throws HttpError {
        if (filter.name == null || filter.name.isBlank()) {
            throw new HttpError(400, "CMQTT-400 name is required");
        }
        List<FilterCondition> conditions = filter.filterConditions;
        if (conditions == null || conditions.isEmpty() || conditions.size() > quotas.maxFilterConditions) {
            throw new HttpError(400, "CMQTT-400 a filter takes 1 to " + quotas.maxFilterConditions + " conditions");
        }
        for (FilterCondition condition : conditions) {
            within("dsn", condition.dsn, quotas.maxDsnsInFilterConditions);
            within("property_names", condition.propertyNames, quotas.maxPropertiesInFilterConditions);
            within("oem_model", condition.oemModel, quotas.maxOemModelsIinFilterConditions);
            within("model", condition.model, quotas.maxDeviceModelsInFilterConditions);
        }
    }

    private static void within(String key, List<String> values, int max) throws HttpError {
        if (values != null && values.size() > max) {
            throw new HttpError(400, "CMQTT-400 " + key + " takes at most " + max + " values");
        }
    }

    private AylaDSMqttCreateFilter create(User user, AylaDSSv2Filter filter) throws HttpError {
        if (user.filters.size() >= quotas.maxFilters) {
            throw new HttpError(422, "CMQTT-422 the user has " + quotas.maxFilters + " filters already");
        }
        filter.filterUuid = UUID.randomUUID().toString();
        filter.userUuid = user.clientId;
        filter.oemId = quotas.oemId;
        filter.topic = "AYLA_EVENTS/" + user.clientId;
        filter.isActive = true;
        filter.createdAt = Instant.now().toString();
        filter.updatedAt = filter.createdAt;
        user.filters.put(filter.filterUuid, filter);
        return new AylaDSMqttCreateFilter(filter);
    }

    private static AylaDSMqttCreateFilter update(AylaDSSv2Filter stored, AylaDSSv2Filter changes) {
        stored.name = changes.name;
        stored.description = changes.description;
        stored.filterConditions = changes.filterConditions;
        stored.updatedAt = Instant.now().toString();
        return new AylaDSMqttCreateFilter(stored);
    }

    private static AylaDeleteMultipleFiltersRes deleteSeveral(User user, String uuids) throws HttpError {
        List<String> deleted = new ArrayList<>();
        for (String uuid : uuids.split(",")) {
            if (user.filters.remove(uuid) != null) {
                deleted.add(uuid);
            }
        }
        if (deleted.isEmpty()) {
            throw new HttpError(404, "CMQTT-404 no filter of " + uuids + " found");
        }
        AylaDeleteMultipleFiltersRes result = new AylaDeleteMultipleFiltersRes();
        result.message = "Deleted filters " + String.join(",", deleted);
        return result;
    }

    private static AylaDSMqttGetFilterRes listing(List<AylaDSSv2Filter> filters) {
        AylaDSMqttGetFilterRes page = new AylaDSMqttGetFilterRes();
        for (AylaDSSv2Filter filter : filters) {
            AylaDSMqttGetFilter item = new AylaDSMqttGetFilter();
            item.filter = filter;
            page.filters.add(item);
        }
        page.currentPageNumber = 1;
        page.startCountOnPage = filters.isEmpty() ? 0 : 1;
        page.endCountOnPage = filters.size();
        page.total = filters.size();
        return page;
    }

    private static AylaDSMqttCredentials credentials(User user) {
        AylaDSMqttCredentials.AylaDSMqttCredentialsData data = new AylaDSMqttCredentials.AylaDSMqttCredentialsData();
        data.clientId = user.clientId;
        data.username = user.clientId;
        user.password = UUID.randomUUID().toString();
        data.password = user.password;
        data.isFilterAvailable = !user.filters.isEmpty();
        return new AylaDSMqttCredentials(data);
    }
}
