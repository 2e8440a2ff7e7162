/*
 * Converts device and error objects from the mcframework library into React Native WritableMap
 * payloads for the JavaScript bridge. Each static method creates a fresh map with
 * Arguments.createMap, fills it under fixed string keys and returns it. No state is kept between
 * calls, so the methods can be called in any order.
 */
package com.mellarel.app.pulse.Lenel.Customs;

import com.carrier.mcframework.MCDevice;
import com.carrier.mcframework.MCFrameworkError;
import com.carrier.mcframework.triggers.MCTrigger;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class ConvertToWritableMap {

  /**
   * Each device getter is copied under its own key, with numeric fields stored as doubles or ints.
   */
  public static WritableMap convertMCDeviceToMap(MCDevice mcDevice){
    WritableMap response = Arguments.createMap();

    response.putString("access_category",mcDevice.getAccessCategory());
    response.putString("access_category_description",mcDevice.getAccessCategoryDescription());
    // Long values are widened to double and stay exact only up to 2^53, so 2^53 + 1 would arrive
    // as 2^53.
    response.putDouble("access_end_date",mcDevice.getAccessEndDate().longValue());
    response.putDouble("access_start_date",mcDevice.getAccessStartDate().longValue());
    response.putString("device_description",mcDevice.getDeviceDescription());
    response.putString("device_name",mcDevice.getDeviceName());
    response.putString("card_category_name",mcDevice.getCardCategoryName());
    response.putString("card_category_description",mcDevice.getCardCategoryDescription());
    response.putString("owner_address",mcDevice.getOwnerAddress());
    response.putString("owner_email",mcDevice.getOwnerEmail());
    response.putString("owner_name",mcDevice.getOwnerName());
    response.putString("owner_phone",mcDevice.getOwnerPhone());
    // The logo object is sent as its toString() form, because the map holds only a string here.
    response.putString("owner_logo",mcDevice.getOwnerLogo().toString());
    response.putString("permission_name",mcDevice.getPermissionName());
    response.putString("permission_description",mcDevice.getPermissionDescription());
    response.putDouble("permission_id",mcDevice.getPermissionID().longValue());
    response.putString("serial_number",mcDevice.getSerialNumber());
    // intValue() drops any fraction before the value is widened back to double, so an average of
    // -61.7 arrives as -61.0.
    response.putDouble("RSSI_average_value",mcDevice.getAverageRSSIValue().intValue());
    response.putDouble("RSSI_last_value",mcDevice.getLastRSSIValue().intValue());
    response.putInt("battery_capacity",mcDevice.getBatteryCapacity());
    response.putDouble("latitude",mcDevice.getLatitude());
    response.putDouble("longitude",mcDevice.getLongitude());
    response.putDouble("lastUpdate",mcDevice.getLastUpdated().longValue());
    response.putString("set_id",mcDevice.getSetId());

    return response;
  }


  public static WritableMap convertMCTriggerToMap(MCTrigger mcTrigger){
    WritableMap response = Arguments.createMap();

    return  response;
  }

  /**
   * The payload holds the exception's getMessage() text and the location tag the caller passes in.
   */
  public static WritableMap convertExceptionToMap(Exception e, String location){
    WritableMap response = Arguments.createMap();

    response.putString("message",e.getMessage());
    response.putString("location",location);

    return response;
  }

  /**
   * This works like convertExceptionToMap, but the message comes from toString() and the error
   * type is added under "type" as a string.
   */
  public static WritableMap convertMCFrameworkErrorToMap(MCFrameworkError mcfe, String location){
    WritableMap response = Arguments.createMap();

    response.putString("message", mcfe.toString());
    response.putString("type", mcfe.getType().toString());
    response.putString("location",location);

    return response;
  }

}
