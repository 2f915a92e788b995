/*
 * Wraps the Copilot SDK behind callback-style methods that each return an AylaAPIRequest handle. A
 * lazily created singleton reads Copilot settings from the application manifest meta-data, calls
 * Copilot.setup with a Firebase analytics provider, and records which manage mode is configured.
 * Each public operation checks that Copilot is initialized, validates its arguments, builds a
 * Copilot request and relays the outcome to the caller's listeners, mostly by posting them to the
 * main thread through a shared Handler. Profile and custom-setting results are turned into
 * AylaUser and AylaDatum objects by private helpers. Session start and end are accepted only when
 * the manifest selects the YourOwn mode.
 */
package com.mitenia.aylasdk.copilot;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;

import com.android.volley.Response;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaDatum;
import com.mitenia.aylasdk.AylaLog;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.AylaUser;
import com.mitenia.aylasdk.error.AuthError;
import com.mitenia.aylasdk.error.ErrorListener;
import com.mitenia.aylasdk.error.InternalError;
import com.mitenia.aylasdk.error.InvalidArgumentError;
import com.mitenia.aylasdk.error.PreconditionError;
import com.copilot.analytics.EventLogProvider;
import com.copilot.authentication.communication.responses.GetPartnerTicketResponse;
import com.copilot.authentication.model.enums.ChangePasswordError;
import com.copilot.authentication.model.enums.GetPartnerTicketError;
import com.copilot.authentication.model.enums.LoginError;
import com.copilot.authentication.model.enums.LoginSilentlyError;
import com.copilot.authentication.model.enums.LogoutError;
import com.copilot.authentication.model.enums.ResetPasswordError;
import com.copilot.authentication.model.enums.SendVerificationEmailError;
import com.copilot.authentication.model.enums.SignupError;
import com.copilot.authentication.model.enums.UpdateUserConsentError;
import com.copilot.core.Copilot;
import com.copilot.core.facade.impl.user.builders.updateMe.UpdateMeStepRequestBuilder;
import com.copilot.core.facade.impl.user.builders.updateMe.UpdateMeWithConsentRequestBuilder;
import com.copilot.core.facade.impl.user.builders.updateMe.UpdateMeWithDetailsStepRequestBuilder;
import com.copilot.core.network.interfaces.RequestListener;
import com.copilot.user.model.UserMeModel;
import com.copilot.user.model.enums.DeleteUserError;
import com.copilot.user.model.enums.FetchMeError;
import com.copilot.user.model.enums.UpdateUserError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared through sharedInstance(); the constructor is protected, so subclasses can still create
 * their own instances, each with its own handler and manage type.
 */
public class CopilotManager {

    private final String LOG_TAG = "CopilotManager";
    /**
     * Bound to the main looper, so every runnable posted through it runs on the UI thread; init()
     * replaces it each time it runs.
     */
    Handler handler;
    /**
     * Lazily created in sharedInstance() and kept for the life of the process.
     */
    private static CopilotManager INSTANCE;
    /**
     * Manage mode read from the com.copilot.MANAGE_TYPE meta-data entry; the manifest value must
     * equal a constant's string exactly, including case.
     */
    enum ManageType {

        Sphere("Sphere"),
        YourOwn("YourOwn"),
        None("None");

        private final String _stringValue;

        ManageType(final String type) {
            this._stringValue = type;
        }

        public String stringValue() {
            return _stringValue;
        }

        /**
         * Linear scan over the constants; any value that matches none of them, including null,
         * yields None. For example "sphere" in lower case gives None, because equals is
         * case-sensitive.
         */
        public static ManageType fromString(String type) {
            for (ManageType value : values()) {
                if (value.stringValue().equals(type)) {
                    return value;
                }
            }
            return None;
        }
    }

    /**
     * Stays None until configureCopilot parses the manifest value; startSession and endSession
     * refuse to run unless it is YourOwn.
     */
    private ManageType _manageType = ManageType.None;

    /**
     * The handler is created here and again in init(), so it exists even if init() is never called
     * on a subclass instance.
     */
    protected CopilotManager() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the SDK singleton directly; it may be null or throw if setup has not succeeded, as
     * isInitialized assumes.
     */
    public Copilot getCopilotInstance() {return Copilot.getInstance();}
    /**
     * Creates the singleton on first use, then calls init() on any call where Copilot still
     * reports uninitialized, so a failed configuration is retried on the next call instead of
     * being remembered. Passing null to isInitialized keeps this check silent.
     */
    public static CopilotManager sharedInstance() {

        if (INSTANCE == null) {
            INSTANCE = new CopilotManager();
        }
        
        if(!INSTANCE.isInitialized(null)) {
            INSTANCE.init();
        }
        
        return INSTANCE;
    }

    /**
     * Any failure in configureCopilot is only logged; callers find out later when isInitialized
     * returns false and their error listener gets a PreconditionError.
     */
    public void init() {
        handler = new Handler(Looper.getMainLooper());
        try {
            configureCopilot();
        } catch (Exception e) {
            AylaLog.e(LOG_TAG, "Failed to initialize. "+e.getMessage());
        }
    }

    /**
     * Reads the manifest meta-data, fixes _manageType, registers the analytics providers and sets
     * up Copilot; every failure is thrown so init() can log it.
     */
    private void configureCopilot() throws Exception {

        final Context context = MiteNia.sharedInstance().getContext().getApplicationContext();
        // If the package cannot be found, getApplicationInfo throws NameNotFoundException, which
        // reaches the catch in init().
        ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        if (appInfo == null) {
            throw new InternalError("Failed to read Application info");
        }

        Bundle metaData = appInfo.metaData;
        if (metaData == null) {
            throw new InvalidArgumentError("Copilot Metadata is not configured properly in manifest");
        }

        // All three keys must be present with non-null values. ENVIRONMENT_URL and APPLICATION_ID
        // are only checked here and never read in this class.
        if (!(metaData.containsKey("com.copilot.ENVIRONMENT_URL") && (metaData.get("com.copilot.ENVIRONMENT_URL") != null ) &&
                metaData.containsKey("com.copilot.APPLICATION_ID") && (metaData.get("com.copilot.APPLICATION_ID") != null) &&
                metaData.containsKey("com.copilot.MANAGE_TYPE") && (metaData.get("com.copilot.MANAGE_TYPE") != null))) {
            throw new InvalidArgumentError("Copilot Metadata is not configured properly in manifest.");
        }
        try {
            // If getString returns null for a value that is not a string, fromString maps it to
            // None. An exception here is only logged: _manageType keeps its previous value and
            // setup still continues.
            _manageType = ManageType.fromString(metaData.getString("com.copilot.MANAGE_TYPE"));
        } catch (Exception e) {
            AylaLog.e(LOG_TAG, "Failed to read managed type: "+e.getMessage());
        }

        List<EventLogProvider> providers = new ArrayList<>();
        providers.add(new FirebaseAnalyticsEventLogProvider(context));
        // The cast relies on the application context being the Application object, which is why
        // getApplicationContext() is used above.
        Copilot.setup((Application)context,providers);

        // Copilot debug logs are enabled when the console level is Debug or any level declared
        // before Debug in AylaLog.LogLevel; with no console level set, they stay off.
        if ((AylaLog.getConsoleLogLevel() != null) && (AylaLog.getConsoleLogLevel().ordinal() <= AylaLog.LogLevel.Debug.ordinal())) {
            Copilot.getInstance().enableDebugLogs();
        }
    }

    /**
     * Copilot.getInstance() returning null or throwing both count as not initialized. Only then,
     * and only when errorListener is non-null, a PreconditionError is delivered synchronously on
     * the calling thread.
     */
    public boolean isInitialized(ErrorListener errorListener) {
        boolean isInitialized = false;

        try {
            if (Copilot.getInstance() != null) isInitialized = true;
        } catch (Exception e ) {}

        if ((!isInitialized) && (errorListener != null)) {
            errorListener.onErrorResponse(new PreconditionError("Copilot is not initialized. Make sure the provided configurations are correct"));
        }
        return isInitialized;
    }

    /**
     * Validation runs before the initialization check, in the order names, email, password. The
     * first failure is reported synchronously and null is returned, so no Copilot call is made.
     */
    public AylaAPIRequest signUp(String firstName, String lastName, String email, String password, Response.Listener<AylaAPIRequest.EmptyResponse> successListener, ErrorListener errorListener) {
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            errorListener.onErrorResponse(new PreconditionError("FirstName and LastName cannot be empty"));
            return null;
        }
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorListener.onErrorResponse(new PreconditionError("Invalid email provided"));
            return null;
        }

        if (TextUtils.isEmpty(password)) {
            errorListener.onErrorResponse(new PreconditionError("Password cannot be empty"));
            return null;
        }

        if(!isInitialized(errorListener)) return null;
        // The handle is returned to the caller, while the actual work runs through the Copilot
        // request below and reaches the listeners passed to this method.
        final AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = AylaAPIRequest.dummyRequest(AylaAPIRequest.EmptyResponse.class, successListener, errorListener);

        try {
            // Copilot analysis consent is always sent as true on sign-up;
            // setCopilotUserAnalysisConsent can change it later.
            Copilot.getInstance().Manage.Sphere.Auth.signup()
                    .withCopilotAnalysisConsent(true)
                    .withEmailPassword(email, password, firstName, lastName)
                    .build()
                    .execute(new RequestListener<Void, SignupError>() {
                        @Override
                        public void success(Void response) {
                            // Posting moves the callback off whatever thread the Copilot SDK uses
                            // for RequestListener onto the main thread.
                            handler.post(()-> successListener.onResponse(new AylaAPIRequest.EmptyResponse()));
                        }

                        @Override
                        public void error(SignupError error) {
                            handler.post(()-> errorListener.onErrorResponse(new InternalError("Signup failed, " + error.getDebugMessage())));
                        }
                    });
        } catch (Exception e) {
            // Exceptions thrown while building or starting the request are reported at once on the
            // calling thread, and the request handle is still returned rather than null.
            errorListener.onErrorResponse(new InternalError(e.getMessage()));
        }

        return request;
    }

    /**
     * Same validation order as signUp minus the names: email format, then a non-empty password,
     * then initialization.
     */
    public AylaAPIRequest login(String email, String password, Response.Listener<AylaAPIRequest.EmptyResponse> successListener, ErrorListener errorListener) {
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorListener.onErrorResponse(new PreconditionError("Invalid email provided"));
            return null;
        }

        if (TextUtils.isEmpty(password)) {
            errorListener.onErrorResponse(new PreconditionError("Password cannot be empty"));
            return null;
        }

        if(!isInitialized(errorListener)) return null;
        final AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = AylaAPIRequest.dummyRequest(AylaAPIRequest.EmptyResponse.class, successListener, errorListener);

        try {
            Copilot.getInstance().Manage.Sphere.Auth.login()
                    .withEmailPassword(email, password)
                    .build()
                    .execute(new RequestListener<Void, LoginError>() {
                        @Override
                        public void success(Void response) {
                            handler.post(()-> successListener.onResponse(new AylaAPIRequest.EmptyResponse()));
                        }

                        @Override
                        public void error(LoginError error) {
                            // Login errors become AuthError, with the enum's toString in the
                            // message and its debug message wrapped as the cause.
                            handler.post(()-> errorListener.onErrorResponse(new AuthError("Login failed: " + error.toString(), new Throwable(error.getDebugMessage()))));
                        }
                    });
        } catch (Exception e) {
            errorListener.onErrorResponse(new InternalError(e.getMessage()));
        }

        return request;
    }

    /**
     * Uses stored credentials rather than arguments, so the only checks are initialization and
     * whether the token provider allows a silent login.
     */
    public AylaAPIRequest loginSilently( Response.Listener<AylaAPIRequest.EmptyResponse> successListener, ErrorListener errorListener) {

        if(!isInitialized(errorListener)) return null;

        // Checked before any request is built, so a caller without a usable stored session gets a
        // PreconditionError and null straight away, telling it to log in with email and password.
        if (!Copilot.getInstance().Manage.Sphere.getAuthTokenProvider().canLoginSilently()) {
            errorListener.onErrorResponse(new PreconditionError("Cannot execute the request, Re-login using email/password"));
            return null;
        }

        final AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = AylaAPIRequest.dummyRequest(AylaAPIRequest.EmptyResponse.class, successListener, errorListener);

        try {
            Copilot.getInstance().Manage.Sphere.Auth.login()
                    .silently()
                    .build()
                    .execute(new RequestListener<Void, LoginSilentlyError>() {
                        @Override
                        public void success(Void response) {
                            handler.post(()-> successListener.onResponse(new AylaAPIRequest.EmptyResponse()));
                        }

                        @Override
                        public void error(LoginSilentlyError error) {
                            handler.post(()-> errorListener.onErrorResponse(new AuthError("Silent Login failed: " + error.toString(), new Throwable(error.getDebugMessage()))));
                        }
                    });
        } catch (Exception e) {
            errorListener.onErrorResponse(new InternalError(e.getMessage()));
        }

        return request;
    }

    /**
     * Needs only an initialized Copilot; a logout failure is reported as AuthError carrying the
     * SDK debug message as its cause.
     */
    public AylaAPIRequest logOut(Response.Listener<AylaAPIRequest.EmptyResponse> successListener, ErrorListener errorListener) {

        if(!isInitialized(errorListener)) return null;

        final AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = AylaAPIRequest.dummyRequest(AylaAPIRequest.EmptyResponse.class, successListener, errorListener);

        try {
            Copilot.getInstance().Manage.Sphere.Auth.logout()
                    .build()
                    .execute(new RequestListener<Void, LogoutError>() {
                        @Override
                        public void success(Void response) {
                            handler.post(()-> successListener.onResponse(new AylaAPIRequest.EmptyResponse()));
                        }

                        @Override
                        public void error(LogoutError error) {
                            handler.post(()-> errorListener.onErrorResponse(new AuthError("Logout failed", new Throwable(error.getDebugMessage()))));
                        }
                    });
        } catch (Exception e) {
            errorListener.onErrorResponse(new InternalError(e.getMessage()));
        }

        return request;
    }

    /**
     * The Copilot user model is converted to an AylaUser inside the posted runnable, so the
     * conversion also runs on the main thread.
     */
    public AylaAPIRequest fetchUserProfile( Response.Listener<AylaUser> successListener, ErrorListener errorListener) {

        if(!isInitialized(errorListener)) return null;
        final AylaAPIRequest<AylaUser> request = AylaAPIRequest.dummyRequest(AylaUser.class, successListener, errorListener);

        try {
            Copilot.getInstance().Manage.Sphere.User.fetchMe()
            .build().execute(new RequestListener<UserMeModel, FetchMeError>() {

                @Override
                public void success(UserMeModel response) {
                    // getAylaUser returns null for a null response, so successListener can receive
                    // null.
                    handler.post(()-> successListener.onResponse(getAylaUser(response)));
                }

                @Override
                public void error(FetchMeError error) {
                    handler.post(()-> errorListener.onErrorResponse(new InternalError("Failed to fetch user profile: " + error.toString())));
                }
            });

        } catch (Exception e) {
            errorListener.onErrorResponse(new InternalError(e.getMessage()));
        }

        return request;
    }

    /**
     * Collects only the changes the caller supplies: empty names are skipped, and null or empty
     * maps and lists add nothing. If nothing remains, the call fails with a PreconditionError
     * before any request is sent.
     */
    public AylaAPIRequest updateUserProfile( String firstName, String lastName, Map<String, String> addParams, List<String> removeParams, Response.Listener<AylaUser> successListener, ErrorListener errorListener) {
        if (!isInitialized(errorListener)) return null;

        final AylaAPIRequest<AylaUser> request = AylaAPIRequest.dummyRequest(AylaUser.class, successListener, errorListener);

        try {
            // updateMe() returns the first-step builder; each with/remove call returns a
            // details-step builder, which every later change is chained onto.
            UpdateMeStepRequestBuilder initUpdateMeRequestBuilder = Copilot.getInstance().Manage.Sphere.User.updateMe();
            UpdateMeWithDetailsStepRequestBuilder updateMeWithDetailsStepRequestBuilder = null;
            // Example: firstName "" and lastName "Lee" with addParams {"k":"v"} chains
            // withLastName("Lee") from the first-step builder, then withCustomValue("k","v") from
            // the returned details builder.
            if (!TextUtils.isEmpty(firstName)) {
                updateMeWithDetailsStepRequestBuilder = initUpdateMeRequestBuilder.withFirstName(firstName);
            }
            if (!TextUtils.isEmpty(lastName)) {
                if (updateMeWithDetailsStepRequestBuilder != null)
                    updateMeWithDetailsStepRequestBuilder = updateMeWithDetailsStepRequestBuilder.withLastName(lastName);
                else
                    updateMeWithDetailsStepRequestBuilder = initUpdateMeRequestBuilder.withLastName(lastName);
            }
            // Custom values are added in the map's keySet iteration order, which depends on the
            // Map implementation the caller passes.
            if ((addParams != null) && !addParams.isEmpty()) {
                for (String key : addParams.keySet()) {
                    if (updateMeWithDetailsStepRequestBuilder != null)
                        updateMeWithDetailsStepRequestBuilder = updateMeWithDetailsStepRequestBuilder.withCustomValue(key, addParams.get(key));
                    else
                        updateMeWithDetailsStepRequestBuilder = initUpdateMeRequestBuilder.withCustomValue(key, addParams.get(key));
                }
            }

            // Removals are chained after every addition, so a key present in both addParams and
            // removeParams gets withCustomValue first and removeCustomValue last.
            if ((removeParams != null) && !removeParams.isEmpty()) {
                for (String param : removeParams) {
                    if (updateMeWithDetailsStepRequestBuilder != null)
                        updateMeWithDetailsStepRequestBuilder = updateMeWithDetailsStepRequestBuilder.removeCustomValue(param);
                    else
                        updateMeWithDetailsStepRequestBuilder = initUpdateMeRequestBuilder.removeCustomValue(param);
                }
            }

            // Still null only when both names are empty and neither collection contributed
            // anything.
            if (updateMeWithDetailsStepRequestBuilder == null) {
                errorListener.onErrorResponse(new PreconditionError("Nothing to update"));
                return null;
            }

            // A successful update returns the updated model, which is converted to an AylaUser for
            // the listener just like fetchUserProfile.
            updateMeWithDetailsStepRequestBuilder.build().execute(new RequestListener<UserMeModel, UpdateUserError>() {
                @Override
                public void success(UserMeModel response) {
                    handler.post(()-> successListener.onResponse(getAylaUser(response)));
                }

                @Override
                public void error(UpdateUserError error) {
                    handler.post(()-> errorListener.onErrorResponse(new InternalError("Update user failed: " + error.toString())));
                }
            });

        } catch (Exception e) {
            errorListener.onErrorResponse(new InternalError(e.getMessage()));
        }


        return request;

    }

    /**
     * Unlike signUp and login, initialization is checked before the arguments; both passwords must
     * be non-empty.
     */
    public AylaAPIRequest changePassword(String oldPassword, String newPassword, Response.Listener<AylaAPIRequest.EmptyResponse> successListener, ErrorListener errorListener) {
        if (!isInitialized(errorListener)) return null;

        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(oldPassword)) {
            errorListener.onErrorResponse(new PreconditionError("Invalid oldPassword/newPassword"));
            return null;
        }

        final AylaAPIRequest<AylaUser> request = AylaAPIRequest.dummyRequest(AylaUser.class, successListener, errorListener);

        // withNewPassword takes the new password first and the old one second. This block has no
        // try, so an exception while building or starting the request propagates to the caller
        // instead of reaching errorListener.
        Copilot.getInstance().Manage.Sphere.User.updateMe()
                .withNewPassword(newPassword, oldPassword)
                .build().execute(new RequestListener<Void, ChangePasswordError>() {
                    @Override
                    public void success(Void response) {
                        handler.post(()-> successListener.onResponse(new AylaAPIRequest.EmptyResponse()));
                    }

                    @Override
                    public void error(ChangePasswordError error) {
                        handler.post(()-> errorListener.onErrorResponse(new InternalError("Failed to update password: " + error.toString())));
                    }
                });

        return request;
    }

    /**
     * Validates the email with the same Patterns.EMAIL_ADDRESS rule as login, after the
     * initialization check; exceptions from the Copilot call propagate to the caller.
     */
    public AylaAPIRequest resetPassword(String email, Response.Listener<AylaAPIRequest.EmptyResponse> successListener, ErrorListener errorListener) {
        if (!isInitialized(errorListener)) return null;

        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorListener.onErrorResponse(new PreconditionError("Invalid email provided"));
            return null;
        }

        final AylaAPIRequest<AylaUser> request = AylaAPIRequest.dummyRequest(AylaUser.class, successListener, errorListener);

        Copilot.getInstance().Manage.Sphere.User.resetPassword(email)
                .build()
                .execute(new RequestListener<Void, ResetPasswordError>() {
                    @Override
                    public void success(Void response) {
                        handler.post(()-> successListener.onResponse(new AylaAPIRequest.EmptyResponse()));
                    }

                    @Override
                    public void error(ResetPasswordError error) {
                        handler.post(()-> errorListener.onErrorResponse(new InternalError("Failed to update password: " + error.toString())));
                    }
                });

        return request;
    }

    /**
     * Requests a ticket for the given partner id and hands the caller the plain ticket string from
     * the response on the main thread.
     */
    public AylaAPIRequest getPartnerTicket(String partnerId, Response.Listener<String> successListener, ErrorListener errorListener) {
        if (!isInitialized(errorListener)) return null;

        if (TextUtils.isEmpty(partnerId)) {
            errorListener.onErrorResponse(new PreconditionError("Invalid partner id"));
            return null;
        }

        final AylaAPIRequest<String> request = AylaAPIRequest.dummyRequest(String.class, successListener, errorListener);

        Copilot.getInstance().Manage.Sphere.User.getPartnerTicket(partnerId)
                .build()
                .execute(new RequestListener<GetPartnerTicketResponse, GetPartnerTicketError>() {
            @Override
            public void success(GetPartnerTicketResponse response) {
                handler.post(()-> successListener.onResponse(response.getPartnerTicket()));
            }

            @Override
            public void error(GetPartnerTicketError error) {
                handler.post(()-> errorListener.onErrorResponse(new InternalError("Failed to fetch partner ticket: " + error.toString())));
            }
        });

        return request;
    }

    /**
     * Deletes the signed-in user's account through deleteMe; success carries no data, and
     * exceptions from the Copilot call propagate to the caller.
     */
    public AylaAPIRequest deleteAccount(Response.Listener<AylaAPIRequest.EmptyResponse> successListener, ErrorListener errorListener) {
        if (!isInitialized(errorListener)) return null;

        final AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = AylaAPIRequest.dummyRequest(AylaAPIRequest.EmptyResponse.class, successListener, errorListener);

        Copilot.getInstance().Manage.Sphere.User.deleteMe()
                .build().execute(new RequestListener<Void, DeleteUserError>() {
                    @Override
                    public void success(Void response) {
                        handler.post(()-> successListener.onResponse(new AylaAPIRequest.EmptyResponse()));
                    }

                    @Override
                    public void error(DeleteUserError error) {
                        handler.post(()-> errorListener.onErrorResponse(new InternalError("Failed to update password: " + error.toString())));
                    }
                });

        return request;
    }

    /**
     * Asks Copilot to send the verification email again for the current user; it takes no
     * arguments, so the only check is initialization.
     */
    public AylaAPIRequest resendConfirmationEmail(Response.Listener<AylaAPIRequest.EmptyResponse> successListener, ErrorListener errorListener) {
        if (!isInitialized(errorListener)) return null;

        final AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = AylaAPIRequest.dummyRequest(AylaAPIRequest.EmptyResponse.class, successListener, errorListener);


        Copilot.getInstance().Manage.Sphere.User.sendVerificationEmail().build().execute(new RequestListener<Void, SendVerificationEmailError>() {
            @Override
            public void success(Void response) {
                handler.post(()-> successListener.onResponse(new AylaAPIRequest.EmptyResponse()));
            }

            @Override
            public void error(SendVerificationEmailError error) {
                handler.post(()-> errorListener.onErrorResponse(new InternalError("Failed to resendConfirmationEmail: " + error.toString())));
            }
        });

        return request;
    }

    /**
     * Sends only the consent flag through the updateMe builder; success carries no data.
     */
    public AylaAPIRequest setCopilotUserAnalysisConsent(boolean consent, Response.Listener<AylaAPIRequest.EmptyResponse> successListener, ErrorListener errorListener) {
        if (!isInitialized(errorListener)) return null;

        final AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = AylaAPIRequest.dummyRequest(AylaAPIRequest.EmptyResponse.class, successListener, errorListener);

        try {
            UpdateMeWithConsentRequestBuilder updateMeWithConsentRequestBuilder = Copilot.getInstance().Manage.Sphere.User.updateMe().withCopilotAnalysisConsent(consent);
            // Guards against the builder call returning null, reporting "Nothing to update" and
            // returning null in that case.
            if (updateMeWithConsentRequestBuilder == null) {
                errorListener.onErrorResponse(new PreconditionError("Nothing to update"));
                return null;
            }

            updateMeWithConsentRequestBuilder.build().execute(new RequestListener<Void, UpdateUserConsentError>() {
                @Override
                public void success(Void response) {
                    handler.post(()-> successListener.onResponse(new AylaAPIRequest.EmptyResponse()));
                }

                @Override
                public void error(UpdateUserConsentError error) {
                    handler.post(()-> errorListener.onErrorResponse(new InternalError("Failed to set Copilot User Analysis Consent: " + error.toString())));
                }
            });

        } catch (Exception e) {
            errorListener.onErrorResponse(new InternalError(e.getMessage()));
        }

        return request;
    }

    /**
     * The key goes through getAylaDatum as a single-element array, so it is matched as a %
     * pattern: "fan%" returns the first matching custom key in the user's key order, and a key
     * with no % matches only itself. The listener gets null when nothing matches.
     */
    public AylaAPIRequest getCustomSetting(String key, final Response.Listener<AylaDatum> successListener, ErrorListener errorListener) {
        if (!isInitialized(errorListener)) return null;

        if (TextUtils.isEmpty(key)) {
            errorListener.onErrorResponse(new PreconditionError("Invalid key input"));
            return null;
        }

        final AylaAPIRequest<AylaDatum> request = AylaAPIRequest.dummyRequest(AylaDatum.class, successListener, errorListener);
        try {
            Copilot.getInstance().Manage.Sphere.User.fetchMe().build().execute(new RequestListener<UserMeModel, FetchMeError>() {
                @Override
                public void success(UserMeModel response) {
                    AylaDatum[] aylaDatums = getAylaDatum(response, new String[]{key});
                    if (aylaDatums.length > 0) {
                        // These callbacks are not posted through handler, so they run on whichever
                        // thread invokes the RequestListener.
                        successListener.onResponse(aylaDatums[0]);
                    } else {
                        successListener.onResponse(null);
                    }
                }

                @Override
                public void error(FetchMeError error) {
                    errorListener.onErrorResponse(new InternalError("Failed to fetch custom settings: " + error.toString()));
                }
            });

        } catch (Exception e) {
            errorListener.onErrorResponse(new InternalError(e.getMessage()));
        }

        return request;
    }

    /**
     * Key count selects the matching rule in getAylaDatum: null or empty returns every custom
     * value, one key is a % pattern, and two or more are exact names returned in the order given.
     * Unknown names are dropped, and a repeated name yields repeated entries.
     */
    public AylaAPIRequest getCustomSettings(String[] keys, final Response.Listener<AylaDatum[]> successListener, ErrorListener errorListener) {
        if (!isInitialized(errorListener)) return null;

        final AylaAPIRequest<AylaDatum[]> request = AylaAPIRequest.dummyRequest(AylaDatum[].class, successListener, errorListener);
        try {
            Copilot.getInstance().Manage.Sphere.User.fetchMe().build().execute(new RequestListener<UserMeModel, FetchMeError>() {
                @Override
                public void success(UserMeModel response) {
                    AylaDatum[] aylaDatums = getAylaDatum(response, keys);
                    successListener.onResponse(aylaDatums);
                }

                @Override
                public void error(FetchMeError error) {
                    errorListener.onErrorResponse(new InternalError("Failed to fetch custom settings: " + error.toString()));
                }
            });

        } catch (Exception e) {
            errorListener.onErrorResponse(new InternalError(e.getMessage()));
        }

        return request;

    }


    /**
     * Always passes one pattern, so the result holds every custom key matching it; a null or empty
     * pattern matches nothing and yields an empty array.
     */
    public AylaAPIRequest getCustomSettings(String wildcardedString, final Response.Listener<AylaDatum[]> successListener, ErrorListener errorListener) {
        if (!isInitialized(errorListener)) return null;

        final AylaAPIRequest<AylaUser> request = AylaAPIRequest.dummyRequest(AylaUser.class, successListener, errorListener);
        try {
            Copilot.getInstance().Manage.Sphere.User.fetchMe().build().execute(new RequestListener<UserMeModel, FetchMeError>() {
                @Override
                public void success(UserMeModel response) {
                    AylaDatum[] aylaDatums = getAylaDatum(response, new String[]{wildcardedString});
                    successListener.onResponse(aylaDatums);
                }

                @Override
                public void error(FetchMeError error) {
                    errorListener.onErrorResponse(new InternalError("Failed to fetch custom settings: " + error.toString()));
                }
            });

        } catch (Exception e) {
            errorListener.onErrorResponse(new InternalError(e.getMessage()));
        }

        return request;
    }

    /**
     * Passes null keys, so getAylaDatum returns one AylaDatum for every custom key the user has.
     */
    public AylaAPIRequest getCustomSettings(final Response.Listener<AylaDatum[]> successListener, ErrorListener errorListener) {
        if (!isInitialized(errorListener)) return null;

        final AylaAPIRequest<AylaDatum[]> request = AylaAPIRequest.dummyRequest(AylaDatum[].class, successListener, errorListener);
        try {
            Copilot.getInstance().Manage.Sphere.User.fetchMe().build().execute(new RequestListener<UserMeModel, FetchMeError>() {
                @Override
                public void success(UserMeModel response) {
                    AylaDatum[] aylaDatums = getAylaDatum(response, null);
                    successListener.onResponse(aylaDatums);
                }

                @Override
                public void error(FetchMeError error) {
                    errorListener.onErrorResponse(new InternalError("Failed to fetch custom settings: " + error.toString()));
                }
            });

        } catch (Exception e) {
            errorListener.onErrorResponse(new InternalError(e.getMessage()));
        }

        return request;
    }

    /* Copilot helper methods */
    private AylaUser getAylaUser(UserMeModel userMeModel) {
        // Builds a JSONObject with the user's standard fields and custom values and lets Gson map
        // it to AylaUser, so AylaUser's field names must match these JSON keys.
        if (userMeModel == null) return null;
        // Build the JSON object used to create the AylaUser object
        JSONObject obj = new JSONObject();
        try {
            // These calls assume getUser(), getUserInfo() and getAccountStatus() are non-null; a
            // null there throws outside the JSONException catch.
            obj.put("email", userMeModel.getUser().getEmail());
            obj.put("firstname", userMeModel.getUser().getUserInfo().getFirstName());
            obj.put("lastname", userMeModel.getUser().getUserInfo().getLastName());
            obj.put("uuid", userMeModel.getUser().getID());
            obj.put("email_verification_status", userMeModel.getAccountStatus().getEmailVerificationStatus());

            // Custom values go into the same object as the standard fields, so a custom key such
            // as "email" replaces the value put above.
            String[] customKeys = userMeModel.getUser().getCustomValuesKeys();
            if ((customKeys != null) && (customKeys.length>0)) {
                for (String key: customKeys) {
                    // Empty custom keys are skipped, and a value that cannot be read as a String
                    // is logged and left out without failing the whole conversion.
                    if (TextUtils.isEmpty(key)) continue;
                    try {
                        obj.put(key, userMeModel.getUser().getCustomValueForKey(key, String.class));
                    } catch (Exception e) {
                        AylaLog.e(LOG_TAG, "Failed to read getCustomValueForKey: "+key +" "+e.getMessage());
                    }
                }
            }

        } catch (JSONException e) {
            // Any JSONException is rethrown unchecked, so it propagates out of the posted runnable
            // rather than reaching an error listener.
            throw new RuntimeException(e);
        }

        // Use Gson to create the AylaUser
        Gson gson = MiteNia.sharedInstance().getGson();
        // Uses the Gson instance configured by MiteNia instead of a new Gson, so any adapters it
        // registers apply to AylaUser.
        return gson.fromJson(obj.toString(), AylaUser.class);
    }


    /**
     * Returns an array that may be empty but is never null; the number of requested keys decides
     * how they are matched.
     */
    private AylaDatum[] getAylaDatum(UserMeModel userMeModel, String[] rqKeys) {
        List<AylaDatum> aylaDatumsList = new ArrayList<>();

        // With no model, no user or no custom key list, nothing is collected and an empty array is
        // returned.
        if ((userMeModel != null) && (userMeModel.getUser() != null) && (userMeModel.getUser().getCustomValuesKeys() != null)) {
            List<String> userKeysList = Arrays.asList(userMeModel.getUser().getCustomValuesKeys());

            // Null or empty rqKeys returns every custom key with its value read as a String, in
            // the user's key order.
            if ((rqKeys == null) || (rqKeys.length == 0)) {
                for (String userkey: userKeysList) {
                    String value = userMeModel.getUser().getCustomValueForKey(userkey, String.class);
                    aylaDatumsList.add(new AylaDatum(userkey, value));
                }
            } else {
                // A single key is treated as a pattern and tested against each user key, so
                // several results are possible, in user key order.
                if (rqKeys.length == 1) {
                    for (String userkey: userKeysList) {
                        if (wildcard(userkey, rqKeys[0])) {
                            aylaDatumsList.add(new AylaDatum(userkey, userMeModel.getUser().getCustomValueForKey(userkey, String.class)));
                        }
                    }
                } else {
                    // Two or more keys are exact names: results follow rqKeys order, names the
                    // user lacks are skipped, and duplicates in rqKeys produce duplicate entries.
                    for (String currentKey: rqKeys) {
                        if (userKeysList.contains(currentKey)) {
                            String value = userMeModel.getUser().getCustomValueForKey(currentKey, String.class);
                            aylaDatumsList.add(new AylaDatum(currentKey, value));
                        }
                    }
                }
            }
        }

        // Passing a zero-length array lets toArray allocate an array sized to the list.
        return aylaDatumsList.toArray(new AylaDatum[0]);
    }

    // "%" in the pattern matches any sequence of characters
    private boolean wildcard(String text, String pattern) {
        // Empty text or pattern never matches. Apart from %, the pattern is a Java regex, so
        // "fan%" becomes "fan.*" and matches "fan" and "fan_speed" but not "myfan", because
        // matches() needs the whole string. An invalid result such as "a(.*" throws while
        // compiling and yields false.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(pattern)) return false;

        try {
            pattern = pattern.replaceAll("%", ".*");
            Pattern compile = Pattern.compile(pattern);
            Matcher matcher = compile.matcher(text);
            return matcher.matches();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks run in order: initialization, YourOwn manage type, non-empty userId; each failure is
     * reported as a PreconditionError and returns null.
     */
    public AylaAPIRequest startSession(String userId, boolean isCopilotAnalysisConsentApproved, Response.Listener<AylaAPIRequest.EmptyResponse> successListener, ErrorListener errorListener) {
        if(!isInitialized(errorListener)) return null;

        if (_manageType != ManageType.YourOwn) {
            errorListener.onErrorResponse(new PreconditionError("Managed type is not set to YourOwn in applications Manifest meta-data"));
            return null;
        }

        if (TextUtils.isEmpty(userId)) {
            errorListener.onErrorResponse(new PreconditionError("UserId cannot be empty"));
            return null;
        }

        final AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = AylaAPIRequest.dummyRequest(AylaAPIRequest.EmptyResponse.class, successListener, errorListener);
        // Consent is set before sessionStarted and outside the try, so an exception here reaches
        // the caller instead of errorListener.
        Copilot.getInstance().Manage.YourOwn.setCopilotAnalysisConsent(isCopilotAnalysisConsentApproved);
        try {
            Copilot.getInstance().Manage.YourOwn.sessionStarted(userId, isCopilotAnalysisConsentApproved);
            // Success is delivered synchronously on the calling thread, not posted through
            // handler, because sessionStarted returns without a callback.
            successListener.onResponse(new AylaAPIRequest.EmptyResponse());
        } catch (Exception e) {
            AylaLog.e(LOG_TAG, "startSession failed: "+e.getMessage());
            errorListener.onErrorResponse(new InternalError("Failed to startSession : "+e.getMessage()));
        }

        return request;
    }

    /**
     * Ends the YourOwn session started by startSession; a wrong manage type is reported as
     * InternalError here, where startSession uses PreconditionError.
     */
    public AylaAPIRequest endSession(Response.Listener<AylaAPIRequest.EmptyResponse> successListener, ErrorListener errorListener) {
        if(!isInitialized(errorListener)) return null;

        if (_manageType != ManageType.YourOwn) {
            errorListener.onErrorResponse(new InternalError("Managed type is not set to YourOwn in applications Manifest meta-data"));
            return null;
        }
        final AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = AylaAPIRequest.dummyRequest(AylaAPIRequest.EmptyResponse.class, successListener, errorListener);

        try {
            Copilot.getInstance().Manage.YourOwn.sessionEnded();
            // As in startSession, the listener is called directly on the calling thread once
            // sessionEnded returns without throwing.
            successListener.onResponse(new AylaAPIRequest.EmptyResponse());
        } catch (Exception e) {
            AylaLog.e(LOG_TAG, "endSession failed: "+e.getMessage());
            errorListener.onErrorResponse(new InternalError("Failed to endSession : "+e.getMessage()));
        }


        return request;
    }
}
