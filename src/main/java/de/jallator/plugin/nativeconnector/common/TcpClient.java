/*
 * Keeps one TCP connection to a device at an IP address and port and sends byte messages over it.
 * The constructor connects once and starts a single worker thread. sendMessage queues up to 100
 * messages, and the worker hands each one in order to the subclass's sendMessageToDevice. send
 * writes bytes and returns the first chunk of the reply, reconnecting first when needed. Each
 * connect attempt and each socket failure is reported through onSocketCallback, and isReachable
 * returns the last known outcome.
 */
package de.jallator.plugin.nativeconnector.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Class for establishing and handling TCP connections to TCP/IP devices.
 */
public abstract class TcpClient {

    private static final int QUEUE_SIZE = 100;

    private String TAG = this.getClass().getSimpleName();

    private BlockingQueue<Object> msgQueue;

    protected TcpClientMessageListener mMessageListener = null;

    private String mIpAddress;

    /**
     * mTimeout is used for both the connect and each read; 0 makes both wait without limit.
     */
    private int mPort, mTimeout = 0;

    /**
     * Set by each connect attempt and cleared by socket errors and by stopClient.
     */
    private boolean mIsSocketSuccess = false;

    private Socket mSocket;

    private DataOutputStream mDataOutputStream;

    private InputStream mInputStream;

    private ExecutorService mQueueWorker;

    public interface TcpClientMessageListener {

        public void onMessageReceived(Object message);

        public void onSocketCallback(boolean socketSuccess);
    }

    public TcpClient(String ipAddress, int port, TcpClientMessageListener listener, int timeout) {

        mIpAddress = ipAddress;
        mPort = port;
        // The listener must be set before initSocket runs, because initSocket calls it right away.
        mMessageListener = listener;
        mTimeout = timeout;
        msgQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);

        // The connect runs inside the constructor, so creating a client blocks the calling thread
        // for up to mTimeout milliseconds, or without limit when it is 0, if the device does not
        // answer.
        initSocket();

        startQueueWorker();
    }

    private void initSocket(){

        try {
            mSocket = new Socket();
            // A failed connect leaves mSocket set but unconnected; send then connects again.
            mSocket.connect(new InetSocketAddress(mIpAddress, mPort),mTimeout);
            mSocket.setSoTimeout(mTimeout);

            mIsSocketSuccess = true;
        } catch (Exception e) {
            mIsSocketSuccess = false;
        }

        // Called after every attempt, whether it succeeded or not.
        mMessageListener.onSocketCallback(mIsSocketSuccess);
    }

    /**
     * Send message.
     */
    public void sendMessage(Object message) throws ConnectorException {
        // offer does not wait, so a full queue of 100 messages is reported at once as
        // ConnectorException code 102.
        if(!msgQueue.offer(message)) {
            throw new ConnectorException(102, "Message queue for TcpClient devices is full");
        }
    }

    /**
     * Start queue worker.
     */
    private void startQueueWorker() {
        // A single thread sends queued messages one after another in order, until stopClient
        // shuts it down.
        mQueueWorker = Executors.newSingleThreadExecutor();
        mQueueWorker.execute(new Runnable() {
            @Override
            public void run() {

                while (true) {
                    try {
                        Object msg = msgQueue.take();

                        sendMessageToDevice(msg);

                    } catch (InterruptedException e) {
                        // shutdownNow in stopClient interrupts take, which ends the worker.
                        return;
                    }
                }
            }
        });
    }

    protected abstract void sendMessageToDevice(Object message);

    /**
     * Sends the message after establishing the connection to device.
     *
     * @param byteMsg is the byteCode of message which is to be send
     */
    protected byte[] send(byte[] byteMsg) throws ConnectException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            // Reconnects when there is no socket, it never connected or it was closed, for example
            // after an earlier failure or stopClient.
            if (mSocket == null || !mSocket.isConnected() || mSocket.isClosed()) {
                initSocket();
            }

            if( mSocket != null) {
                OutputStream outputStream = mSocket.getOutputStream();
                mDataOutputStream = new DataOutputStream(outputStream);
                mInputStream = mSocket.getInputStream();

                mDataOutputStream.write(byteMsg);
                mDataOutputStream.flush();

                // The loop stops at the first read that returns data or at end of stream, so the
                // reply is one read of at most 2048 bytes; a 3000-byte reply returns only what
                // that first read got.
                byte[] data = new byte[2048];
                while (true) {
                    int bytesRead = mInputStream.read(data);
                    if (bytesRead == -1) {
                        break;
                    } else if (bytesRead >= 1) {
                        buffer.write(data, 0, bytesRead);
                        break;
                    }

                }

                // Closing a socket's streams closes the socket as well, so every send after this
                // one connects again.
                mDataOutputStream.close();
                mInputStream.close();
            }
        } catch (SocketException e) {
            // Connection errors clear reachability and tell the listener, then the socket is
            // closed and the error is rethrown as ConnectException.
            mIsSocketSuccess = false;
            mMessageListener.onSocketCallback(mIsSocketSuccess);
            closeSocket();
            throw new ConnectException("Connection cant be established");
        } catch (SocketTimeoutException e) {
            mIsSocketSuccess = false;
            mMessageListener.onSocketCallback(mIsSocketSuccess);
            closeSocket();
            throw new ConnectException("Connection timed out");
        } catch (Exception e) {
            // Other errors close the socket but leave mIsSocketSuccess as it was.
            e.printStackTrace();
            closeSocket();
            throw new ConnectException("Somthing went wrong during sending the TCP-package");
        }
        // If the stream ends before any reply arrives, this is an empty array.
        return buffer.toByteArray();
    }

    public boolean isReachable(){
        return mIsSocketSuccess;
    }

    public void stopClient() {
        mIsSocketSuccess = false;
        mQueueWorker.shutdownNow();

        closeSocket();
    }

    private void closeSocket() {
        if(mSocket != null){
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
