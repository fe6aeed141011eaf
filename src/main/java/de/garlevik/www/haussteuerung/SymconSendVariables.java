/*
 * Dispatches one request by a type string to the server at the URL built by ThiemoJson. Each known
 * type builds a ThiemoHttpJson, starts one of its asynchronous calls and returns a short tag at
 * once. The tag only tells which branch started a request, not that the request finished.
 */
package de.garlevik.www.haussteuerung;

import android.app.Activity;
import android.content.Context;

import edu.cmu.pocketsphinx.SpeechRecognizer;

public class SymconSendVariables {

    /**
     * Argument use depends on the type. checkconnection, sendinput and receiveoutput pass the
     * activity, voice, close, remote and recognizer arguments on to ThiemoHttpJson. sendbattery
     * replaces them with null, 0 or empty values and uses only context and thiemoParameter.
     * symconStringValue is read only by sendinput, and buttonValue only by sendbattery. A null
     * type throws at the first equals.
     */
    public static String send(Activity activity,
                              Context context,
                              int layout,
                              String type,
                              long symconID,
                              double symconSetValue,
                              String symconStringValue,
                              boolean intensive,
                              int buttonValue,
                              ThiemoParameter thiemoParameter,
                              ThiemoVoice thiemoVoice,
                              ThiemoVoiceService thiemoVoiceService,
                              String closeActivity,
                              int remoteId,
                              Class<?> remoteClass,
                              SpeechRecognizer speechRecognizer){

            ThiemoJson thiemoJson = new ThiemoJson(thiemoParameter);

            // Runs before the type test, so every call builds the URL first, including a call with
            // an unknown type.
            thiemoJson.generateHttp();

            if (type.equals("checkconnection")){

                // Reset before the check starts, so flag values left over from an earlier request
                // are not read as results of this one.
                thiemoParameter.setIpReceiveFinished(false);

                thiemoParameter.setIpSendFinished(false);

                ThiemoHttpJson httpJson = new ThiemoHttpJson(activity,
                                 context,
                                 layout,
                                 thiemoParameter,
                                 thiemoVoice,
                                 thiemoVoiceService,
                                 closeActivity,
                                 remoteId,
                                 remoteClass,
                                 speechRecognizer);

                httpJson.checkConnectionAsync(thiemoJson.getHttp());

                return "checked";
            }

            else if (type.equals("sendinput")) {

                ThiemoHttpJson httpJson = new ThiemoHttpJson(activity,
                                                context,
                                         layout,
                                                thiemoParameter,
                                                thiemoVoice,
                                                thiemoVoiceService,
                                                closeActivity,
                                                remoteId,
                                                remoteClass,
                                                speechRecognizer);

                // Sends symconStringValue to the variable with id symconID.
                httpJson.sendStringValueAsync(thiemoJson.getHttp(), symconID, symconStringValue);

                return "send";

            }

            else if (type.equals("receiveoutput")) {

                ThiemoHttpJson httpJson = new ThiemoHttpJson(activity,
                       context,
                                layout,
                       thiemoParameter,
                       thiemoVoice,
                       thiemoVoiceService,
                       closeActivity,
                        remoteId,
                        remoteClass,
                        speechRecognizer);

                // Asks for the string value of the variable symconID; the answer arrives later
                // through ThiemoHttpJson, not through this return value.
                httpJson.receiveStringValueAsync(thiemoJson.getHttp(), symconID);

                return "receive";
            }

            else if (type.equals("sendbattery")){

                ThiemoHttpJson httpJson = new ThiemoHttpJson(null,
                       context,
                                0,
                       thiemoParameter,
                       null,
                       null,
                                "",
                                0,
                                null,
                                null);

                // buttonValue carries the whole-number battery percentage passed in by
                // fetchBattery.
                httpJson.sendIntValueAsync(thiemoJson.getHttp(), symconID, buttonValue);

                return "battery";
            }

            // Unknown types start no request.
            return "notfound";

    }

}
