package de.garlevik.www.haussteuerung.webcam;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves JPEG frames as an MJPEG stream over plain HTTP: each client gets one response of type
 * multipart/x-mixed-replace, and every frame given to streamJpeg() after that goes out as one part.
 * One client is served at a time; the next one is accepted when it is gone. start() binds the port
 * and returns; accepting and sending run on a daemon thread of their own.
 */
final class MJpegHttpStreamer {
  private static final String TAG = "MJpegHttpStreamer";
  private static final String BOUNDARY = "haussteuerungMJpegFrame";
  private static final String RESPONSE_HEADER = "HTTP/1.0 200 OK\r\n"
      + "Connection: close\r\n"
      + "Cache-Control: no-cache, no-store, must-revalidate\r\n"
      + "Pragma: no-cache\r\n"
      + "Expires: 0\r\n"
      + "Content-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n"
      + "\r\n";
  /**
   * A request header longer than this is not read further; the stream is sent anyway.
   */
  private static final int MAX_REQUEST_HEADER = 8192;

  private final Object mLock = new Object();
  private final int mPort;
  private boolean mStarted = false;
  private boolean mRunning = false;
  private ServerSocket mServerSocket = null;
  private Socket mClient = null;
  /**
   * The newest frame, written by streamJpeg() under mLock. The serving thread swaps it with
   * mSendBuffer, so neither side copies while the other reads.
   */
  private byte[] mFrame;
  private int mFrameLength = 0;
  private long mFrameTimestamp = 0L;
  private boolean mNewFrame = false;
  private byte[] mSendBuffer;

  /**
   * bufferSize is the largest frame expected; a larger one still goes out, the buffer grows for
   * it. The context is not used: the stream is plain HTTP.
   */
  MJpegHttpStreamer(int port, int bufferSize, Context context) {
    mPort = port;
    mFrame = new byte[bufferSize];
    mSendBuffer = new byte[bufferSize];
  }

  /**
   * Binds the port and returns; clients are served on a new daemon thread. Throws IOException when
   * the port cannot be bound, and IllegalStateException when called a second time.
   */
  void start() throws IOException {
    synchronized (mLock) {
      if (mStarted) {
        throw new IllegalStateException("MJpegHttpStreamer is already started");
      }
      mStarted = true;
      ServerSocket serverSocket = new ServerSocket();
      try {
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(mPort));
      } catch (IOException e) {
        serverSocket.close();
        throw e;
      }
      mServerSocket = serverSocket;
      mRunning = true;
    }
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        serve();
      }
    }, TAG);
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Closes the server socket and the client's socket, which ends the serving thread. May be called
   * any number of times, also before start().
   */
  void stop() {
    synchronized (mLock) {
      mRunning = false;
      closeQuietly(mServerSocket);
      mServerSocket = null;
      closeQuietly(mClient);
      mClient = null;
      mLock.notifyAll();
    }
  }

  /**
   * Copies the first length bytes of jpeg before returning, so the caller may reuse its buffer.
   * The frame is sent to the connected client as one part; a frame not yet sent when the next one
   * comes is replaced by it.
   */
  void streamJpeg(byte[] jpeg, int length, long timestamp) {
    synchronized (mLock) {
      if (mFrame.length < length) {
        mFrame = new byte[length];
      }
      System.arraycopy(jpeg, 0, mFrame, 0, length);
      mFrameLength = length;
      mFrameTimestamp = timestamp;
      mNewFrame = true;
      mLock.notifyAll();
    }
  }

  private void serve() {
    while (true) {
      ServerSocket serverSocket;
      synchronized (mLock) {
        if (!mRunning) {
          return;
        }
        serverSocket = mServerSocket;
      }
      Socket client;
      try {
        client = serverSocket.accept();
      } catch (IOException e) {
        // stop() closes the server socket, which ends accept(). Any other failure ends serving too.
        synchronized (mLock) {
          if (mRunning) {
            Log.w(TAG, "accept failed", e);
          }
        }
        stop();
        return;
      }
      synchronized (mLock) {
        if (!mRunning) {
          closeQuietly(client);
          return;
        }
        mClient = client;
      }
      try {
        sendStream(client);
      } catch (IOException e) {
        Log.d(TAG, "client gone", e);
      } catch (InterruptedException e) {
        stop();
        return;
      } finally {
        closeQuietly(client);
        synchronized (mLock) {
          if (mClient == client) {
            mClient = null;
          }
        }
      }
    }
  }

  private void sendStream(Socket client) throws IOException, InterruptedException {
    readRequestHeader(client.getInputStream());
    OutputStream output = new BufferedOutputStream(client.getOutputStream());
    output.write(RESPONSE_HEADER.getBytes("US-ASCII"));
    output.flush();
    while (true) {
      int length;
      long timestamp;
      synchronized (mLock) {
        while (mRunning && !mNewFrame) {
          mLock.wait();
        }
        if (!mRunning) {
          return;
        }
        byte[] frame = mFrame;
        mFrame = mSendBuffer;
        mSendBuffer = frame;
        length = mFrameLength;
        timestamp = mFrameTimestamp;
        mNewFrame = false;
      }
      String partHeader = "--" + BOUNDARY + "\r\n"
          + "Content-Type: image/jpeg\r\n"
          + "Content-Length: " + length + "\r\n"
          + "X-Timestamp: " + timestamp + "\r\n"
          + "\r\n";
      output.write(partHeader.getBytes("US-ASCII"));
      output.write(mSendBuffer, 0, length);
      output.write("\r\n".getBytes("US-ASCII"));
      output.flush();
    }
  }

  /**
   * Reads the client's request up to the empty line that ends its header. What was asked for does
   * not matter: every request gets the stream.
   */
  private static void readRequestHeader(InputStream input) throws IOException {
    int read = 0;
    int newlines = 0;
    while (read < MAX_REQUEST_HEADER) {
      int b = input.read();
      if (b < 0) {
        throw new IOException("client closed before its request ended");
      }
      read += 1;
      if (b == '\n') {
        newlines += 1;
        if (newlines == 2) {
          return;
        }
      } else if (b != '\r') {
        newlines = 0;
      }
    }
  }

  // Two overloads rather than one for Closeable: below API 19 the socket classes do not implement it.
  private static void closeQuietly(ServerSocket socket) {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        Log.d(TAG, "close failed", e);
      }
    }
  }

  private static void closeQuietly(Socket socket) {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        Log.d(TAG, "close failed", e);
      }
    }
  }
}
