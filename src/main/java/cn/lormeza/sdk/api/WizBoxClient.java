/*
 * Looks for a WizBox on the local network by broadcasting the text "find wizbox" over UDP to port
 * 9269. It waits up to two seconds for one reply, reads the reply as JSON and returns its "ip"
 * field. It tries at most twice and returns null if no usable reply arrives or any error occurs.
 */
package cn.lormeza.sdk.api;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class WizBoxClient {
	private static final String BROADCAST_IP = "255.255.255.255";
	private static final int WIZBOX_PORT = 9269;

	public String findWizBox() {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			InetAddress address = InetAddress.getByName(BROADCAST_IP);
			byte[] data = "find wizbox".getBytes();
			DatagramPacket packet = new DatagramPacket(data, data.length,
					address, WIZBOX_PORT);
			socket.setBroadcast(true);
			// Each receive blocks for at most 2000 ms, so the whole search lasts about four
			// seconds at most.
			socket.setSoTimeout(2000);

			// 发送 udp 广播，只发送两次
			for (int i = 0; i < 2 && !socket.isClosed(); ++i) {
				socket.send(packet);

				byte[] buf = new byte[1000];
				DatagramPacket recvPacket = new DatagramPacket(buf, 1000);
				try {
					socket.receive(recvPacket);
					byte[] buffer = recvPacket.getData();
					String myData = new String(buffer, "UTF-8");
					JSONObject obj = new JSONObject(myData);
					// If the reply has no "ip" key, getString throws, the outer catch handles it,
					// and the method returns null without a second attempt.
					String ip = obj.getString("ip");
					if (ip != null && ip.length() > 0) {
						return ip;
					}
				} catch (SocketTimeoutException e) {
					// 收不到回应
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
