package de.garlevik.www.haussteuerung;

import android.app.Activity;
import android.content.Context;

import edu.cmu.pocketsphinx.SpeechRecognizer;

public class SymconSendVariables {

    public static String send(Activity mainActivity,
                              Context context,
                              int customId,
                              String type,
                              long symconID,
                              double symconSetValue,
                              String symconStringValue,
                              boolean intensive,
                              int buttonValue,
                              ThiemoParameter thiemoParameter,
                              ThiemoVoice thiemoVoice,
                              ThiemoVoiceService thiemoVoiceService,
                              String couldNotConnect,
                              int testChoice,
                              Class<?> setChannelInit,
                              SpeechRecognizer speechRecognizer){

            ThiemoJson thiemoJson = new ThiemoJson(thiemoParameter);

            thiemoJson.generateHttp();

            if (type.equals("checkconnection")){

                thiemoParameter.setIpReceiveFinished(false);

                thiemoParameter.setIpSendFinished(false);

                ThiemoHttpJson httpJson = new ThiemoHttpJson(mainActivity,
                                 context,
                                 customId,
                                 thiemoParameter,
                                 thiemoVoice,
                                 thiemoVoiceService,
                                 couldNotConnect,
                                 testChoice,
                                 setChannelInit,
                                 speechRecognizer);

                httpJson.checkConnectionAsync(thiemoJson.getHttp());

                return "checked";
            }

            else if (type.equals("sendinput")) {

                ThiemoHttpJson httpJson = new ThiemoHttpJson(mainActivity,
                                                context,
                                         customId,
                                                thiemoParameter,
                                                thiemoVoice,
                                                thiemoVoiceService,
                                                couldNotConnect,
                                                testChoice,
                                                setChannelInit,
                                                speechRecognizer);

                httpJson.sendStringValueAsync(thiemoJson.getHttp(), symconID, symconStringValue);

                return "send";

            }

            else if (type.equals("receiveoutput")) {

                ThiemoHttpJson httpJson = new ThiemoHttpJson(mainActivity,
                       context,
                                customId,
                       thiemoParameter,
                       thiemoVoice,
                       thiemoVoiceService,
                       couldNotConnect,
                        testChoice,
                        setChannelInit,
                        speechRecognizer);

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

                httpJson.sendIntValueAsync(thiemoJson.getHttp(), symconID, buttonValue);

                return "battery";
            }

            return "notfound";

    }

}
