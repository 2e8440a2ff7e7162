/*
 * Converts TRDeviceFlashRequest objects to and from JSON. fromJson rebuilds the device, firmware
 * set, per-image flash flags, authentication, timeouts, state and per-image progress, handing
 * nested parts to their own converters. toJson writes the same data, leaving out optional parts
 * that are null. The request's lists are cleared before they are refilled, so they hold only
 * parsed entries.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.auth.BluetoothSupport;
import support.JsonUtils;

public final class DeviceFlashRequestConverter extends BluetoothSupport
{

    public DeviceFlashRequestConverter()
    {
    }

    @Override
    public final Object fromJson(JSONObject json)
    {
        TRDeviceFlashRequest request = new TRDeviceFlashRequest();
        request.device = TRDevice.parseDevice(json);
        JSONObject firmwareJson = JsonUtils.getJSONObject(json, "firmwareSet");
        if(firmwareJson != null)
            request.firmwareSet = (TRFirmwareSet)TRFirmwareSet.jsonConverter.fromJson(firmwareJson);
        request.imagesToFlash.clear();
        JSONArray jsonarray = JsonUtils.getJSONArray(json, "imagesToFlash");
        TRDeviceFlashRequest.State state = null;
        // When the array is absent, imagesToFlash stays empty after the clear above.
        if(jsonarray != null)
        {
            ArrayList list = new ArrayList();
            int i = 0;
            try
            {
                // Items go into a temporary list so that a single non-boolean entry discards the
                // whole array; for example [true, "x"] yields an empty list rather than [true].
                for(; i < jsonarray.length(); i++)
                    list.add(Boolean.valueOf(jsonarray.getBoolean(i)));
            }
            catch(Exception exception)
            {
                list = null;
            }
            if(list != null)
                request.imagesToFlash.addAll(list);
        }
        JSONObject authJson = JsonUtils.getJSONObject(json, "auth");
        if(authJson != null)
            request.auth = (DKOperationAuthentication)DKOperationAuthentication.jsonConverter.fromJson(authJson);
        request.flashTimeoutMs = JsonUtils.getLong(json, "postFlashTimeout");
        request.finishTimeoutMs = JsonUtils.getLong(json, "postFlashDiscoveryDelay");
        // State is stored as its enum ordinal. The default of -1, or any number with no matching
        // constant, leaves state null.
        int ordinal = JsonUtils.getInt(json, "state", -1);
        TRDeviceFlashRequest.State states[] = TRDeviceFlashRequest.State.values();
        // Searching by ordinal avoids the ArrayIndexOutOfBoundsException that indexing values()
        // with -1 or an out-of-range number would throw.
        for(TRDeviceFlashRequest.State candidate : states)
        {
            if(candidate.ordinal() == ordinal)
            {
                state = candidate;
                break;
            }
        }
        request.state = state;
        request.imageProgress.clear();
        ArrayList progressList = new ArrayList();
        // Each element becomes a TRFlashImageProgress through fillFromJson; when the array is
        // absent the progress list stays empty.
        JSONArray progressArray = JsonUtils.getJSONArray(json, "imageProgress".toString());
        if(progressArray != null)
        {
            for(JSONObject progressJson : (ArrayList<JSONObject>) JsonUtils.toObjectList(progressArray))
            {
                TRFlashImageProgress progress = new TRFlashImageProgress();
                progress.fillFromJson(progressJson);
                progressList.add(progress);
            }
        }
        request.imageProgress.addAll(progressList);
        return request;
    }

    @Override
    public final JSONObject toJson(Object obj)
    {
        TRDeviceFlashRequest request = (TRDeviceFlashRequest)obj;
        JSONObject json = new JSONObject();
        TRDevice device = request.device;
        if(device != null)
            JsonUtils.put(json, "device", device.toJson());
        TRFirmwareSet firmwareSet = request.firmwareSet;
        if(firmwareSet != null)
            JsonUtils.put(json, "firmwareSet", TRFirmwareSet.jsonConverter.toJson(firmwareSet));
        // The flag list is written even when empty, so the key is always present in the output.
        JsonUtils.putList(json, "imagesToFlash", request.imagesToFlash);
        JsonUtils.put(json, "postFlashTimeout", request.flashTimeoutMs);
        JsonUtils.put(json, "postFlashDiscoveryDelay", request.finishTimeoutMs);
        TRDeviceFlashRequest.State state = request.state;
        // Writing the ordinal ties saved JSON to the declaration order of State, so reordering its
        // constants changes how stored requests are read back.
        if(state != null)
            JsonUtils.put(json, "state", state.ordinal());
        DKOperationAuthentication auth = request.auth;
        if(auth != null)
            JsonUtils.put(json, "auth", DKOperationAuthentication.jsonConverter.toJson(auth));
        ArrayList progressList = new ArrayList();
        // Progress entries are written in list order, the same order fromJson restores.
        for(TRFlashImageProgress progress : (ArrayList<TRFlashImageProgress>) request.imageProgress)
            progressList.add(progress.toJson());
        JsonUtils.putList(json, "imageProgress", progressList);
        return json;
    }
}
