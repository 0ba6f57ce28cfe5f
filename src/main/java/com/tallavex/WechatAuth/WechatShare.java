/*
 * Exposes one React Native method that shares a web page link to WeChat, with the app's square
 * logo as the thumbnail. Each call creates an IWXAPI for the fixed app ID, wraps the URL in a
 * WXWebpageObject inside a WXMediaMessage, and sends it as a SendMessageToWX request.
 */
package com.tallavex.WechatAuth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tallavex.R;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import javax.annotation.Nonnull;

public class WechatShare extends ReactContextBaseJavaModule {
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    Context mContext;

    public WechatShare(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext.getApplicationContext();
    }

    @ReactMethod
    public void shareWebMessage(String url,String title,String description,int shareScene) {

        // A new API object is made on each call; the install and support checks below only print
        // and never stop the send.
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, WECHAT_APP_ID, true);
        System.out.println("isWXAppInstalled **"+api.isWXAppInstalled());
        if( api.getWXAppSupportAPI()>=Build.TIMELINE_SUPPORTED_SDK_INT){

            System.out.println("getWXAppSupportAPI **");
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description =description;

        // The cast needs the drawable to be a bitmap drawable; any other drawable type throws
        // ClassCastException.
        BitmapDrawable bitmapDrawable = (BitmapDrawable)  mContext.getResources().getDrawable(R.drawable.tallavex_logo_square);
        Bitmap thumb = bitmapDrawable.getBitmap();
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction ID.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // shareScene is passed through unchanged from JavaScript and must be one of the SDK's
        // scene constants.
        req.scene = shareScene; // SendMessageToWX.Req.WXSceneTimeline 朋友圈
        api.sendReq(req);

    }


    @Override
    @Nonnull
    public String getName() {
        // JavaScript sees this module as RNWechatManager, not under the class name.
        return "RNWechatManager";
    }
}
