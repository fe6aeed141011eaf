/*
 * Sends one location-related value to the server. The HTTP target is first built through
 * ThiemoJson from the stored parameters, and then the async send method is chosen by variable
 * name. Latitude and longitude go as doubles, address as a string and wifisymcon as a boolean, all
 * to the given locationId.
 */
package de.garlevik.www.haussteuerung;

import android.content.Context;

class LocationSendVariables {
    public static void send(Context context, String variableName, long locationId, double value, String address, boolean wifi, ThiemoParameter thiemoParameter) {
        ThiemoJson json = new ThiemoJson(thiemoParameter);
        json.generateHttp();
        // Names other than these four send nothing, though the HTTP target is still generated. A
        // null variableName throws on the first equals call.
        if(variableName.equals("latitude")) {
            ThiemoHttpJson thiemoHttpJson = new ThiemoHttpJson(null, context,0,thiemoParameter, null,null,"", 0,null, null);
            thiemoHttpJson.sendDoubleValueAsync(json.getHttp(), locationId, value);
        }
        if(variableName.equals("longitude")) {
            ThiemoHttpJson thiemoHttpJson = new ThiemoHttpJson(null, context,0,thiemoParameter, null, null,"",0,null,null);
            thiemoHttpJson.sendDoubleValueAsync(json.getHttp(), locationId, value);
        }
        if(variableName.equals("address")) {
            ThiemoHttpJson thiemoHttpJson = new ThiemoHttpJson(null, context,0,thiemoParameter, null,null,"", 0,null, null);
            thiemoHttpJson.sendStringValueAsync(json.getHttp(), locationId, address);
        }
        if(variableName.equals("wifisymcon")) {
            ThiemoHttpJson thiemoHttpJson = new ThiemoHttpJson(null, context,0,thiemoParameter, null,null,"", 0,null, null);
            thiemoHttpJson.sendBooleanValueAsync(json.getHttp(), locationId, wifi);
        }
    }
}
