/*
 * Runs in-app purchases through the Play Store billing service, bound over AIDL, and hands
 * verified orders back to the Cocos JavaScript layer. Init must run first: it stores the activity
 * and binds the service, and the connection callback then fills mService. buyProduct first
 * re-verifies any owned but unconsumed items, then launches the purchase flow. The activity must
 * forward its result to onActivityResult, which logs events and passes the purchase data to a
 * background thread. That thread posts the data to the server, consumes the item on an "OK" reply
 * and calls the JS payVeify with the order id. All state is static and shared across these calls.
 */
package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.melrano.us.BuildConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayCenter {

    //Pay Libary
    public static IInAppBillingService mService;
    /**
     * Created by ServiceConnection(); onDestroy passes whatever instance this holds at that moment
     * to unbindService.
     */
    public static ServiceConnection mServiceConn;
    public static AppActivity _activity;
    public static Intent serviceIntent;
    /**
     * Holds the userInfo of the latest buyProduct call; it is sent as the developer payload and as
     * the id reported in the purchase and failure events.
     */
    public static String _role_id = "";
    /**
     * Only read here, to send with the purchase event; nothing in this class changes it from "0".
     */
    public static String _price = "0";
    public static final String TAG = "googlepay";
    /**
     * Request code given to startIntentSenderForResult; onActivityResult ignores any other code.
     */
    public static final int RC_REQUEST = 10001; // 支付回调

    /**
     * Must be called before any other method here, since every path uses _activity. Binding is
     * asynchronous, so mService stays null until onServiceConnected runs.
     */
    public static void Init(AppActivity activity) {
        _activity = activity;
        ServiceConnection();
        // The package is set explicitly because an intent with only the BIND action would be
        // implicit, and newer Android versions reject implicit service binds.
        serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        _activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Builds a fresh connection object whose callbacks keep mService in step with the binding; it
     * does not bind by itself.
     */
    private static void ServiceConnection() {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
    }

    /**
     * When the service is not bound yet, it only shows an alert and recreates the connection
     * object, and no purchase starts.
     */
    public static void buyProduct(String pid, String userInfo) {
        _role_id = userInfo;
        if (mService == null) {
            alert("Device not support Google Pay");
            ServiceConnection();
        } else {
            //购买前检测未消耗商品进行验证并使用.
            searchUnUseProduct();
            //生成订单
            try {
                // Uses API version 3 with item type "inapp"; userInfo travels as the developer
                // payload and comes back inside the purchase data.
                Bundle buyIntentBundle = mService.getBuyIntent(3, _activity.getPackageName(), pid, "inapp", userInfo);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The result arrives in the activity's onActivityResult with RC_REQUEST, and the
                // activity must pass it on to this class's onActivityResult.
                _activity.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_REQUEST, new Intent(), 0, 0, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only on RC_REQUEST. On RESULT_OK the purchase event is logged before server
     * verification starts. Any other result code logs a failure event for the same _role_id.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!BuildConfig.DEBUG)
            Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (requestCode == RC_REQUEST) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Log.e(TAG, "**** purchaseData: " + purchaseData);
            Log.e(TAG, "**** dataSignature: " + dataSignature);
            if (resultCode == _activity.RESULT_OK) {
                //4、事件回传给后台生成8大事件.
                AppActivity.logPurchasedEvent(_role_id, _price);
                try {
                    UseProductAndVerify(purchaseData, dataSignature);
                } catch (JSONException e) {
                    alert("Failed to parse purchase data.");
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "**** 购买失败******* ");
                //5、事件回传给后台生成支付失败事件.
                AppActivity.logPayErrorEvent(_role_id);
            }
        }
    }

    /**
     * Parses the JSON first, so malformed data throws here before any network thread starts.
     * getString also throws when purchaseToken is absent, so such purchases are never sent.
     */
    private static void UseProductAndVerify(String purchaseData, String dataSignature) throws JSONException {
        JSONObject jo = new JSONObject(purchaseData);
        jo.getString("purchaseToken");
        sendDataToServer(purchaseData, dataSignature);//验证,通过后使用并消耗.
    }

    /**
     * Consuming is what lets the same item be bought again; the response code is only logged, not
     * checked.
     */
    private static void useProduct(String _token) {
        //使用完成将如下发起消耗成功后才能再次消费
        try {
            int response = mService.consumePurchase(3, getPackageName(), _token);
            Log.e(TAG, "**** 消耗道具结果 ******* " + response);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static String getPackageName() {
        return _activity.getPackageName();
    }

    /**
     * Runs on a new thread because the HTTP post blocks. Only a case-insensitive "OK" reply leads
     * to consumption and the JS callback. Any other reply leaves the purchase owned and
     * unconsumed, so the next searchUnUseProduct sends it again.
     */
    private static void sendDataToServer(final String purchaseData, final String dataSignature) {
        Log.e(TAG, "**** 开始去服务器验证  *******");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String _orderId;
                Map<String, String> params = new HashMap<>();
                params.put("INAPP_PURCHASE_DATA", purchaseData);
                params.put("INAPP_DATA_SIGNATURE", dataSignature);
                String res = HttpUtils.submitPostData(params);
                if (res.toUpperCase().equals("OK")) {
                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        useProduct(jo.getString("purchaseToken"));//使用并消耗.
                        //拿到本地订单信息
                        _orderId = jo.get("orderId").toString();
                        Log.e(TAG, "**** 服务器验证结果  *******:" + res);
                        Log.e(TAG, "**** _orderId  *******:" + _orderId);
                        // Runs after the consume request, so the game hears of the order only once
                        // consumption has been attempted.
                        callGameJsServer(_orderId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * 查询是否有未消费商品
     */
    public static void searchUnUseProduct() {
        // Runs synchronously on the caller's thread before each buy. For each owned item it
        // re-runs verification, which starts one server thread per item. The three lists are read
        // at the same index, so they are expected to have equal length.
        try {
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            // A RESPONSE_CODE of 0 means success; for any other code nothing is processed.
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken =
                        ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                if (purchaseDataList.size() > 0) {
                    if (!BuildConfig.DEBUG)
                        Log.e(TAG, "**** 检测到未消耗商品 ： " + purchaseDataList.size() + "个");
                }
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);
                    if (!BuildConfig.DEBUG) {
                        Log.e(TAG, "**** purchaseData*******:" + purchaseData);
                        Log.e(TAG, "**** signature*******:" + signature);
                        Log.e(TAG, "**** sku*******:" + sku);
                    }
                    UseProductAndVerify(purchaseData, signature);
                }

                if (!BuildConfig.DEBUG)
                    Log.e(TAG, "**** continuationToken *******:" + continuationToken);
                // if continuationToken != null, query the purchases again
                if (continuationToken != null) {
                    searchUnUseProduct();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs first, then builds the dialog on the UI thread, since callers may be on any thread.
     */
    private static void alert(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(_activity);
                bld.setMessage(message);
                bld.setNeutralButton("OK", null);
                bld.create().show();
            }
        });
    }

    /**
     * Backslashes are escaped before quotes; doing quotes first would double the backslash just
     * added. For example, a'b becomes a\'b inside the single-quoted literal. A null order ends up
     * as the text null in the script.
     */
    public static void callGameJsServer(final String order) {
        if (!BuildConfig.DEBUG)
            Log.d(TAG, "需要验证的订单ID:" + order);
        // escape the order id so it cannot break out of the JS string literal
        final String safeOrder = order == null ? null : order.replace("\\", "\\\\").replace("'", "\\'");
        // evalString is posted to the GL thread, where the Cocos JS engine runs.
        _activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                //3、调用Cocos js方法,完成后台支付流程及发放道具.
                String command = "GooglePay.getInstance().payVeify('" + safeOrder + "');";
                Cocos2dxJavascriptJavaBridge.evalString(command);
            }
        });
    }

    /**
     * Unbinds only while mService is non-null, that is, after the service connected and before it
     * disconnected.
     */
    public static void onDestroy() {
        if (mService != null) {
            _activity.unbindService(mServiceConn);
        }
    }

}
