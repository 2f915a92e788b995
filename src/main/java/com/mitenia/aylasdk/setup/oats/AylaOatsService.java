/*
 * Wraps the Oats ticket endpoints of the cloud. Each public method builds a URL for the Oats cloud
 * service from MiteNia's shared instance, wraps it in an AylaAPIRequest or AylaJsonRequest bound
 * to the session manager, and queues it with sendUserServiceRequest. It then returns that same
 * request object while the result arrives later through the caller's listeners. Most methods check
 * their inputs first; a failed check is reported at once through the error listener and the method
 * returns null without sending anything. The session manager given to the constructor is the
 * shared state: it goes into every request and supplies the cache that the list and hardware-id
 * lookups fill with Gson-serialized tickets.
 */
package com.mitenia.aylasdk.setup.oats;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaCache;
import com.mitenia.aylasdk.AylaJsonRequest;
import com.mitenia.aylasdk.AylaLog;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.AylaOatsSetupData;
import com.mitenia.aylasdk.AylaOatsTicket;
import com.mitenia.aylasdk.AylaSessionManager;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;
import com.mitenia.aylasdk.error.InvalidArgumentError;
import com.mitenia.aylasdk.error.PreconditionError;
import com.mitenia.aylasdk.localcontrol.ble.AylaV2Command;
import com.mitenia.aylasdk.metrics.AylaMetricsManager;
import com.mitenia.aylasdk.util.Preconditions;
import com.mitenia.aylasdk.util.ServiceUrls;
import com.mitenia.aylasdk.util.URLHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only the session manager and metrics manager, so one instance can serve any number of
 * concurrent requests whose results are delivered through per-call listeners.
 */
public class AylaOatsService {
    public static final String LOG_TAG = "AylaOatsService";

    /**
     * Non-null once the constructor returns, because a null argument makes construction throw; the
     * per-method null checks turn any later null into a PreconditionError instead of a failure
     * inside the request.
     */
    private AylaSessionManager _sessionManager;
    private final AylaMetricsManager aylaMetricsManager;

    public AylaOatsService(AylaSessionManager sessionManager) throws AylaError {
        // Taken from the shared instance before the argument check, so it is fetched even when
        // construction then fails.
        this.aylaMetricsManager = MiteNia.sharedInstance().getMetricsManager();

        try {
            // Preconditions.checkNotNull signals a null with an unchecked NullPointerException; it
            // is logged and rethrown as InvalidArgumentError so callers see the declared AylaError
            // type.
            Preconditions.checkNotNull(sessionManager, "session manager is null");
        } catch (NullPointerException exception) {
            AylaLog.e(LOG_TAG, exception.getMessage());
            throw new InvalidArgumentError(exception.getMessage());
        }
        this._sessionManager = sessionManager;
    }

    /**
     * Downloads the full ticket list, caches every ticket keyed by its own id, then delivers the
     * array.
     */
    public AylaAPIRequest fetchOatsTicketsFromCloud(
            final Response.Listener<AylaOatsTicket[]> successListener,
            final ErrorListener errorListener) {
        if (_sessionManager == null) {
            errorListener.onErrorResponse(new PreconditionError("Session manager is null."));
            return null;
        }
        // The same path is used by createOatsTicket and getOatsTicketByUHI; here the GET method
        // with no body is what makes it a list request.
        final String path = "oats/v1/tickets.json";
        String urlString = MiteNia.sharedInstance().getServiceUrl(
                ServiceUrls.CloudService.Oats, path);

        // The response body is parsed into a TicketsWrapper whose field p holds the ticket array.
        AylaAPIRequest<AylaOatsTicket.TicketsWrapper> aylaAPIRequest =
                new AylaAPIRequest<>(Request.Method.GET,
                        urlString,
                        null,
                        AylaOatsTicket.TicketsWrapper.class,
                        _sessionManager,
                        new Response.Listener<AylaOatsTicket.TicketsWrapper>() {
                            @Override
                            public void onResponse(AylaOatsTicket.TicketsWrapper result) {
                                // Stays null when the parsed result is null, and that null is
                                // still handed to successListener as a success rather than
                                // reported as an error.
                                AylaOatsTicket[] tickets = null;
                                if (result != null) {
                                    tickets = result.p;
                                    // Each ticket's cache key comes from its id, so fetching the
                                    // list again overwrites the earlier entry for the same ticket;
                                    // all caching finishes before successListener runs.
                                    for (AylaOatsTicket ticket : tickets) {
                                        Gson gson = MiteNia.sharedInstance().getGson();
                                        String ticketSerialized = gson.toJson(ticket,
                                                AylaOatsTicket.class);
                                        AylaCache cache = _sessionManager.getCache();
                                        String key = cache.getKey(AylaCache.CacheType.OATS,
                                                ticket.getId());
                                        cache.save(key,ticketSerialized);
                                    }

                                }
                                // Return
                                successListener.onResponse(tickets);
                            }
                        },
                        new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {
                                // Errors from the request are passed through unchanged, with no
                                // caching or retry.
                                errorListener.onErrorResponse(error);
                            }
                        });
        MiteNia.sharedInstance().sendUserServiceRequest(aylaAPIRequest);
        return aylaAPIRequest;
    }

    /**
     * Does not read an existing ticket: after rejecting null setup data and a null session manager
     * it returns createOatsTicket's request, so every call POSTs a new ticket.
     */
    public AylaAPIRequest fetchOatsTicket(
            AylaOatsSetupData oatsSetupData,
            Response.Listener<AylaOatsTicket> successListener,
            ErrorListener errorListener) {

        if (oatsSetupData == null) {
            errorListener.onErrorResponse(new PreconditionError("Setup data is null."));
            return null;
        }
        if (_sessionManager == null) {
            errorListener.onErrorResponse(new PreconditionError("Session manager is null."));
            return null;
        }

        return createOatsTicket(oatsSetupData, successListener, errorListener);
    }

    /**
     * Creates a ticket by POSTing JSON built from the setup data and delivers the single ticket
     * from the response; unlike the two lookup methods it writes nothing to the cache.
     */
    public AylaAPIRequest createOatsTicket(
            AylaOatsSetupData oatsSetupData,
            final Response.Listener<AylaOatsTicket> successListener,
            final ErrorListener errorListener) {
        if (_sessionManager == null) {
            errorListener.onErrorResponse(new PreconditionError("Session manager is null."));
            return null;
        }
        final String path = "oats/v1/tickets.json";
        String urlString = MiteNia.sharedInstance().getServiceUrl(
                ServiceUrls.CloudService.Oats, path);

        // Get JSON parameters for this request
        Gson gson = MiteNia.sharedInstance().getGson();
        // The command object built from the setup data is serialized with the shared Gson into the
        // string sent as the POST body.
        String data = gson.toJson(AylaV2Command.OatsCreatetTicketCommand(oatsSetupData));
        AylaAPIRequest<AylaOatsTicket.TicketWrapper> aylaAPIRequest =
                new AylaJsonRequest<>(Request.Method.POST,
                        urlString,
                        data,
                        null,
                        AylaOatsTicket.TicketWrapper.class,
                        _sessionManager,
                        new Response.Listener<AylaOatsTicket.TicketWrapper>() {
                            @Override
                            public void onResponse(AylaOatsTicket.TicketWrapper result) {
                                AylaOatsTicket ticket = result.p;
                                // A response whose p field is null is reported as an error, so
                                // successListener only ever receives a non-null ticket here.
                                if (ticket != null) {
                                    successListener.onResponse(ticket);
                                } else {
                                    // The class is fully qualified because the bare name
                                    // InternalError would resolve to java.lang.InternalError,
                                    // which Java imports implicitly.
                                    errorListener.onErrorResponse(
                                            new com.mitenia.aylasdk.error.InternalError(
                                                    "Ticket data is null"));
                                }
                            }
                        },
                        new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {
                                errorListener.onErrorResponse(error);
                            }
                        });

        MiteNia.sharedInstance().sendUserServiceRequest(aylaAPIRequest);
        return aylaAPIRequest;
    }

    /**
     * Deletes one ticket by id and hands the raw response to successListener, which is a raw
     * Response.Listener and so receives the response String.
     */
    public AylaAPIRequest deleteOatsTicketFromCloud(String ticketId,
                                                    final Response.Listener successListener,
                                                    final ErrorListener errorListener) {
        // TextUtils.isEmpty is true for both null and "", so neither reaches URL building.
        if (TextUtils.isEmpty(ticketId)) {
            errorListener.onErrorResponse(new PreconditionError("Invalid ticket id"));
            return null;
        }
        if (_sessionManager == null) {
            errorListener.onErrorResponse(new PreconditionError("Session manager is null."));
            return null;
        }
        // For ticketId "abc", the path becomes "oats/v1/tickets/abc.json".
        final String path = "oats/v1/tickets/" + ticketId + ".json";
        String urlString = MiteNia.sharedInstance().getServiceUrl(
                ServiceUrls.CloudService.Oats, path);

        // The body is parsed as a plain String, so no ticket wrapper or cache update is involved
        // in a delete.
        AylaAPIRequest<String> aylaAPIRequest =
                new AylaAPIRequest<>(Request.Method.DELETE,
                        urlString,
                        null,
                        String.class,
                        _sessionManager,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                successListener.onResponse(response);
                            }
                        },
                        new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {
                                errorListener.onErrorResponse(error);
                            }
                        });
        MiteNia.sharedInstance().sendUserServiceRequest(aylaAPIRequest);
        return aylaAPIRequest;
    }

    /**
     * Looks up one ticket by unique hardware id: the list path is queried with a filter parameter,
     * the response is read as a single-ticket wrapper, and the ticket is cached under the hardware
     * id.
     */
    public AylaAPIRequest getOatsTicketByUHI(
            final String uhi,
            final Response.Listener<AylaOatsTicket> successListener,
            final ErrorListener errorListener) {

        final String path = "oats/v1/tickets.json";
        String urlString = MiteNia.sharedInstance()
                .getServiceUrl(ServiceUrls.CloudService.Oats, path);

        // Append query param "unique_hardware_id" to API request
        Map<String, String> params = new HashMap<String, String>();
        // The hardware id becomes a query parameter on tickets.json rather than a path segment,
        // which is how this request differs from the unfiltered list fetch.
        params.put("unique_hardware_id", uhi);
        urlString = URLHelper.appendParameters(urlString, params);

        final AylaAPIRequest<AylaOatsTicket.TicketWrapper> aylaAPIRequest =
                new AylaAPIRequest<>(Request.Method.GET,
                        urlString,
                        null,
                        AylaOatsTicket.TicketWrapper.class,
                        _sessionManager,
                        new Response.Listener<AylaOatsTicket.TicketWrapper>() {
                            @Override
                            public void onResponse(AylaOatsTicket.TicketWrapper result) {
                                AylaOatsTicket ticket = null;

                                if (result != null) {
                                    // The ticket is taken from the wrapper's p field and may be
                                    // null; whatever it holds is serialized and cached, then
                                    // passed to successListener.
                                    ticket = result.p;
                                    // Add ticket to cache
                                    Gson gson = MiteNia.sharedInstance().getGson();
                                    String ticketSerialized = gson.toJson(ticket,
                                            AylaOatsTicket.class);
                                    AylaCache cache = _sessionManager.getCache();
                                    // Keyed by the hardware id rather than the ticket id, so this
                                    // entry is separate from the id-keyed entries written by
                                    // fetchOatsTicketsFromCloud even when both hold the same
                                    // ticket.
                                    String key = cache.getKey(AylaCache.CacheType.OATS, uhi);
                                    cache.save(key,ticketSerialized);
                                }
                                // Return
                                successListener.onResponse(ticket);
                            }
                        },
                        new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {
                                errorListener.onErrorResponse(error);
                            }
                        });
        // The request is queued before it is returned, so the caller receives a request that is
        // already pending.
        MiteNia.sharedInstance().sendUserServiceRequest(aylaAPIRequest);
        return aylaAPIRequest;
    }
}
