/* Stand-in for the Carrier MCFramework SDK (outside SDK, not served by any Maven registry): only the members the app calls. */
package com.carrier.mcframework;

/**
 * A lock found by a scan. The stand-in lock fills every field with fixed values, so none of the
 * boxed getters returns null.
 */
public class MCDevice {
    private final String serialNumber;
    private final String deviceName;
    private final Double rssi;

    public MCDevice(String serialNumber, String deviceName, Double rssi) {
        this.serialNumber = serialNumber;
        this.deviceName = deviceName;
        this.rssi = rssi;
    }

    public String getAccessCategory() { return "standard"; }

    public String getAccessCategoryDescription() { return "Stand-in access category"; }

    /** Dates are epoch milliseconds. */
    public Long getAccessStartDate() { return 1700000000000L; }

    public Long getAccessEndDate() { return 1900000000000L; }

    public String getDeviceDescription() { return "Stand-in lock"; }

    public String getDeviceName() { return deviceName; }

    public String getCardCategoryName() { return "stand-in"; }

    public String getCardCategoryDescription() { return "Stand-in card category"; }

    public String getOwnerAddress() { return "1 Stand-in Street"; }

    public String getOwnerEmail() { return "owner@example.com"; }

    public String getOwnerName() { return "Stand-in Owner"; }

    public String getOwnerPhone() { return "+10000000000"; }

    public String getOwnerLogo() { return "https://example.com/logo.png"; }

    public String getPermissionName() { return "open"; }

    public String getPermissionDescription() { return "May open the lock"; }

    public Long getPermissionID() { return 1L; }

    public String getSerialNumber() { return serialNumber; }

    public Double getAverageRSSIValue() { return rssi; }

    public Double getLastRSSIValue() { return rssi; }

    public int getBatteryCapacity() { return 100; }

    public double getLatitude() { return 0.0; }

    public double getLongitude() { return 0.0; }

    public Long getLastUpdated() { return 1700000000000L; }

    public String getSetId() { return "standin-set"; }
}
