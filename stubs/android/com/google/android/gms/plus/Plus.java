// Stand-in for Google+ (com.google.android.gms.plus.Plus), which is not served here. API is a real
// play-services Api, so the real GoogleApiClient.Builder.addApi takes it; the client it builds
// only logs the calls it gets and never connects.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import java.lang.reflect.Proxy;

public final class Plus {
    private static final String TAG = "PlusStandIn";

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Plus.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
                                              Api.ApiOptions.NoOptions options,
                                              GoogleApiClient.ConnectionCallbacks connected,
                                              GoogleApiClient.OnConnectionFailedListener failed) {
                    Log.d(TAG, "buildClient");
                    return (Api.Client) Proxy.newProxyInstance(Plus.class.getClassLoader(),
                            new Class<?>[]{Api.Client.class}, (proxy, method, args) -> {
                                switch (method.getName()) {
                                    case "toString":
                                        return "Plus stand-in client";
                                    case "hashCode":
                                        return System.identityHashCode(proxy);
                                    case "equals":
                                        return proxy == args[0];
                                }
                                Log.d(TAG, method.getName());
                                Class<?> type = method.getReturnType();
                                return type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0 : null;
                            });
                }
            },
            new Api.ClientKey<>());

    private Plus() {
    }
}
