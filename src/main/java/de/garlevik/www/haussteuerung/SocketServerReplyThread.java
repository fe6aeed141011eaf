/*
 * Writes one greeting holding the client number to an accepted socket on its own thread, then
 * closes the stream.
 */
package de.garlevik.www.haussteuerung;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

class SocketServerReplyThread extends Thread {

    private Socket hostThreadSocket;
    /**
     * Number put into the reply, e.g. 3 gives "Hello from Android, you are #3".
     */
    private int cnt;

    SocketServerReplyThread(Socket socket, int c) {
        hostThreadSocket = socket;
        cnt = c;
    }

    @Override
    public void run() {
        OutputStream outputStream;
        String msgReply = "Hello from Android, you are #" + cnt;

        try {
            outputStream = hostThreadSocket.getOutputStream();
            PrintStream printStream = new PrintStream(outputStream);
            printStream.print(msgReply);

            // Closing the PrintStream closes the socket's output stream, which also closes the
            // socket.
            printStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
