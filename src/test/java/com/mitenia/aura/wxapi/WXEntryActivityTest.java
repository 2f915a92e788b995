/*
 * Checks that a WeChat answer given to WXEntryActivity reaches the waiting AylaWeChatAuthProvider.
 * Each case first registers a sign-in whose listeners collect into the lists, then builds the
 * activity from an intent shaped like the WeChat app's answer to a SendAuth request. A success
 * passes the code once and finishes the screen. Each error code arrives as an AuthError with a
 * message and a toast, and the screen finishes. weChatAnswer is public and static, so the example
 * can use it.
 */
package com.mitenia.aura.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.mitenia.aura.R;
import com.mitenia.aylasdk.auth.AylaWeChatAuthProvider;
import com.mitenia.aylasdk.error.AylaError;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /**
     * Filled by the sign-in's listeners; the second test clears errors before each case but keeps
     * codes, to check that no case produced a code.
     */
    private final List<String> codes = new ArrayList<>();
    private final List<AylaError> errors = new ArrayList<>();

    /**
     * The intent the WeChat app sends with its answer to a SendAuth request.
     */
    public static Intent weChatAnswer(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        // The response's fields go into the bundle that the intent carries as extras.
        resp.toBundle(bundle);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
        intent.putExtras(bundle);
        String content = "weixin://sendresp";
        int sdkVersion = 0x27000D00;
        // Extras with the content, version and package that the activity's handling reads; the
        // same three values are passed to the call that gives the _mmessage_checksum extra.
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.putExtra("_mmessage_content", content);
        intent.putExtra("_mmessage_sdkVersion", sdkVersion);
        intent.putExtra("_mmessage_appPackage", "com.tencent.mm");
        intent.putExtra("_mmessage_checksum",
                com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
        return intent;
    }

    private WXEntryActivity answer(int errCode, String code) {
        // Registered before the activity is built, so the answer finds this sign-in waiting.
        new AylaWeChatAuthProvider().authenticate(codes::add, errors::add);
        return Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer(errCode, code)).create().get();
    }

    @Test
    public void signInReceivesTheAuthCodeAndTheScreenFinishes() {
        WXEntryActivity activity = answer(0, "auth-code-42");

        assertEquals(List.of("auth-code-42"), codes);
        assertTrue(errors.isEmpty());
        // The activity keeps the received code in its static token field.
        assertEquals("auth-code-42", WXEntryActivity.token);
        assertTrue(activity.isFinishing());

        // The sign-in was answered once: a later answer finds nothing waiting.
        Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer(0, "late")).create();
        assertEquals(List.of("auth-code-42"), codes);
    }

    @Test
    public void cancelDeniedAndSignatureMismatchReachTheSignInAsErrorsWithAToast() {
        // Each index pairs an error code with the error message and the toast text expected for
        // it.
        int[] errCodes = {-2, -4, -6};
        int[] messages = {R.string.wechat_request_cancel, R.string.wechat_request_denied,
                R.string.wechat_request_mismatched_signature};
        // For -6 the toast text differs from the error message: signature_error against
        // mismatched_signature.
        int[] toasts = {R.string.wechat_request_cancel, R.string.wechat_request_denied,
                R.string.wechat_request_signature_error};
        for (int i = 0; i < errCodes.length; i++) {
            errors.clear();
            WXEntryActivity activity = answer(errCodes[i], null);

            assertEquals(1, errors.size());
            assertEquals(AylaError.ErrorType.AuthError, errors.get(0).getErrorType());
            assertEquals(activity.getString(messages[i]), errors.get(0).getMessage());
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
        assertTrue(codes.isEmpty());
    }
}
