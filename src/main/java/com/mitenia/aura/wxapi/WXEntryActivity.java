/*
 * Receives the result of a WeChat authorization request and passes it to the Ayla WeChat auth
 * provider. onCreate builds the WeChat API object, hands the launching intent to it with this
 * activity as the event handler, then finishes at once. When the response reaches onResp, a
 * successful auth code is stored in the static token and forwarded. Cancel, denial and ban are
 * reported as cancellations, each with a message and a toast.
 */
package com.mitenia.aura.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.mitenia.aura.R;
import com.mitenia.aylasdk.auth.AylaWeChatAuthProvider;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity  extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;
    /**
     * Static, so the last authorization code outlives this short-lived activity; it stays null
     * until a successful auth response arrives, and each later one overwrites it.
     */
    public static String token;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Important!!!! Must get this key from WeChat support
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",
                true);

        // handleIntent reads the intent and calls onReq or onResp on this handler; finish follows
        // so the activity never keeps a screen of its own.
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any other error code falls through the switch with no provider call and no toast.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK: {
                // Only auth responses carry a code; other successful response types are ignored,
                // and the cast below is valid only after this check.
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    SendAuth.Resp sendAuthResponse = (SendAuth.Resp) resp;
                    token = sendAuthResponse.code;
                    AylaWeChatAuthProvider.activityDidAuthenticate(sendAuthResponse.code);
                }
                break;
            }
            case BaseResp.ErrCode.ERR_USER_CANCEL: {
                // The provider gets the message as resolved text, while the toast shows the same
                // string resource.
                AylaWeChatAuthProvider.activityCancelAuth(getString(R.string.wechat_request_cancel));
                Toast.makeText(this, R.string.wechat_request_cancel, Toast.LENGTH_LONG).show();
                break;
            }
            case BaseResp.ErrCode.ERR_AUTH_DENIED: {
                AylaWeChatAuthProvider.activityCancelAuth(getString(R.string.wechat_request_denied));
                Toast.makeText(this, R.string.wechat_request_denied, Toast.LENGTH_LONG).show();
                break;
            }
            // Signature mismatch
            case BaseResp.ErrCode.ERR_BAN: {
                AylaWeChatAuthProvider.activityCancelAuth(getString(R.string.wechat_request_mismatched_signature));
                Toast.makeText(this, R.string.wechat_request_signature_error, Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
