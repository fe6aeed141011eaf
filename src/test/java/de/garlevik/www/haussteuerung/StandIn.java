package de.garlevik.www.haussteuerung;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import standin.SymconServer;

/**
 * Starts the IP-Symcon stand-in on a free local port and points the app's server settings at it
 * (receive variable 11, send variable 22, first settings done).
 */
class StandIn {
    static final int RECEIVE = 11;
    static final int SEND = 22;

    static SymconServer start() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        SymconServer server = new SymconServer(0, context.getString(R.string.ipApiDefault));
        ThiemoParameter parameter = new ThiemoParameter(context, 1);
        parameter.setIpServer("127.0.0.1");
        parameter.setIpPort(String.valueOf(server.getPort()));
        parameter.setIpSsl(false);
        parameter.setIpReceive(RECEIVE);
        parameter.setIpSend(SEND);
        parameter.setIpFirst(true);
        return server;
    }
}
