/*
 * Exposes WeChat and Alipay payment to the Capacitor web layer as plugin methods. wechatPay
 * validates the order fields, recreates the IWXAPI when the configured app id changes, checks that
 * the app is installed and new enough, then keeps the PluginCall in wechatPayCall and sends a
 * PayReq. That call is settled later, when handleWechatPayResponse is invoked with the result
 * code. alipay runs the blocking PayTask on a new thread and hands the result map to a main-looper
 * Handler, which resolves the call saved by saveCall. Both paths resolve with code 0 for success,
 * -2 for cancel and -1 otherwise.
 */
package com.renvalio.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

@CapacitorPlugin(name = "PaymentPlugin")
public class PaymentPlugin extends Plugin {
    private static final String TAG = "PaymentPlugin";
    /**
     * Tags Alipay result messages; alipayHandler handles only this value.
     */
    private static final int SDK_PAY_FLAG = 1;
    
    /**
     * Created lazily and cached together with currentWechatAppId, so a different app id from the
     * resource forces re-creation.
     */
    private IWXAPI wxApi;
    /**
     * Holds one pending WeChat call; a later wechatPay replaces the reference.
     */
    private PluginCall wechatPayCall;
    private String currentWechatAppId;
    
    @Override
    public void load() {
        super.load();
        Log.d(TAG, "PaymentPlugin loaded");
    }
    
    /**
     * 微信支付
     */
    @PluginMethod
    public void wechatPay(PluginCall call) {
        Log.d(TAG, "=== 开始处理微信支付请求 ===");
        
        // 从字符串资源读取 appId
        String appId = getWechatAppId();
        String partnerId = call.getString("partnerId");
        String prepayId = call.getString("prepayId");
        String nonceStr = call.getString("nonceStr");
        String timeStamp = call.getString("timeStamp");
        String sign = call.getString("sign");
        // Defaults to "Sign=WXPay" when the caller omits package.
        String packageValue = call.getString("package", "Sign=WXPay");
        
        Log.d(TAG, "接收到的微信支付参数:");
        Log.d(TAG, "- appId: " + appId);
        Log.d(TAG, "- partnerId: " + partnerId);
        Log.d(TAG, "- prepayId: " + prepayId);
        Log.d(TAG, "- nonceStr: " + nonceStr);
        Log.d(TAG, "- timeStamp: " + timeStamp);
        Log.d(TAG, "- sign: " + sign);
        Log.d(TAG, "- packageValue: " + packageValue);
        
        // Only these four fields are required; nonceStr and timeStamp pass through as read. For
        // example, with partnerId and sign empty, the call is rejected with "参数不完整: partnerId sign
        // ".
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(partnerId) || TextUtils.isEmpty(prepayId) || TextUtils.isEmpty(sign)) {
            String missing = "";
            if (TextUtils.isEmpty(appId)) missing += "appId ";
            if (TextUtils.isEmpty(partnerId)) missing += "partnerId ";
            if (TextUtils.isEmpty(prepayId)) missing += "prepayId ";
            if (TextUtils.isEmpty(sign)) missing += "sign ";
            Log.e(TAG, "❌ 参数不完整，缺少: " + missing);
            call.reject("参数不完整: " + missing);
            return;
        }
        
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "❌ Activity is null");
            call.reject("Activity is null");
            return;
        }
        
        // 初始化微信 API（如果没有初始化或 appId 变更，则重新初始化）
        if (wxApi == null || !appId.equals(currentWechatAppId)) {
            Log.d(TAG, "初始化微信 API，appId: " + appId);
            wxApi = WXAPIFactory.createWXAPI(activity, appId, true);
            wxApi.registerApp(appId);
            currentWechatAppId = appId;
            Log.d(TAG, "✓ 微信 API 初始化完成");
        }
        
        // 判断是否安装了微信
        if (!wxApi.isWXAppInstalled()) {
            Log.e(TAG, "❌ 未安装微信客户端");
            call.reject("未安装微信客户端");
            return;
        }
        Log.d(TAG, "✓ 微信已安装");
        
        // 判断微信版本是否支持
        int wxSdkVersion = wxApi.getWXAppSupportAPI();
        Log.d(TAG, "微信支持的API版本: " + wxSdkVersion + ", 需要的版本: " + Build.PAY_SUPPORTED_SDK_INT);
        // The installed app's API level must reach the SDK's payment threshold before a PayReq is
        // sent.
        if (wxSdkVersion < Build.PAY_SUPPORTED_SDK_INT) {
            Log.e(TAG, "❌ 微信版本过低，不支持支付");
            call.reject("微信版本过低，不支持支付");
            return;
        }
        Log.d(TAG, "✓ 微信版本支持支付");
        
        // 构建微信支付请求
        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.packageValue = packageValue;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.sign = sign;
        
        Log.d(TAG, "构建的支付请求对象:");
        Log.d(TAG, "- request.appId: " + request.appId);
        Log.d(TAG, "- request.partnerId: " + request.partnerId);
        Log.d(TAG, "- request.prepayId: " + request.prepayId);
        Log.d(TAG, "- request.packageValue: " + request.packageValue);
        Log.d(TAG, "- request.nonceStr: " + request.nonceStr);
        Log.d(TAG, "- request.timeStamp: " + request.timeStamp);
        Log.d(TAG, "- request.sign: " + request.sign);
        
        // 保存 call 用于后续回调
        call.setKeepAlive(true);
        // Keep-alive plus save lets the call outlive this method; it is stored before sendReq so
        // it is already in place when the response arrives.
        call.save();
        this.wechatPayCall = call;
        
        // 发送支付请求
        Log.d(TAG, "准备发起微信支付请求...");
        boolean sent = wxApi.sendReq(request);
        if (!sent) {
            Log.e(TAG, "❌ 调起微信支付失败");
            // A failed send rejects the call at once.
            call.reject("调起微信支付失败");
        } else {
            Log.d(TAG, "✅ 微信支付请求已发送，等待用户操作...");
        }
    }
    
    /**
     * 支付宝支付
     */
    @PluginMethod
    public void alipay(PluginCall call) {
        final String orderInfo = call.getString("orderInfo");
        
        if (TextUtils.isEmpty(orderInfo)) {
            call.reject("订单信息不能为空");
            return;
        }
        
        final Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity is null");
            return;
        }
        
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                // payV2 blocks until the payment flow finishes, which is why it runs on its own
                // thread.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.d(TAG, "支付宝支付结果: " + result.toString());
                
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // Moves the result to the main thread, where alipayHandler resolves the saved
                // call.
                alipayHandler.sendMessage(msg);
            }
        };
        
        Thread payThread = new Thread(payRunnable);
        payThread.start();
        
        // 保存 call
        call.setKeepAlive(true);
        // saveCall makes the call available to getSavedCall in alipayHandler.
        saveCall(call);
    }
    
    /**
     * 判断微信是否安装
     */
    @PluginMethod
    public void isWechatInstalled(PluginCall call) {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity is null");
            return;
        }
        
        // Created with the resource app id only when none exists yet; an existing instance is
        // reused whatever id it was registered with.
        if (wxApi == null) {
            String appId = getWechatAppId();
            wxApi = WXAPIFactory.createWXAPI(activity, appId, true);
            wxApi.registerApp(appId);
            currentWechatAppId = appId;
        }
        
        JSObject ret = new JSObject();
        ret.put("installed", wxApi.isWXAppInstalled());
        call.resolve(ret);
    }
    
    /**
     * 判断支付宝是否安装
     */
    @PluginMethod
    public void isAlipayInstalled(PluginCall call) {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity is null");
            return;
        }
        
        boolean installed = isAlipayAppInstalled(activity);
        JSObject ret = new JSObject();
        ret.put("installed", installed);
        call.resolve(ret);
    }
    
    private boolean isAlipayAppInstalled(Activity activity) {
        try {
            // getPackageInfo throws when the fixed package name is not installed, and any
            // exception here yields false.
            activity.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 处理微信支付回调
     */
    public void handleWechatPayResponse(int errCode) {
        // A response with no pending call is logged and ignored.
        if (wechatPayCall == null) {
            Log.e(TAG, "wechatPayCall is null");
            return;
        }
        
        JSObject ret = new JSObject();
        // ERR_OK maps to 0, ERR_USER_CANCEL to -2, and every other code to -1.
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            ret.put("code", 0);
            ret.put("message", "支付成功");
        } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            ret.put("code", -2);
            ret.put("message", "用户取消支付");
        } else {
            ret.put("code", -1);
            ret.put("message", "支付失败");
        }
        
        wechatPayCall.resolve(ret);
        // Releasing and clearing the call means a repeated response is ignored rather than
        // resolving the same call twice.
        wechatPayCall.release(bridge);
        wechatPayCall = null;
    }
    
    // 支付宝支付回调处理
    private Handler alipayHandler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    
                    PluginCall call = getSavedCall();
                    if (call == null) {
                        Log.e(TAG, "PluginCall is null");
                        return;
                    }
                    
                    JSObject ret = new JSObject();
                    // resultStatus is compared as a string: "9000" maps to 0, "6001" to -2, and
                    // anything else to -1 with memo as the message when present.
                    String resultStatus = result.get("resultStatus");
                    String memo = result.get("memo");
                    
                    if ("9000".equals(resultStatus)) {
                        ret.put("code", 0);
                        ret.put("message", "支付成功");
                    } else if ("6001".equals(resultStatus)) {
                        ret.put("code", -2);
                        ret.put("message", "用户取消支付");
                    } else {
                        ret.put("code", -1);
                        ret.put("message", memo != null ? memo : "支付失败");
                    }
                    
                    // 添加详细信息
                    JSObject detail = new JSObject();
                    // rawData carries every entry of the SDK result map unchanged.
                    for (Map.Entry<String, String> entry : result.entrySet()) {
                        detail.put(entry.getKey(), entry.getValue());
                    }
                    ret.put("rawData", detail);
                    
                    call.resolve(ret);
                    call.release(bridge);
                    break;
                }
            }
        }
    };
    
    /**
     * 从字符串资源获取微信 AppId
     */
    private String getWechatAppId() {
        Activity activity = getActivity();
        if (activity != null) {
            try {
                // getIdentifier returns 0 when no string named wechat_app_id exists, hence the
                // resId > 0 check.
                int resId = activity.getResources().getIdentifier("wechat_app_id", "string", activity.getPackageName());
                if (resId > 0) {
                    return activity.getString(resId);
                }
            } catch (Exception e) {
                Log.e(TAG, "获取 wechat_app_id 失败", e);
            }
        }
        // Empty when there is no activity, the resource is missing or the lookup throws; wechatPay
        // then rejects the request naming appId as missing.
        return "";
    }
}
