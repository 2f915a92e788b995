/*
 * Builds and sends REST requests for event filters, MQTT credentials and user quotas, all resolved
 * against the mdssv2 cloud service through getMdssV2ServiceUrl. Most methods that take input check
 * it first. A failed check is reported as a PreconditionError through the error listener, the
 * method returns null, and no request is sent. Each request gets an error callback that logs the
 * message and then forwards the error unchanged. Every built request goes through
 * sendDSSServiceRequest, which turns off caching and turns on response logging before handing it
 * to the session's DS manager. createFilter and updateFilter attach a JSON body by overriding
 * getBody in an anonymous subclass.
 */
package com.mitenia.aylasdk.mqtt;

import com.android.volley.Request;
import com.android.volley.Response;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaLog;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.AylaSessionManager;
import com.mitenia.aylasdk.error.ErrorListener;
import com.mitenia.aylasdk.error.PreconditionError;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttCreateFilter;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttCredentials;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttGetFilter;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttGetFilterRes;
import com.mitenia.aylasdk.mqtt.data.AylaDSSv2Filter;
import com.mitenia.aylasdk.mqtt.data.AylaDSSv2Limitation;
import com.mitenia.aylasdk.mqtt.data.AylaDeleteMultipleFiltersRes;
import com.mitenia.aylasdk.util.ServiceUrls;
import com.mitenia.aylasdk.util.URLHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@SuppressWarnings("rawtypes")
public class AylaDSSv2Service {
    /**
     * Taken from the runtime class, so a subclass instance logs under its own simple name rather
     * than this class's.
     */
    private final String TAG;
    /**
     * Cache key that saveMqttCredentialsDetails writes under; it is public so readers of the cache
     * can use the same key.
     */
    public final static String KEY_DSSV2_SUBSCRIPTION = "key_DSSv2_subscription";
    /**
     * Shared base path: used bare for create and list, with "/" plus an id for get, update and
     * delete, with "/name" for lookup by name, and with a filterUuids query for bulk delete.
     */
    private static final String FILTER_API = "mqtteventprocessor/api/v1/filters";
    private static final String GET_CREDENTIALS = "mqtteventprocessor/api/v1/credentials";
    private static final String GET_LIMITATIONS = "mqtteventprocessor/api/v1/user/user-quotas";
    private final AylaSessionManager sessionManager;

    public AylaDSSv2Service(AylaSessionManager sessionManager) {
        this.sessionManager = sessionManager;
        this.TAG = this.getClass().getSimpleName();
    }

    /**
     * Checks run in the order name, clientType, conditions, and only the first failure is
     * reported. requestObject and its filter must be non-null, because the checks read them
     * directly.
     */
    public final AylaAPIRequest createFilter(final AylaDSMqttCreateFilter requestObject,
                                             Response.Listener<AylaDSMqttCreateFilter> successListener,
                                             ErrorListener errorListener) {
        if (requestObject.filter.name == null ){
            errorListener.onErrorResponse(new PreconditionError("Request Error filter name is null"));
            return null;
        }
        // isBlank also rejects whitespace-only values, so a name of "  " fails here even though it
        // passed the null check.
        if(requestObject.filter.name.isBlank()){
            errorListener.onErrorResponse(new PreconditionError("Request Error filter name is cannot be empty"));
            return null;
        }

        if (requestObject.filter.clientType == null ){
            errorListener.onErrorResponse(new PreconditionError("Request Error filter clientType is null"));
            return null;
        }
        if(requestObject.filter.clientType.isBlank()){
            errorListener.onErrorResponse(new PreconditionError("Request Error filter clientType is cannot be empty"));
            return null;
        }

        if (requestObject.filter.filterConditions == null ){
            errorListener.onErrorResponse(new PreconditionError("Request Error filter Conditions is null"));
            return null;
        }
        if(requestObject.filter.filterConditions.isEmpty()){
            errorListener.onErrorResponse(new PreconditionError("Request Error filter Conditions is cannot be empty"));
            return null;
        }

        String url = getMdssV2ServiceUrl(FILTER_API);
        log("Create filter url " + url );

        log("Create filter request body " + new Gson().toJson(requestObject));

        // The body is serialized once, here, and the getBody override captures this string.
        // Changes made to requestObject after this point are never sent.
        String requestBody = new Gson().toJson(requestObject);

        // The null argument means no extra params are passed. The success response is parsed back
        // into AylaDSMqttCreateFilter.
        AylaAPIRequest request = new AylaAPIRequest(Request.Method.POST, url, null, AylaDSMqttCreateFilter.class, sessionManager, successListener, errorResponse -> {
            logError(errorResponse.getMessage());
            errorListener.onErrorResponse(errorResponse);
        }) {
            @Override
            public byte[] getBody() {
                return requestBody.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        // The request is queued before it is returned, so the returned handle refers to a request
        // that is already in flight.
        sendDSSServiceRequest(request);
        return  request;

    }


    /**
     * Credentials are only passed to successListener. Storing them is left to a separate call to
     * saveMqttCredentialsDetails.
     */
    public final AylaAPIRequest getMqttCredentials(
            Response.Listener<AylaDSMqttCredentials> successListener,
            ErrorListener errorListener) {

        String url = getMdssV2ServiceUrl(GET_CREDENTIALS);
        log("getMqttCredentials " + url);
        AylaAPIRequest request = new AylaAPIRequest<>(Request.Method.GET, url, null, AylaDSMqttCredentials.class, sessionManager, successListener, errorResponse -> {
            logError(errorResponse.getMessage());
            errorListener.onErrorResponse(errorResponse);
        });
        sendDSSServiceRequest(request);
        return request;
    }

    /**
     * Fetches the per-user quotas. AylaDSSv2Util.createFilterReq reads these to decide how to
     * split conditions into filters.
     */
    public final AylaAPIRequest getLimitationsForCreateFilter(
            Response.Listener<AylaDSSv2Limitation> successListener,
            ErrorListener errorListener) {

        String url = getMdssV2ServiceUrl(GET_LIMITATIONS);
        log("getLimitationsOfDSSv2 " + url);
        AylaAPIRequest request = new AylaAPIRequest<>(Request.Method.GET, url, null, AylaDSSv2Limitation.class, sessionManager, successListener, errorResponse -> {
            logError(errorResponse.getMessage());
            errorListener.onErrorResponse(errorResponse);
        });
        sendDSSServiceRequest(request);
        return  request;
    }

    /**
     * Not final and sends no input checks, so a subclass can wrap the success listener to
     * post-process the returned list.
     */
    public  AylaAPIRequest getFilters(
            Response.Listener<AylaDSMqttGetFilterRes> successListener,
            ErrorListener errorListener) {

        String url = getMdssV2ServiceUrl(FILTER_API);
        log("getFilter " + url);
        AylaAPIRequest request = new AylaAPIRequest<>(Request.Method.GET, url, null, AylaDSMqttGetFilterRes.class, sessionManager, successListener, errorResponse -> {
            logError(errorResponse.getMessage());
            errorListener.onErrorResponse(errorResponse);
        });
        sendDSSServiceRequest(request);
        return request;
    }

    /**
     * filterId must be non-null, since isBlank is called on it directly. The id is joined into the
     * path as given, with no encoding.
     */
    public final AylaAPIRequest getFilterByFilterId(
            String filterId,
            Response.Listener<AylaDSMqttGetFilter> successListener,
            ErrorListener errorListener) {

        if(filterId.isBlank()){
            errorListener.onErrorResponse(new PreconditionError("Request Error filter id is cannot be empty"));
            return null;
        }

        // For example, id "abc" gives the path mqtteventprocessor/api/v1/filters/abc.
        String url = getMdssV2ServiceUrl(FILTER_API + "/" + filterId );



        log("getFilterByFilterId " + url);
        AylaAPIRequest request = new AylaAPIRequest<>(Request.Method.GET, url, null, AylaDSMqttGetFilter.class, sessionManager, successListener, errorResponse -> {
            logError(errorResponse.getMessage());
            errorListener.onErrorResponse(errorResponse);
        });
        sendDSSServiceRequest(request);
        return request;
    }

    /**
     * Unlike lookup by id, the name travels as a "name" query parameter on the "/name" path, and
     * the reply is a list-shaped AylaDSMqttGetFilterRes.
     */
    public final AylaAPIRequest getFilterByFilterName(
            String filterName,
            Response.Listener<AylaDSMqttGetFilterRes> successListener,
            ErrorListener errorListener) {

        if(filterName.isBlank()){
            errorListener.onErrorResponse(new PreconditionError("Request Error filter name is cannot be empty"));
            return null;
        }

        String url = getMdssV2ServiceUrl(FILTER_API + "/name" );

        Map<String,String>  params = new HashMap<>();
        params.put("name", filterName);

        // URLHelper.appendParameters adds the map to the URL as query parameters.
        String requestUrl = URLHelper.appendParameters(url,params);

        log("getFilterByFilterId " + requestUrl);
        AylaAPIRequest request = new AylaAPIRequest<>(Request.Method.GET, requestUrl, null, AylaDSMqttGetFilterRes.class, sessionManager, successListener, errorResponse -> {
            logError(errorResponse.getMessage());
            errorListener.onErrorResponse(errorResponse);
        });
        sendDSSServiceRequest(request);
        return request;
    }

    /**
     * Sends a PUT with the filter wrapped in the same envelope type that createFilter uses, and
     * the reply is parsed into that envelope as well. filterId is not checked.
     */
    public final AylaAPIRequest updateFilter(
            String filterId,
            AylaDSSv2Filter filter,
            Response.Listener<AylaDSMqttCreateFilter> successListener,
            ErrorListener errorListener) {

        String url = getMdssV2ServiceUrl(FILTER_API + "/" + filterId);


        // These three fields are nulled on the caller's own object so they are left out of the
        // JSON, because Gson skips null fields by default. This happens before validation, so the
        // caller's filter is changed even when a later check fails.
        filter.clientType = null;
        filter.oemId = null;
        filter.userUuid = null;

        if (filter.name == null ){
            errorListener.onErrorResponse(new PreconditionError("Request Error filter name is null"));
            return null;
        }
        if(filter.name.isBlank()){
            errorListener.onErrorResponse(new PreconditionError("Request Error filter name is cannot be empty"));
            return null;
        }

        if (filter.filterConditions == null ){
            errorListener.onErrorResponse(new PreconditionError("Request Error filter Conditions is null"));
            return null;
        }
        if(filter.filterConditions.isEmpty()){
            errorListener.onErrorResponse(new PreconditionError("Request Error filter Conditions is cannot be empty"));
            return null;
        }

        log("Update filter url " + url);

         // The body is built only after every check has passed, and, as in createFilter, it is
         // captured once for getBody.
         String requestBody = new Gson().toJson(new AylaDSMqttCreateFilter(filter));
        log("Update filter request body " + requestBody);



        AylaAPIRequest request = new AylaAPIRequest(Request.Method.PUT, url, null, AylaDSMqttCreateFilter.class, sessionManager, successListener, errorResponse -> {
            logError(errorResponse.getMessage());
            errorListener.onErrorResponse(errorResponse);
        }) {
            @Override
                public byte[] getBody() {
                return requestBody.getBytes();
            }

            @Override
                public String getBodyContentType() {
                return "application/json";
            }
        };
        sendDSSServiceRequest(request);
        return request;

    }

    /**
     * Non-final so a subclass can refuse some deletions. The check reads the filterUuid field,
     * while the URL is built from getFilterUuid().
     */
    public AylaAPIRequest deleteFilter(
            AylaDSSv2Filter filter,
            Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
            ErrorListener errorListener) {

        if (filter.filterUuid == null ){
            errorListener.onErrorResponse(new PreconditionError("Request Error Filter id is null"));
            return null;
        }
        if(filter.filterUuid.isBlank()){
            errorListener.onErrorResponse(new PreconditionError("Request Error Filter id cannot be empty"));
            return null;
        }

        String url = getMdssV2ServiceUrl(FILTER_API + "/" + filter.getFilterUuid());

        log("deleteFilter url " + url);
        // A DELETE whose reply is parsed into EmptyResponse, so successListener only signals
        // completion.
        AylaAPIRequest request = new AylaAPIRequest<>(Request.Method.DELETE, url, null, AylaAPIRequest.EmptyResponse.class, sessionManager, successListener, errorResponse -> {
            logError(errorResponse.getMessage());
            errorListener.onErrorResponse(errorResponse);
        });
        sendDSSServiceRequest(request);
        return request;
    }

    /**
     * Deletes several filters in one DELETE by listing their uuids in a single query parameter.
     * Only an empty list is refused.
     */
    public AylaAPIRequest deleteFilters(List<AylaDSSv2Filter> filters,
                                  Response.Listener<AylaDeleteMultipleFiltersRes> successListener,
                                  ErrorListener errorListener){

        if(filters.isEmpty()){
            errorListener.onErrorResponse(new PreconditionError("Request Error filters cannot be empty"));
            return null;
        }

        List<String> filterUuids = filters.stream().map(filter -> filter.getFilterUuid()).collect(Collectors.toList());

        // For example, uuids "a" and "b" become "a,b", so the URL ends in ?filterUuids=a,b.
        String uuids = String.join(",",filterUuids);

        String url = getMdssV2ServiceUrl(FILTER_API + "?filterUuids=" + uuids);


        log("deleteMultipleFilter url " + url);
        AylaAPIRequest<AylaDeleteMultipleFiltersRes> request = new AylaAPIRequest<>(Request.Method.DELETE, url, null, AylaDeleteMultipleFiltersRes.class, sessionManager, successListener, errorResponse -> {
            logError(errorResponse.getMessage());
            errorListener.onErrorResponse(errorResponse);
        });
        sendDSSServiceRequest(request);
        return request;
    }

    /**
     * Resolution goes through the process-wide MiteNia instance, which must already be set up
     * before any request method is called.
     */
    private final String getMdssV2ServiceUrl(String path) {
        return MiteNia.sharedInstance().getServiceUrl(ServiceUrls.CloudService.mdssv2,path);
    }

    /**
     * Overwrites any earlier value stored under KEY_DSSV2_SUBSCRIPTION in the session cache.
     */
    public final void saveMqttCredentialsDetails(String credentialsDetails) {
        log("saveSubscriptionKey");
        sessionManager.getCache().save(KEY_DSSV2_SUBSCRIPTION,credentialsDetails);
    }

    /**
     * A null message is logged as an empty string, so error objects without a message do not break
     * logging.
     */
    private void log(String message){
        AylaLog.d(TAG,message == null?"":message);
    }

    private void logError(String message){
        AylaLog.e(TAG,message == null?"":message);
    }

    /**
     * Single exit point for every request built here. Disabling the cache makes each call reach
     * the server instead of reusing an earlier reply.
     */
    private final void sendDSSServiceRequest(AylaAPIRequest aylaAPIRequest) {
        aylaAPIRequest.setShouldCache(false);
        aylaAPIRequest.logResponse();
        this.sessionManager.getDSManager().sendDSSServiceRequest(aylaAPIRequest);
    }
}
