/*
 * Brings the SDK's own server-side DSSv2 filters and the MQTT credentials in line with system
 * settings, then reports credentials to the listeners set by init. Without credentials it fetches
 * them, and when the SDK manages filters and none is marked available it creates the SDK filter
 * first. With credentials under SDK management it compares filter property names and event types
 * with settings and deletes and recreates the filters on any difference; under app management it
 * deletes SDK filters. Each step chains asynchronous service calls, failures reach the init error
 * listener, and partial creation and CMQTT-422 errors reach the status listener.
 */
package com.mitenia.aylasdk.mqtt;

import com.android.volley.Response;
import com.mitenia.aylasdk.AylaDSManager;
import com.mitenia.aylasdk.AylaLog;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.AylaSystemSettings;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttCreateFilter;
import com.mitenia.aylasdk.mqtt.data.AylaDSMqttCredentials;
import com.mitenia.aylasdk.mqtt.data.AylaDSSv2Filter;
import com.mitenia.aylasdk.mqtt.data.AylaDSSv2Limitation;
import com.mitenia.aylasdk.mqtt.data.FilterCondition;
import com.mitenia.aylasdk.mqtt.data.IFilterCondition;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Keeps the SDK-owned server filters, those whose name contains "com.mitenia.aylasdk", in
 * line with the DSSv2 settings. Results go to the listeners given to the latest init call.
 */
public class AylaDSSv2ManageFilter {
    private String mTAG;
    private final AylaDSSv2Service mDssV2Service;
    /**
     * Receives errors that do not end init: partial filter creation and CMQTT-422 create failures.
     */
    private AylaDSManager.DSManagerListener updateStatus;

    // call back for init
    private Response.Listener<AylaDSMqttCredentials> successListener;
    private ErrorListener errorListener;

    /**
     * Credentials reported on success; set by init, and by getMqttCredentials when the fetched
     * credentials already mark a filter as available.
     */
    private AylaDSMqttCredentials aylaDSMqttCredentials;
    /**
     * Set after the first completed comparison against settings. From then on,
     * checkUpdateInProperties makes no server call and reports the given credentials.
     */
    private boolean isUpdateCheck = false;

    public AylaDSSv2ManageFilter(AylaDSSv2Service mDssV2Service,AylaDSManager.DSManagerListener updateStatus) {
        this.mDssV2Service = mDssV2Service;
        this.updateStatus = updateStatus;
        this.mTAG = this.getClass().getSimpleName();
    }


    public void init(AylaDSMqttCredentials aylaDSMqttCredentials, Response.Listener<AylaDSMqttCredentials> successListener, ErrorListener errorListener) {
        this.successListener = successListener;
        this.errorListener = errorListener;
        this.aylaDSMqttCredentials = aylaDSMqttCredentials;
        AylaLog.d(mTAG, "init");
        // Non-null credentials mean only the filters need checking; null means credentials must be
        // fetched first.
        if(aylaDSMqttCredentials != null) {
            if(isManagedBySdk()) {
                checkUpdateInProperties();
            } else {
                manageAppFlow();
            }
        } else {
            getMqttCredentials();
        }

    }

    private boolean isManagedBySdk() {
        return MiteNia.sharedInstance().getSystemSettings().aylaDSSv2.getManagedBy() == AylaSystemSettings.AylaDSSv2ManagedBy.SDK;
    }

    private void manageAppFlow() {
        AylaLog.d(mTAG,"managedByAppFlow");
        mDssV2Service.getFilters(res -> {
            AylaLog.d(mTAG, "getFilters response" + res.filters.size());
            List<AylaDSSv2Filter> sdkFilters = res.filters.stream()
                    .filter(aylaDSSv2FilterRef -> aylaDSSv2FilterRef.filter.name.contains("com.mitenia.aylasdk"))
                    .map(aylaDSSv2FilterRef -> aylaDSSv2FilterRef.filter)
                    .collect(Collectors.toList());

            // Under app management SDK filters are deleted without being recreated, and completion
            // of that delete calls no listener.
            if(!sdkFilters.isEmpty()) {
                AylaLog.d(mTAG,"delete sdk filter");
                callDeleteFiltersApi(sdkFilters,null,false);
            }

            List<AylaDSSv2Filter> appFilters = res.filters.stream()
                    .filter(aylaDSSv2FilterRef -> !aylaDSSv2FilterRef.filter.name.contains("com.mitenia.aylasdk"))
                    .map(aylaDSSv2FilterRef -> aylaDSSv2FilterRef.filter)
                    .collect(Collectors.toList());

            // mark the credentials when the app has created its own filters
            if (this.aylaDSMqttCredentials != null) {
                // Credentials are saved with isFilterAvailable set only when the server holds
                // filters the SDK did not create; success is reported either way, without waiting
                // for the delete.
                if(!appFilters.isEmpty()){
                    this.aylaDSMqttCredentials.credentials.isFilterAvailable = true;
                    mDssV2Service.saveMqttCredentialsDetails(new Gson().toJson(this.aylaDSMqttCredentials));
                }
                this.successListener.onResponse(this.aylaDSMqttCredentials);
            }
        }, errorListener);

    }

    private void createSdkFilter(AylaDSSv2Limitation mDSSv2Limitation, Response.Listener<AylaDSMqttCreateFilter> successListener) {
        AylaSystemSettings.AylaDSSv2 mDSSv2Config = getDSSv2Config();
        // With no DSSv2 settings it returns without calling any listener, so the caller's chain
        // ends here.
        if(mDSSv2Config == null) {
            AylaLog.d(mTAG,"DSSv2 config not set ");
            return;
        }

        // Reusing a limitation fetched by the drift check saves a second limits request.
        if(mDSSv2Limitation != null) {
            // reuse api limit values
            callCreateFilterApi(mDSSv2Config,mDSSv2Limitation,successListener);
        } else {
            // Fetch api limit if it's null
            mDssV2Service.getLimitationsForCreateFilter(limitation -> {
                callCreateFilterApi(mDSSv2Config,limitation,successListener);
            }, errorListener);
        }
    }

    private List<AylaDSMqttCreateFilter> createFilters(AylaDSSv2Limitation aylaDSSv2Limitation, AylaSystemSettings.AylaDSSv2 aylaDSSv2Config) {
        // One condition carries every managed property and subscription type, and createFilterReq
        // turns it into one or more requests under the limitation; the name "com.mitenia.aylasdk"
        // is what later lookups use to tell SDK filters from app filters.
        IFilterCondition.AylaDsnFilterCondition dsnFilterCondition =  new IFilterCondition.AylaDsnFilterCondition(new ArrayList<>(),aylaDSSv2Config.getManagedProperties(), Arrays.asList(MiteNia.sharedInstance().getSystemSettings().dssSubscriptionTypes));
        ArrayList<IFilterCondition> iFilterConditions = new ArrayList<>();
        iFilterConditions.add(dsnFilterCondition);
        return new AylaDSSv2Util().createFilterReq("com.mitenia.aylasdk", "com.mitenia.aylasdk_DESCRIPTION",iFilterConditions, aylaDSSv2Limitation);
    }

    private void checkUpdateInProperties() {
        if(!this.isUpdateCheck) {
            getSdkFiltersToUpdateWhenChangeInPropertiesOrEventType();
        } else {
            this.successListener.onResponse(this.aylaDSMqttCredentials);
        }
    }

    private void callCreateFilterApi(AylaSystemSettings.AylaDSSv2 mDSSv2Config, AylaDSSv2Limitation mDSSv2Limitation, Response.Listener<AylaDSMqttCreateFilter> successListener) {
        List<AylaDSMqttCreateFilter> createFilterReq = createFilters(mDSSv2Limitation,mDSSv2Config);
        // Used only in the message; for example, 5 conditions of 20 properties each gives 100.
        int maxPropCount = mDSSv2Limitation.maxFilterConditions * mDSSv2Limitation.maxPropertiesInFilterConditions;
        // More than one request means the properties did not fit one filter; only the first
        // request is sent, so properties beyond the limit get no filter.
        boolean isPartiallyCreated = createFilterReq.size() > 1;

        // first filter req will be always sdk filter
        mDssV2Service.createFilter(createFilterReq.get(0),(filterRes) -> {
                if (isPartiallyCreated) {
                    AylaLog.d(mTAG, "Created filters partially");
                    // The shortfall goes to updateStatus as a Precondition error, while the chain
                    // still continues as a success.
                    updateStatus.error(new AylaError(AylaError.ErrorType.Precondition,"Created filters partially for first "+maxPropCount+" properties"));
                } else {
                    AylaLog.d(mTAG, "createFiltersApi success");
                }
                if(successListener != null) {
                    successListener.onResponse(filterRes);
                }
            }, (e) -> {
                // A CMQTT-422 reply goes to updateStatus and the init error listener is not
                // called; any other failure goes to the error listener.
                if (e.getMessage() != null && e.getMessage().contains("CMQTT-422")) {
                    updateStatus.error(e);
                } else {
                    errorListener.onErrorResponse(e);
                }
            });
    }
    /**
     * An empty list does nothing and calls no listener. When recreating, the known limitation is
     * reused, and once the filter is created again the check is done and success is reported.
     */
    private void callDeleteFiltersApi(List<AylaDSSv2Filter> filters, AylaDSSv2Limitation mDSSv2Limitation, boolean nextCreateFilterCall) {
        AylaLog.d(mTAG,"callDeleteFiltersApi " + filters.size());
        if (!filters.isEmpty()) {
            mDssV2Service.deleteFilters(filters,
                    (deleteRes) -> {
                        if (nextCreateFilterCall) {
                            createSdkFilter(mDSSv2Limitation, filterRes -> {
                                this.isUpdateCheck = true;
                                this.successListener.onResponse(this.aylaDSMqttCredentials);
                            });
                        }
                        },  errorListener);
        }
    }


    private void getMqttCredentials() {
        AylaLog.d(mTAG,"getMqttCredentials");
        // Call DSS V2 Credentials Endpoint
        mDssV2Service.getMqttCredentials(res -> {
        // The management mode is read when the response arrives, not when the request was made.
        if(isManagedBySdk()) {
            // The filter already exists, so the drift check runs and reports success once it is
            // done.
            if(res.credentials.isFilterAvailable) {
                mDssV2Service.saveMqttCredentialsDetails(new Gson().toJson(res));
                // since filter available check update filter in property or event type
                this.aylaDSMqttCredentials = res;
                getSdkFiltersToUpdateWhenChangeInPropertiesOrEventType();
            } else {
                // Without the availability mark the SDK filter is created first, and the mark is
                // then saved, so later fetches take the drift-check branch.
                createSdkFilter(null, filterRes -> {
                    // mark filter is available to avoid next time call create filter
                    res.credentials.isFilterAvailable = true;
                    mDssV2Service.saveMqttCredentialsDetails(new Gson().toJson(res));
                    // This path reports res directly and leaves aylaDSMqttCredentials unchanged.
                    successListener.onResponse(res);
                });
            }
        } else {
            //managed by App if no credentials. Please create the filters
            mDssV2Service.saveMqttCredentialsDetails(new Gson().toJson(res));
            successListener.onResponse(res);
        }
        }, errorListener);

    }


    private void getSdkFiltersToUpdateWhenChangeInPropertiesOrEventType() {
        AylaLog.d(mTAG, "getSdkFiltersToUpdateWhenChangeInPropertiesOrEventType");
        mDssV2Service.getFilters(res -> {
            AylaLog.d(mTAG, "getFilters " + res.filters.size());
            // Only filters whose name contains "com.mitenia.aylasdk" are compared, and app filters
            // are left alone.
            List<AylaDSSv2Filter> sdkFilters = res.filters.stream()
                    .filter(aylaDSSv2FilterRef -> aylaDSSv2FilterRef.filter.name.contains("com.mitenia.aylasdk"))
                    .map(aylaDSSv2FilterRef -> aylaDSSv2FilterRef.filter)
                    .collect(Collectors.toList());

            if(!sdkFilters.isEmpty()) {
                // Property names are gathered as a list that keeps duplicates across conditions,
                // while event types go into a set, so the two comparisons treat repeats
                // differently.
                List<String> listInProperties = new ArrayList<>();
                HashSet<String> listInEventType = new HashSet<>();
                for(AylaDSSv2Filter aylaDSSv2Filter : sdkFilters) {
                    for(FilterCondition filterCondition : aylaDSSv2Filter.filterConditions) {
                        listInProperties.addAll(filterCondition.propertyNames);
                        listInEventType.addAll(filterCondition.eventType);
                    }
                }

                // Fetch api limits to compare against the managed properties
                mDssV2Service.getLimitationsForCreateFilter(limitation -> {
                    AylaSystemSettings.AylaDSSv2 mDSSv2Config = getDSSv2Config();
                    int maxPropCount = limitation.maxFilterConditions * limitation.maxPropertiesInFilterConditions;
                    List<String> listOfManagedProps = mDSSv2Config.getManagedProperties();
                    // Only the first maxPropCount managed properties are compared; for example,
                    // 120 configured with a limit of 100 compares the first 100.
                    if(listOfManagedProps.size() > maxPropCount) {
                        listOfManagedProps = listOfManagedProps.subList(0,maxPropCount);
                    }

                    boolean isChangeInList = isChangeInProperty(listInProperties, listOfManagedProps);
                    if(isChangeInList || isChangeInEventType(listInEventType, Arrays.asList(MiteNia.sharedInstance().getSystemSettings().dssSubscriptionTypes))) {
                        AylaLog.d(mTAG,"update filter");
                        // Any difference deletes every SDK filter and recreates one from current
                        // settings, passing on the limitation just fetched.
                        callDeleteFiltersApi(sdkFilters,limitation,true);
                    } else {
                        // A match marks the check done, so later inits with credentials report
                        // success without server calls.
                        this.isUpdateCheck = true;
                        this.successListener.onResponse(this.aylaDSMqttCredentials);
                    }
                }, this.errorListener);
            } else {
                // filter removed from server side
                createSdkFilter(null, filterRes -> this.successListener.onResponse(this.aylaDSMqttCredentials));
            }
        }, errorListener);
    }

    /**
     * Reports a change when sizes differ or when fewer distinct server names appear in the config
     * than the config holds. For example, server [a,b] or [a,a] against config [a,c] gives a count
     * of 1, not 2, so this counts as a change.
     */
    private boolean isChangeInProperty(List<String> listInProperties, List<String> listFromConfig) {
        AylaLog.d(mTAG,"property server "+listInProperties);
        AylaLog.d(mTAG,"property local "+listFromConfig);
        return listInProperties.size() != listFromConfig.size()
                || listInProperties.stream().distinct().filter(x -> listFromConfig.contains(x)).count() != listFromConfig.size();
    }

    private boolean isChangeInEventType(HashSet<String> listInEventType, List<String> listFromConfig) {
        AylaLog.d(mTAG,"EventType server "+listInEventType);
        AylaLog.d(mTAG,"EventType local "+listFromConfig);
        // The server side is a set without duplicates. For example, server {a,b} against config
        // [a,c] matches one of two names, which counts as a change, and config [a,a] against
        // server {a} differs in size, which is also a change.
        return listInEventType.size() != listFromConfig.size()
                || listInEventType.stream().filter(x -> listFromConfig.contains(x)).count() != listFromConfig.size();
    }

    private AylaSystemSettings.AylaDSSv2 getDSSv2Config() {
        // Read at each use, so settings changed between calls apply to the next check or creation.
        return MiteNia.sharedInstance().getSystemSettings().aylaDSSv2;
    }

}
