/*
 * Receives WeChat SDK callbacks and passes payment results to the PaymentPlugin on the main
 * activity's bridge. onCreate builds the API object from the app ID resource and hands it the
 * launch intent. onNewIntent does the same for later intents and relies on onCreate having set api
 * first. Only pay responses are acted on, and the activity finishes after each one whether or not
 * the result could be delivered.
 */
package com.garvebex.renvalio.microlecture.student.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;
import com.renvalio.payment.PaymentPlugin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garvebex.renvalio.microlecture.student.MainActivity;
import com.garvebex.renvalio.microlecture.student.R;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 注册API
        api = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_app_id));
        
        // 处理Intent
        try {
            // Exceptions raised while handling the launch intent are printed and swallowed, and
            // the activity then stays open unless a response arrives.
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This keeps getIntent() in step with the newest intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // 不需要处理
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type are ignored and do not close the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            int errCode = resp.errCode;
            // 记录日志
            Log.d("WXPayEntryActivity", "支付结果: " + errCode);

            // 通知 Bridge 支付结果
            Bridge bridge = MainActivity.getActiveBridge();
            // The bridge is null when the main activity was never created or has been collected;
            // the result is then only logged.
            if (bridge != null) {
                PluginHandle handle = bridge.getPlugin("PaymentPlugin");
                Object instance = handle != null ? handle.getInstance() : null;
                // The instanceof check also covers a missing handle or instance, so both cases go
                // to the error log.
                if (instance instanceof PaymentPlugin) {
                    ((PaymentPlugin) instance).handleWechatPayResponse(errCode);
                } else {
                    Log.e("WXPayEntryActivity", "PaymentPlugin 未注册或实例异常");
                }
            } else {
                Log.e("WXPayEntryActivity", "Bridge 不可用，无法回传支付结果");
            }
            // 关闭支付界面
            finish();
        }
    }
}
