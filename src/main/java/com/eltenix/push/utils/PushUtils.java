/*
 * Reports whether DTDInstanceIDListenerService can be resolved by asking PackageManager for
 * services matching an explicit intent to it; any Exception or Error reads as false.
 */
package com.eltenix.push.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.eltenix.push.logic.DTDInstanceIDListenerService;

import java.util.List;

public class PushUtils {

    public static boolean isGCMServiceAvailable(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(context, DTDInstanceIDListenerService.class);
            List<ResolveInfo> resolveInfos = pm.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // A non-empty match list means the service is declared for this package.
            if (resolveInfos.size() > 0) {
                return true;
            }
        }catch (Exception | Error e){
        }
        return false;
    }
}
