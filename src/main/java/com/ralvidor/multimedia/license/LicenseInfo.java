/*
 * Carries the record of one licence: product key, package, purchase and activation dates, device
 * fields, buyer name and two flags. Values arrive through setters. isValid combines both flags
 * with the device ID, and toString writes every field into a JSON object under snake_case keys.
 */
package com.ralvidor.multimedia.license;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseInfo {

    private String recordId;
    private String productKey;
    private String packageName;
    private String purchasedDate;
    private String activatedDate;
    private String deviceId;
    private String deviceInfo;
    private String buyerName;
    private boolean activated;
    private boolean purchased;

    public LicenseInfo() {

    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isActivated() {
        return this.activated;
    }

    /** A licence the server has issued: purchased, activated and bound to a device. */
    public boolean isValid() {
        // Both flags must be true and the device ID set. For example, purchased and activated with
        // a null device ID still returns false.
        return purchased && activated && deviceId != null;
    }

    public void setActivatedDate(String activatedDate) {
        this.activatedDate = activatedDate;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;

    }

    public void setPurchasedDate(String purchasedDate) {
        this.purchasedDate = purchasedDate;
    }

    @Override
    public String toString() {
        // With the Android org.json library, putting a null value removes the key. Unset string
        // fields are therefore absent from the output rather than written as null, while the two
        // booleans always appear.
        JSONObject object = new JSONObject();
        try {
            object.put("_id", recordId);
            object.put("product_key", productKey);
            object.put("package_name", packageName);
            object.put("purchased_date", purchasedDate);
            object.put("activated_date", activatedDate);
            object.put("device_id", deviceId);
            object.put("device_info", deviceInfo);
            object.put("is_activated", activated);
            object.put("is_purchased", purchased);
            object.put("buyer_name", buyerName);
            return object.toString();
        } catch (JSONException e) {
            // After printing the stack trace, execution falls through to the empty-string return
            // below, so callers get "" rather than partial JSON.
            e.printStackTrace();
        }
        return "";
    }
}
