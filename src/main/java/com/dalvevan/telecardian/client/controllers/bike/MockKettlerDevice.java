/*
 * Answers a line-based command protocol in place of a real device. Bytes passed to write() go into
 * a circular buffer, and a background thread reads them back as text lines, answers each command
 * and hands the reply to the ReaderListener. Connection states reach the Handler as message 1 with
 * the state in arg1: 2 while connecting, 3 once the thread runs, and 0 after disconnect.
 * setHandler and setReaderListener must be called before connect, since both are used without null
 * checks.
 */
package com.dalvevan.telecardian.client.controllers.bike;

import android.os.Handler;
import android.util.Log;

import com.dalvevan.telecardian.client.controllers.DeviceManager;
import com.dalvevan.telecardian.client.utils.CircularByteBuffer;
import com.dalvevan.utils.FileUtils;
import com.dalvevan.utils.StopWatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Locale;

public class MockKettlerDevice implements DeviceManager {

  private static final String LOG_TAG = MockKettlerDevice.class.getSimpleName();
  private CircularByteBuffer buffer = new CircularByteBuffer(10 * 1024);
  private final InputStream input = buffer.getInputStream();
  private final BufferedReader reader = new BufferedReader(new InputStreamReader(input));
  private final OutputStream output = buffer.getOutputStream();
  private byte[] newLine = new byte[] {'\r', '\n'};

  private boolean started;
  private int targetPower;
  private int state = 0;

  private Handler handler;
  private ReaderListener readerListener;

  private ConnectedThread connectedThread;
  private StopWatch clock = new StopWatch(0L);

  private String buildStatus() {
    // Values come from elapsed clock time. At 45000, cadence is 50 + 45 % 20 = 55, consumed is 2,
    // energy is 9, and 45 goes to formatTime; cadence cycles through 50 to 69.
    int cadence = 50 + (int)((clock.getElapsedTime() / 1000) % 20);
    int consumed = (int)((clock.getElapsedTime() / (1000 * 20)));
    // Until CM starts the session, the reported load stays 25 whatever PW set.
    int loadLevel = started ? targetPower : 25;
    int energy = (int)(clock.getElapsedTime() / (5 * 1000));
    int time = (int)(clock.getElapsedTime() / 1000);
    // Fields are tab-separated, with numbers zero-padded to three digits and energy to four.
    String status = String.format(Locale.ROOT, "%03d\t%03d\t%03d\t%03d\t%03d\t%04d\t%s\t%03d",
        63,
        cadence,
        221,
        consumed,
        loadLevel,
        energy,
        FileUtils.formatTime(time),
        loadLevel - 20);
    return status;
  }

  /**
   * Restores the idle state used after connecting and on RS: power 25, not started, and the clock
   * reset and started again.
   */
  private void reset2() {
    targetPower = 25;
    started = false;
    clock.reset();
    clock.start();
  }

  /**
   * Synchronized because it runs both on the caller's thread in connect and disconnect and on the
   * reader thread.
   */
  private synchronized void setState2(int state) {
    Log.d(LOG_TAG, "setState() " + this.state + " -> " + state);
    this.state = state;
    handler.obtainMessage(1, state, -1).sendToTarget();
  }

  private void notifyReader(byte[] buffer) {
    readerListener.onDataReceived(buffer, buffer.length);
  }

  private void writeLine(String str) {
    // Each reply reaches the listener as two callbacks, first the text and then the CRLF.
    notifyReader(str.getBytes());
    notifyReader(newLine);
  }

  @Override
  public boolean connect(String address) {
    // Returns true without waiting; state 3 is reported by the thread after its one-second delay.
    setState2(2);

    // Cancel any thread currently running a connection
    if (connectedThread != null) {
      connectedThread.cancel();
      connectedThread = null;
    }
    // Start the thread to manage the connection and perform transmissions
    connectedThread = new ConnectedThread();
    connectedThread.start();
    return true;
  }

  @Override
  public void setReaderListener(ReaderListener listener) {
    this.readerListener = listener;
  }

  @Override
  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  @Override
  public boolean isConnected() {
    return false;
  }

  @Override
  public void disconnect() {
    if (connectedThread != null) {
      connectedThread.cancel();
      connectedThread = null;
    }
    setState2(0);
  }

  @Override
  public void abort() {

  }

  @Override
  public void write(byte[] buffer, int offset, int count) {
    try {
      // An IOException from the buffer is printed and dropped, so callers see no failure.
      output.write(buffer, offset, count);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private class ConnectedThread extends Thread {
    private boolean stopped;

    public ConnectedThread() {
    }

    /**
     * stopped is checked after a reply is written, a read throws or the input has ended.
     */
    public void cancel() {
      stopped = true;
      buffer.signalEof();
    }

    @Override
    public void run() {
      Log.i(LOG_TAG, "BEGIN mConnectedThread");

      try {
        // Delays the connected state by one second; an interrupt just ends the wait early.
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
      setState2(3);
      try {
        input.reset();
      } catch (IOException e) {
        e.printStackTrace();
      }
      reset2();

      while (true) {
        String req = null;
        try {
          req = reader.readLine();
        } catch (IOException e) {
          e.printStackTrace();
          if (stopped) break;
          continue;
        }
        if (req == null) {
          Log.e(LOG_TAG, "req == null");
          // After cancel the input stays at its end, so the thread ends here instead of spinning.
          if (stopped) break;
          continue;
        }
        String resp = "ERROR";
        // Commands must match the whole line, ignoring case, so ST needs its trailing space; only
        // PW is matched by prefix. Unknown lines get ERROR.
        if (req.equalsIgnoreCase("RS")) {
          reset2();
          resp = "ACK";
        } else if (req.equalsIgnoreCase("CM")) {
          // The first CM after a reset answers ACK and later ones answer RUN.
          resp = started ? "RUN" : "ACK";
          started = true;
        } else if (req.equalsIgnoreCase("ID")) {
          resp = "SDFB3024";
        } else if (req.equalsIgnoreCase("ST ")) {
          resp = buildStatus();
        } else if (req.length() >= 3 && req.substring(0, 3).equalsIgnoreCase("PW ")) {
          // 25 is the fallback passed to parseInt, and any value below 25 is raised to 25.
          targetPower = FileUtils.parseInt(req.substring(3), 25);
          if (targetPower < 25) targetPower = 25;
          resp = buildStatus();
        }
        writeLine(resp);

        // Checked after replying, so a request already read still gets its answer before the
        // thread ends.
        if (stopped) break;
      }
    }
  }
}
