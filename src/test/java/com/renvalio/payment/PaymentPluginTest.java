/*
 * Tests the payment plugin's WeChat and Alipay calls through the page bridge, with both payment
 * apps faked on Robolectric's package manager. A WeChat payment launches WeChat and leaves the
 * call pending. The call resolves only when WXPayEntryActivity receives a response built the way
 * the WeChat SDK checks it. Alipay answers later from the SDK's own thread, so its test settles
 * repeatedly. installWechat has to run before any WeChat call meant to get past the install and
 * version checks.
 */
package com.renvalio.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.garvebex.renvalio.microlecture.student.WebPage;
import com.garvebex.renvalio.microlecture.student.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentPluginTest {
    /**
     * A complete order carrying every field the plugin checks; its values are only passed through.
     */
    private static final String WECHAT_ORDER = "{\"partnerId\":\"1900000109\",\"prepayId\":\"wx201410272009395522657a690389285100\","
            + "\"nonceStr\":\"5K8264ILTKCH16CQ2502SI8ZNMTM67VS\",\"timeStamp\":\"1412000000\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\","
            + "\"package\":\"Sign=WXPay\"}";

    private WebPage page;

    @Before
    public void launch() throws Exception {
        page = WebPage.launch();
    }

    @Test
    public void wechatPayListsMissingFieldsAndNeedsWechat() throws Exception {
        // The message names each missing field followed by a space, in the order partnerId,
        // prepayId, sign. With the first two given, only sign remains.
        assertEquals("参数不完整: partnerId prepayId sign ", WebPage.error(page.call("PaymentPlugin", "wechatPay", "{}")));
        assertEquals("参数不完整: sign ", WebPage.error(page.call("PaymentPlugin", "wechatPay",
                "{\"partnerId\":\"1900000109\",\"prepayId\":\"wx2014\"}")));
        assertEquals("未安装微信客户端", WebPage.error(page.call("PaymentPlugin", "wechatPay", WECHAT_ORDER)));

        // With every field present and WeChat installed, the next check compares its open SDK
        // level; 0x21000000 is refused as too low.
        installWechat(0x21000000);
        assertEquals("微信版本过低，不支持支付", WebPage.error(page.call("PaymentPlugin", "wechatPay", WECHAT_ORDER)));
    }

    @Test
    public void wechatPaySendsThePayRequestAndWechatsResultResolvesIt() throws Exception {
        // 0x28000000 passes the level check.
        installWechat(0x28000000);
        int[] codes = {0, -2, -3};
        String[] messages = {"支付成功", "用户取消支付", "支付失败"};
        // WeChat's codes map to the page's codes: 0 stays 0 with the success message, -2 stays -2
        // as a user cancel, and -3 becomes -1 as a failure.
        int[] results = {0, -2, -1};
        for (int i = 0; i < codes.length; i++) {
            // Each pay call sends the request to WeChat and stays pending, so nothing comes back
            // yet.
            assertTrue(page.call("PaymentPlugin", "wechatPay", WECHAT_ORDER).isEmpty());
            Intent payReq = shadowOf(page.activity.getApplication()).getNextStartedActivity();
            assertEquals("com.tencent.mm", payReq.getComponent().getPackageName());
            assertEquals("wx201410272009395522657a690389285100", payReq.getStringExtra("_wxapi_payreq_prepayid"));
            // Creating the entry activity with WeChat's response resolves the pending call, and
            // the activity finishes itself.
            Activity entry = Robolectric.buildActivity(WXPayEntryActivity.class, wechatPayResponse(codes[i])).create().get();
            JSONObject sent = new JSONObject(page.settle().get(0));

            assertTrue(entry.isFinishing());
            assertTrue(sent.getBoolean("success"));
            assertEquals(results[i], sent.getJSONObject("data").getInt("code"));
            assertEquals(messages[i], sent.getJSONObject("data").getString("message"));
        }
    }

    @Test
    public void intentNotFromWechatChangesNothing() throws Exception {
        installWechat(0x28000000);
        page.call("PaymentPlugin", "wechatPay", WECHAT_ORDER);
        // Only the command type is set, without the token and checksum extras the SDK checks. The
        // entry activity therefore neither finishes nor answers the pending call.
        Intent plain = new Intent(page.activity, WXPayEntryActivity.class).putExtra("_wxapi_command_type", 5);
        Activity entry = Robolectric.buildActivity(WXPayEntryActivity.class, plain).create().get();

        assertFalse(entry.isFinishing());
        assertTrue(page.settle().isEmpty());
    }

    @Test
    public void alipayNeedsAnOrderAndAnswersWithTheSdkResult() throws Exception {
        // An empty orderInfo is rejected before the SDK is called.
        assertEquals("订单信息不能为空", WebPage.error(page.call("PaymentPlugin", "alipay", "{}")));

        List<String> sent = page.call("PaymentPlugin", "alipay", "{\"orderInfo\":\"app_id=2021000000000000&biz_content=%7B%7D&sign=x\"}");
        // The SDK answers from its own thread, so up to 50 more settles wait for its first
        // message.
        for (int i = 0; i < 50 && sent.isEmpty(); i++) {
            sent = page.settle();
        }

        JSONObject result = new JSONObject(sent.get(0)).getJSONObject("data");
        JSONObject raw = result.getJSONObject("rawData");
        // The SDK's own fields are kept under rawData. This made-up order does not succeed, so the
        // plugin reports code -1 with the SDK's memo as the message.
        assertEquals("4000", raw.getString("resultStatus"));
        assertEquals(-1, result.getInt("code"));
        assertEquals(raw.getString("memo"), result.getString("message"));
    }

    @Test
    public void installedChecksAskTheDevice() throws Exception {
        // A fresh Robolectric device has neither app. Installing only Alipay's package name is
        // enough for its check to succeed.
        assertFalse(installed(page.call("PaymentPlugin", "isWechatInstalled", "{}")));
        assertFalse(installed(page.call("PaymentPlugin", "isAlipayInstalled", "{}")));

        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(page.activity.getPackageManager()).installPackage(alipay);
        assertTrue(installed(page.call("PaymentPlugin", "isAlipayInstalled", "{}")));
    }

    /** WeChat on the device as the WeChat SDK checks it: signing certificate, open SDK level, pay screen. */
    private void installWechat(int openSdkVersion) throws Exception {
        // The certificate the SDK compares against is read from its private static field, so the
        // fake WeChat carries a matching signature.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.metaData = new Bundle();
        // The SDK reads the open SDK level and the pay screen from WeChat's application metadata,
        // and the version check compares that level.
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkVersion);
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntryActivity");
        shadowOf(page.activity.getPackageManager()).installPackage(wechat);
    }

    /** The intent with which WeChat hands a pay result to the app, as the WeChat SDK checks it. */
    private Intent wechatPayResponse(int errCode) {
        String content = "weixin://pay/result";
        int sdkVersion = 0x28000000;
        String appPackage = "com.tencent.mm";
        // The checksum extra is built from the same content, version and package values that go
        // into the intent, so the values must stay in step. COMMAND_PAY_BY_WX marks the intent as
        // a pay response, and its error code becomes the result the plugin reports.
        return new Intent(page.activity, WXPayEntryActivity.class)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", appPackage)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, appPackage))
                .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX)
                .putExtra("_wxapi_baseresp_errcode", errCode);
    }

    private static boolean installed(List<String> sent) throws Exception {
        // Reads data.installed from the first answer, which these calls send at once.
        return new JSONObject(sent.get(0)).getJSONObject("data").getBoolean("installed");
    }
}
