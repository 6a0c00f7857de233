/*
 * Sends images from the device to a computer on the local network: a UDP broadcast sends the
 * account's user GUID once per second while a TCP server waits for the computer to connect, then
 * streams each image as Base64 XML parts. sendImage2Computer starts both worker threads on the
 * shared singleton. When the TCP accept succeeds, the UDP socket is closed, which ends the
 * broadcast loop. The two socket fields and mIsTCPCloseError are shared between threads, and every
 * listener callback is posted to the main thread.
 */
package cn.lormeza.note.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Xml;

import cn.lormeza.note.R;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.NetworkUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlSerializer;

import redstone.xmlrpc.util.Base64;

public class SendImageToComputerHelper {

    public interface ProgressListener {
        void onConnectBegin();

        void onConnectNotFound();

        void onDataTransportBegin();

        void onDataTransportProgress(Uri uri, int progress);

        void onDataTransportEnd();

        void onException();
    }

    private static final String BROADCAST_IP = "255.255.255.255";
    private static final int UDP_PORT = 18695;
    private static final int TCP_PORT = 19586;
    private static final int MAX_PART_DATA_SIZE = 300 * 1024;
    /**
     * All listener callbacks go through this main-looper handler, so the listener runs on the UI
     * thread even though the events happen on the two worker threads.
     */
    private static Handler mUIHandler = new Handler(Looper.getMainLooper());//主线程的Handler
    private static final SendImageToComputerHelper mHelper = new SendImageToComputerHelper();
    // Thread 发送UDP广播
    private Thread mNotifyComputerThread;
    // Thread建立serverSocket 并传送数据
    private Thread mDataTransportThread;
    // 用于UDP广播的socket
    private DatagramSocket mUDPNotifySocket;
    // 用于TCP的传输的socket
    private ServerSocket mTCPSendSocket;
    /**
     * Set to false by closeTCP just before it closes the server socket. A blocked accept then
     * throws, and createTCPServer skips onException because the close was deliberate. It is reset
     * to true at the start of each server run and after each caught error.
     */
    private boolean mIsTCPCloseError = true;

    public static SendImageToComputerHelper getInstance() {
        return mHelper;
    }

    /**
     * Closing the UDP socket makes the broadcast loop exit, and closing the server socket unblocks
     * a pending accept, so this stops both worker threads.
     */
    public void close() {
        closeUDP();
        closeTCP();
    }

    public void sendImage2Computer(Context context,
                                   ArrayList<Uri> imageUris,
                                   ProgressListener listener
    ) {
        String userId = WizSystemSettings.getDefaultUserId(context);
        // The worker threads iterate this shallow copy, so later changes to the caller's list do
        // not alter the running transfer.
        ArrayList<Uri> uris = (ArrayList<Uri>) imageUris.clone();

        // 匿名账号无法使用此功能
        if (TextUtils.equals(userId, "anonymous@lormeza.cn")) {
            ToastUtil.showShortToast(context, context.getString(R.string.prompt_send_image_to_computer_account_limit, WizLocalMisc.getAppName()));
            onException(listener);
            return;
        }

        // 正在传受别的图片
        if (mNotifyComputerThread != null && mNotifyComputerThread.isAlive()) {
            ToastUtil.showLongToast(context, R.string.prompt_send_image_to_computer_using);
            onException(listener);
            return;
        }
        if (mDataTransportThread != null && mDataTransportThread.isAlive()) {
            ToastUtil.showLongToast(context, R.string.prompt_send_image_to_computer_using);
            onException(listener);
            return;
        }

        // Posted before the threads start, so onConnectBegin is queued on the main handler ahead
        // of any callback the workers post.
        onConnectBegin(listener);
        startNotifyComputerThread(uris, listener, context);
        startDataTransportThread(uris, listener, context);
    }

    private void startNotifyComputerThread(final List<Uri> uris,
                                           final ProgressListener listener,
                                           final Context context
    ) {
        mNotifyComputerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Raises the Linux scheduling priority of this thread; the Java-level priority is
                // set separately on the Thread object.
                android.os.Process.setThreadPriority(-2);
                sendBroadcastNotifyComputer(listener, context);
            }
        });
        mNotifyComputerThread.setPriority(Thread.MAX_PRIORITY);
        mNotifyComputerThread.start();
    }

    private void startDataTransportThread(final List<Uri> imageUris,
                                          final ProgressListener listener,
                                          final Context context
    ) {
        mDataTransportThread = new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(-2);
                createTCPServer(imageUris, listener, context);
            }
        });
        mDataTransportThread.setPriority(Thread.MAX_PRIORITY);
        mDataTransportThread.start();
    }

    private void createTCPServer(List<Uri> imageUris,
                                 ProgressListener listener, Context context) {
        Socket socket = null;
        try {
            //create服务端,accept,阻塞态，接收对端连接,如果连上了，关闭UDP相关Socket
            mIsTCPCloseError = true;
            // Binding fails with an IOException if the port is already in use, which goes to the
            // catch block and reports onException.
            mTCPSendSocket = new ServerSocket(TCP_PORT);
            // Blocks until the computer connects, or until closeTCP closes the server socket from
            // another thread, which makes accept throw.
            socket = mTCPSendSocket.accept();
            // The connection exists, so the broadcast is no longer needed. Closing the UDP socket
            // ends the loop in sendBroadcastNotifyComputer without reporting an error there.
            closeUDP();
            onDataTransportBegin(listener);

            // 读取并发送图片，发送完毕后关闭socket
            PrintStream ps = new PrintStream(socket.getOutputStream());
            for (Uri uri : imageUris) {
                sendImage2ComputerCore(ps, uri, listener, context);
            }
            // Written after all parts of all images, as the end-of-session marker.
            ps.println("bye");
            onDataTransportEnd(listener);

            ps.close();
            socket.close();

        } catch (IOException e) {
            // A failure while sending an image, including the IOException thrown when Wi-Fi drops,
            // arrives here with the flag still true and is reported. An accept ended by closeTCP
            // is not reported.
            if (mIsTCPCloseError) {
                onException(listener);
            }
            mIsTCPCloseError = true;
            // Also closes the UDP socket, so a failed transfer stops the broadcast thread as well.
            close();
            e.printStackTrace();
        } finally {
            // Runs on success and failure, so each call serves at most one client connection.
            closeTCP();
            IOUtils.closeQuietly(socket);
        }
    }

    private void closeTCP() {
        try {
            if (mTCPSendSocket != null) {
                //需要设置mIsTCPCloseError，避免主动close时误以为异常close。
                mIsTCPCloseError = false;
                mTCPSendSocket.close();
                mTCPSendSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void closeUDP() {
        if (mUDPNotifySocket != null) {
            mUDPNotifySocket.close();
            mUDPNotifySocket = null;
        }
    }

    /**
     * Publishes its socket in mUDPNotifySocket so close and closeUDP on other threads can end the
     * loop. The loop runs until the socket is closed.
     */
    private void sendBroadcastNotifyComputer(ProgressListener listener, Context context) {
        DatagramSocket udpSocket = null;
        try {
            int num = 0;
            String message;
            udpSocket = new DatagramSocket();
            mUDPNotifySocket = udpSocket;

            // 发送UDP通知电脑端做好准备
            InetAddress adds = InetAddress.getByName(BROADCAST_IP);// 这个地址是广播地址
            message = WizAccountSettings.getUserGuid(context);
            // The payload is the user GUID in the platform default charset, sent to the limited
            // broadcast address on UDP_PORT.
            DatagramPacket dp = new DatagramPacket(message.getBytes(),
                    message.getBytes().length, adds, UDP_PORT);

            // 需要设置mUDPNotifySocket，避免close异常
            while (!udpSocket.isClosed()) {
                udpSocket.send(dp);
                // 连续发送5次未中断，则表示无法连接到电脑端
                num++;
                // onConnectNotFound fires exactly once, right after the fifth send (about four
                // seconds in). Broadcasting continues afterwards, so a computer that connects
                // later still gets the transfer.
                if (num == 5) {
                    onConnectError(listener);
                }
                SystemClock.sleep(1000); //每秒广播一次，方便另一段快速收到
            }
        } catch (IOException e) {
            // A closed socket means the failure came from a deliberate close on another thread, so
            // nothing is reported. Any other failure reports onException and calls close, which
            // also shuts the TCP server; closeTCP clears the flag, so the TCP thread does not
            // report the same failure again.
            if (udpSocket == null || !udpSocket.isClosed()) {
                onException(listener);
                close();
            }
            e.printStackTrace();
        } finally {
            closeUDP();
        }
    }

    private void sendImage2ComputerCore(PrintStream ps, Uri uri,
                                        ProgressListener listener, Context context) throws IOException {

        // 发送单个文件
        File file = new File(WizMisc.getFileNameFromUri(context, uri));
        byte[] imageBytes = getByteArrayFromFile(context, file);

        String guid = UUID.randomUUID().toString();
        String name = file.getName();
        long length = imageBytes.length;
        String data;
        // Example: a 716800-byte image with 307200-byte parts gives 2 full parts plus a remainder,
        // so count is 3.
        int count = getDataPartCount(length, MAX_PART_DATA_SIZE);

        // 10 - 19的随机数
        int progress = new Random().nextInt(10) + 10;
        onDataTransportProgress(listener, uri, progress);
        // Example: a start of 14 with 3 parts gives (100 - 14) / 3 = 28, so progress goes 14, 42,
        // 70, 98, and the final check below posts 100.
        int partProgress = (100 - progress) / count;
        String totalData;
        byte[] partData;
        for (int i = 0; i < count; i++) {
            if (i == count - 1) {
                // The last part takes whatever remains; for 716800 bytes at index 2 that is 716800
                // - 614400 = 102400 bytes.
                int partDataSize = (int) (length - i * MAX_PART_DATA_SIZE);
                partData = new byte[partDataSize];
                System.arraycopy(imageBytes, i * MAX_PART_DATA_SIZE, partData, 0, partDataSize);
            } else {
                partData = new byte[MAX_PART_DATA_SIZE];
                System.arraycopy(imageBytes, i * MAX_PART_DATA_SIZE, partData, 0, MAX_PART_DATA_SIZE);
            }
            // Each part is encoded on its own, so the receiver can decode the parts independently
            // and join the bytes by index.
            data = new String(Base64.encode(partData));

            totalData = buildXML(guid, name, length, data, i, count);
            // Wi-Fi is checked before every part. A lost connection throws, which aborts the
            // remaining images and the bye line.
            if (NetworkUtil.isWifiConnected()) {
                ps.println(totalData);
                onDataTransportProgress(listener, uri, progress += partProgress);
            } else {
                throw new IOException();
            }
        }
        // 整数除法会有余数，最后一次设为100
        if (progress < 100) {
            onDataTransportProgress(listener, uri, 100);
        }
    }

    /**
     * If ImageUtil reports a rotation degree of 0, the file's bytes are returned unchanged.
     * Otherwise the image is scaled to fit 1024 by 1024, rotated, written to a cache file of the
     * same name and read back.
     */
    private byte[] getByteArrayFromFile(Context context, File file) throws IOException {
        File cacheFile = new File(context.getCacheDir(), file.getName());
        try {
            int degree = ImageUtil.readBitmapDegree(file.getAbsolutePath());
            if (degree == 0) {
                return FileUtils.readFileToByteArray(file);
            } else {
                Bitmap bitmap = ImageUtil.zoomBitmap(context, file.getAbsolutePath(), 1024, 1024);
                bitmap = ImageUtil.rotaingBitmap(bitmap, degree);
                ImageUtil.saveBitmap(bitmap, cacheFile.getAbsolutePath());
                return FileUtils.readFileToByteArray(cacheFile);
            }
        } finally {
            // The cache file is deleted on every path, including the unrotated one and on failure,
            // so no rotated copy is left behind.
            cacheFile.delete();
        }
    }

    /**
     * Ceiling division: 614400 / 307200 gives 2, 614401 gives 3, and a length of 0 gives 0.
     */
    private int getDataPartCount(long lengthL, long maxDataSizeL) {
        int length = (int) (lengthL / maxDataSizeL);
        if (lengthL % maxDataSizeL != 0) {
            length += 1;
        }
        return length;
    }

    // base64:
    //当第一次发送数据时，需要发送的xml格式为：
    //<guid>    : 用于标识文件的guid，用于传输时判断是否多文件传输同一个文件
    //<name>    : 文件名
    //<type>    : 文件类型
    //<length>  : 文件长度
    //<index>   : 0，表示第一包数据
    //<count>   : 数据包的个数
    //<data>    : base64 的xml 数据
    //<guid>8ab9f352-4ab8-49c5-9b01-85befffccc48</guid>
    //<name>IMG_20160812_184900.jpg</name>
    //<type>image</type>
    //<length>3045910</length>
    //<index>char</index>
    //<count>8</count>
    //<data>char</data>

    private String buildXML(String guid, String name, long length, String data, int index, int count) {
        // Each part is a complete XML document between the WizDataBegin and WizDataEnd comments.
        // The caller sends it with println, so parts are newline-separated. On any serializer
        // exception the stack trace is printed and an empty string is returned.
        String totalData = "";
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();

            StringWriter writer = new StringWriter();

            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("utf-8", true);
            xmlSerializer.comment("WizDataBegin");
            xmlSerializer.startTag(null, "file");

            xmlSerializer.startTag(null, "guid");
            xmlSerializer.text(guid);
            xmlSerializer.endTag(null, "guid");

            xmlSerializer.startTag(null, "name");
            xmlSerializer.text(name);
            xmlSerializer.endTag(null, "name");

            xmlSerializer.startTag(null, "type");
            xmlSerializer.text("image");
            xmlSerializer.endTag(null, "type");

            xmlSerializer.startTag(null, "length");
            xmlSerializer.text(String.valueOf(length));
            xmlSerializer.endTag(null, "length");

            xmlSerializer.startTag(null, "index");
            xmlSerializer.text(String.valueOf(index));
            xmlSerializer.endTag(null, "index");

            xmlSerializer.startTag(null, "count");
            xmlSerializer.text(String.valueOf(count));
            xmlSerializer.endTag(null, "count");

            xmlSerializer.startTag(null, "data");
            xmlSerializer.text(data);
            xmlSerializer.endTag(null, "data");

            xmlSerializer.endTag(null, "file");
            xmlSerializer.comment("WizDataEnd");
            xmlSerializer.endDocument();
            totalData = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalData;
    }

    /**
     * Each of these wrappers posts one listener call to the main handler, so calls from a worker
     * thread reach the listener in the order they were posted.
     */
    private void onConnectBegin(final ProgressListener listener) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectBegin();
            }
        });
    }

    /**
     * The broadcast thread's "no response after five sends" event, delivered as onConnectNotFound.
     */
    private void onConnectError(final ProgressListener listener) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectNotFound();
            }
        });
    }

    private void onDataTransportBegin(final ProgressListener listener) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataTransportBegin();
            }
        });
    }

    private void onDataTransportProgress(final ProgressListener listener, final Uri uri, final int progress) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataTransportProgress(uri, progress);
            }
        });
    }

    private void onDataTransportEnd(final ProgressListener listener) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataTransportEnd();
            }
        });
    }

    private void onException(final ProgressListener listener) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onException();
            }
        });
    }
}
