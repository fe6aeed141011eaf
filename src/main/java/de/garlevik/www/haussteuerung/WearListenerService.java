/*
 * Receives data items from a paired wearable and acts on them by their path. onCreate must run
 * first, since it builds the ThiemoParameter that every branch uses. A "/CONFIGWEAR" item hands
 * its DataMap to ThiemoParameter. The two voice paths read a text, cut off its last three
 * characters and, when getIpFirst is set, issue three SymconSendVariables requests in turn: a
 * connection check, the text sent as input to the getIpReceive target, and a request for output
 * from the getIpSend target.
 */
package de.garlevik.www.haussteuerung;

import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

public class WearListenerService extends  WearableListenerService
{
    /**
     * Null until onCreate has run.
     */
    private ThiemoParameter thiemoParameter;

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onCreate()
    {
        super.onCreate();
        //context
        thiemoParameter = new ThiemoParameter(getApplicationContext(), 2);
    }

    @Override
    public void onDataChanged(@NonNull DataEventBuffer dataEvents)
    {
        DataMap dataMap;
        String receivedText;

        super.onDataChanged(dataEvents);
        //Daten analysieren
        for(DataEvent event : FreezableUtils.freezeIterable(dataEvents))
        {
            // The loop walks the list that freezeIterable makes from the buffer, and the Uri and
            // path are read from each event's data item.
            Uri uri;
            final String path;
            if(event.getDataItem().getUri() != null)
            {
                uri = event.getDataItem().getUri();
                path = uri.getPath();
            }
            else
            {
                // Without a Uri the path stays null; each check below calls equals on the literal,
                // so a null path matches no branch and the event is skipped.
                path = null;
            }
            //Daten überspielen mit Daten
            if("/CONFIGWEAR".equals(path))
            {
                // The whole DataMap is handed over, and ThiemoParameter reads whatever it needs
                // from it.
                dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                //Daten übermitteln
                thiemoParameter.receivedNewDataWearable(dataMap);
            }

            //Nachricht als Sprache empfangen
            if("/haussteuerung/messageVoice".equals(path))
            {
                //Nachricht empfangen
                receivedText = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getString("de.ipsymcon.www.haussteuerung.send");
                //Nachricht bearbeiten
                if(receivedText != null)
                {
                    StringBuffer sb = new StringBuffer(receivedText);
                    sb = sb.insert(0, sb.subSequence(sb.length(), sb.length()));
                    // Text read under a key the item lacks is null and never reaches this block;
                    // otherwise the last three characters are removed, so "abcdefg" becomes
                    // "abcd".
                    sb = sb.delete(sb.length() - 3, sb.length());
                    receivedText = sb.toString();
                    // The requests go out only when getIpFirst is true; otherwise the trimmed text
                    // is dropped. The last request is the only one given a class, WearSendService,
                    // whose onHandleIntent publishes text from its RECEIVER extra under
                    // "/haussteuerung/SpeakResult".
                    if(thiemoParameter.getIpFirst())
                    {
                        //Verbindung prüfen
                        SymconSendVariables.send(null, getApplicationContext(), 0, "checkconnection", 0, 0, "", false, 0, thiemoParameter,
                                null, null,"", 0, null, null);
                        //Sprachbefehl senden
                        SymconSendVariables.send(null, getApplicationContext(), 0, "sendinput", thiemoParameter.getIpReceive(), 0, receivedText, false, 0, thiemoParameter,
                                null, null,"", 0, null, null);
                        //Sprachausgabe empfangen - Das Gerät wird gestartet
                        //Kommt die Information zurück - wird dieses Gerät als Standardgerät gesetzt - First
                        SymconSendVariables.send(null, getApplicationContext(), 0, "receiveoutput", thiemoParameter.getIpSend(), 0, "", false, 0,
                                thiemoParameter, null, null, "", 0, WearSendService.class, null);
                    }
                }
            }

            //Nachricht als Sprache empfangen
            if("/haussteuerung/messageVoice2".equals(path))
            {
                //Nachricht empfangen
                receivedText = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getString("de.ipsymcon.www.haussteuerung.send2");
                //Nachricht bearbeiten
                if(receivedText != null)
                {
                    // Same trimming and sending as for "/haussteuerung/messageVoice"; only the key
                    // ending in send2 differs.
                    StringBuffer sb = new StringBuffer(receivedText);
                    sb = sb.insert(0, sb.subSequence(sb.length(), sb.length()));
                    sb = sb.delete(sb.length() - 3, sb.length());
                    receivedText = sb.toString();
                    if(thiemoParameter.getIpFirst())
                    {
                        //Verbindung prüfen
                        SymconSendVariables.send(null, getApplicationContext(), 0, "checkconnection", 0, 0, "", false, 0, thiemoParameter,
                                null, null,"", 0, null, null);
                        //Sprachbefehl senden
                        SymconSendVariables.send(null, getApplicationContext(), 0, "sendinput", thiemoParameter.getIpReceive(), 0, receivedText, false, 0, thiemoParameter,
                                null, null,"", 0, null, null);
                        //Sprachausgabe empfangen - Das Gerät wird gestartet
                        //Kommt die Information zurück - wird dieses Gerät als Standardgerät gesetzt - First
                        SymconSendVariables.send(null, getApplicationContext(), 0, "receiveoutput", thiemoParameter.getIpSend(), 0, "", false, 0,
                                thiemoParameter, null, null, "", 0, WearSendService.class, null);
                    }
                }
            }
        }
    }

    /**
     * Peer connection changes are ignored, and only data changes are acted on.
     */
    @Override
    public void onPeerConnected(Node peer) { }

    @Override
    public void onPeerDisconnected(Node peer) { }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
