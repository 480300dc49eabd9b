/*
 * Calls the activation endpoint with an app, a product key and a device, and turns the JSON reply
 * into a LicenseResponse. The reply's optional "info" object becomes a LicenseInfo through
 * parseActivationInfo.
 */
package com.ralvidor.multimedia.activation;

import com.ralvidor.multimedia.license.LicenseInfo;
import com.ralvidor.multimedia.license.LicenseResponse;
import com.ralvidor.multimedia.util.ActivationUtils;

import org.json.JSONObject;

public class ActivationApi extends BaseApi {

    /**
     * Returns null when the body is null or empty. A reply missing code, message or msg_code, or
     * holding the wrong type for one of them, throws from org.json to the caller.
     */
    public static LicenseResponse activate(String appId, String productKey, String deviceId, String deviceInfo) throws Exception {
        String uri = buildUrl("/api/ads/activate", null);
        // Values are appended exactly as given, and String.concat throws NullPointerException if
        // any argument is null.
        uri = uri.concat("&app=").concat(appId).concat("&product_key=").concat(productKey);
        uri = uri.concat("&device_id=").concat(deviceId).concat("&device_info=").concat(deviceInfo);
        // The URL that is requested is the signed one from ActivationUtils, not uri itself.
        String content = request(ActivationUtils.sign(uri, "GET").url, "GET", null);
        if (content != null && content.length() > 0) {
            LicenseResponse actResp = new LicenseResponse();
            JSONObject jsonObject = new JSONObject(content);
            actResp.setCode(jsonObject.getInt("code"));
            actResp.setMessage(jsonObject.getString("message").trim());
            actResp.setMsgCode(jsonObject.getString("msg_code").trim());
            // Without "info", setLicense is never called; with an "info" object that cannot be
            // read, the license is set to null.
            if (jsonObject.has("info")) {
                actResp.setLicense(parseActivationInfo(jsonObject.getJSONObject("info")));
            }
            return actResp;
        }
        return null;
    }

    /**
     * Every listed key is required. A missing key or a wrong type throws, the stack trace is
     * printed, and the method returns null rather than a partly filled LicenseInfo.
     */
    public static LicenseInfo parseActivationInfo(JSONObject obj) {
        try {
            LicenseInfo mInfo = new LicenseInfo();
            mInfo.setRecordId(obj.getString("_id"));
            mInfo.setProductKey(obj.getString("product_key"));
            mInfo.setPackageName(obj.getString("package_name"));
            mInfo.setPurchasedDate(obj.getString("purchased_date"));
            mInfo.setActivatedDate(obj.getString("activated_date"));
            mInfo.setDeviceId(obj.getString("device_id"));
            mInfo.setDeviceInfo(obj.getString("device_info"));
            mInfo.setActivated(obj.getBoolean("is_activated"));
            mInfo.setPurchased(obj.getBoolean("is_purchased"));
            mInfo.setBuyerName(obj.getString("buyer_name"));
            return mInfo;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
