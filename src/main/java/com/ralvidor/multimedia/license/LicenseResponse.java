/*
 * Extends BaseResponse with the licence record carried by a reply; the record stays null until
 * setLicense is called.
 */
package com.ralvidor.multimedia.license;

public class LicenseResponse extends BaseResponse {

    private LicenseInfo license;

    public LicenseResponse() {
    }

    public LicenseInfo getLicense() {
        return license;
    }

    public void setLicense(LicenseInfo license) {
        this.license = license;
    }
}
