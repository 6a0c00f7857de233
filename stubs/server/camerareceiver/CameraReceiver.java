// Stand-in for the computer side of "camera for computer" (a desktop program on the LAN), written from
// the phone's protocol in note/sdk/SendImageToComputerHelper: the phone broadcasts its user guid over
// UDP to port 18695 and waits on TCP port 19586; this receiver connects back to the sender, reads the
// XML parts (guid, name, length, index, count, Base64 data) up to "bye" and saves each whole file
// into its folder.
package camerareceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CameraReceiver {
    public static final int UDP_PORT = 18695;
    public static final int TCP_PORT = 19586;
    private static final Pattern FILE = Pattern.compile("<file>(.*?)</file>", Pattern.DOTALL);

    private final File folder;
    private final DatagramSocket udp;
    private final Thread thread;

    private CameraReceiver(File folder) throws IOException {
        this.folder = folder;
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(UDP_PORT));
        thread = new Thread(this::run, "CameraReceiver");
        thread.setDaemon(true);
        thread.start();
    }

    /** Listens for phones and saves what they send into the folder. */
    public static CameraReceiver start(File folder) throws IOException {
        Files.createDirectories(folder.toPath());
        return new CameraReceiver(folder);
    }

    public void stop() throws InterruptedException {
        udp.close();
        thread.join(5000);
    }

    private void run() {
        byte[] buffer = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.setSoTimeout(0);
                udp.receive(packet);
                receiveFrom(packet);
                // the phone keeps announcing until it is connected: drop what came meanwhile
                udp.setSoTimeout(300);
                try {
                    while (true) {
                        udp.receive(new DatagramPacket(buffer, buffer.length));
                    }
                } catch (SocketTimeoutException drained) {
                    // nothing more queued
                }
            } catch (IOException e) {
                if (!udp.isClosed()) {
                    System.err.println("camera receiver: " + e);
                }
            }
        }
    }

    /** Connects to the phone that announced itself (its server may take a moment to listen). */
    private void receiveFrom(DatagramPacket packet) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket(packet.getAddress(), TCP_PORT)) {
                receive(socket.getInputStream());
                return;
            } catch (java.net.ConnectException e) {
                if (attempt == 20) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private void receive(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        in.transferTo(all);
        String text = all.toString(StandardCharsets.UTF_8);
        Map<String, byte[][]> parts = new HashMap<>();
        Matcher file = FILE.matcher(text);
        while (file.find()) {
            String xml = file.group(1);
            String guid = tag(xml, "guid");
            int count = Integer.parseInt(tag(xml, "count"));
            byte[][] got = parts.computeIfAbsent(guid, g -> new byte[count][]);
            got[Integer.parseInt(tag(xml, "index"))] = Base64.getMimeDecoder().decode(tag(xml, "data"));
            if (java.util.Arrays.stream(got).allMatch(p -> p != null)) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (byte[] p : got) {
                    data.write(p);
                }
                if (data.size() != Long.parseLong(tag(xml, "length"))) {
                    throw new IOException("incomplete " + tag(xml, "name"));
                }
                Files.write(new File(folder, new File(tag(xml, "name")).getName()).toPath(), data.toByteArray());
            }
        }
    }

    private static String tag(String xml, String name) throws IOException {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        if (!m.find()) {
            throw new IOException("no " + name);
        }
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /** java camerareceiver.CameraReceiver [folder]: receives until stopped. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "received");
        start(folder);
        System.out.println("Receiving photos into " + folder.getAbsolutePath() + " (UDP " + UDP_PORT + ", TCP " + TCP_PORT + ")");
        Thread.currentThread().join();
    }
}
