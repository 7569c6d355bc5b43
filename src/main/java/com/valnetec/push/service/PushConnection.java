/*
 * Keeps one TCP connection to the push server on its own thread and splits the incoming stream
 * into framed packets. connect() only records the target and raises a flag; run() performs the
 * socket connect, then blocks in receiveLoop, handing each parsed Packet to ConnectionManager. Any
 * failure or end of stream closes the socket and clears the connect flag, after which the thread
 * waits until connect() is called again. send() writes raw bytes only while the state is
 * connected, and shutdown() ends the thread for good.
 */
package com.valnetec.push.service;

import android.util.Log;

import com.valnetec.push.service.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class PushConnection extends Thread {

	private Socket socket = null;
	private String host;
	private int port;
	// 1: 未连接, 2: 已连接
	private byte state = 1;
	private DataOutputStream outputStream;
	private DataInputStream inputStream;
	private volatile boolean stopped = false;
	private volatile boolean connectRequested;
	/**
	 * Holds the tail of a frame that has not fully arrived, and is prepended to the next chunk
	 * read.
	 */
	private byte[] pendingBytes = null;
	static {
		// 优先使用IPv6地址
		System.setProperty("java.net.preferIPv6Addresses", "true");
	}

	protected PushConnection() {
	}

	protected final void connect(String host, int port) {
		this.host = host;
		this.port = port;
		state = 1;
		connectRequested = true;
	}

	@Override
	public final void run() {
		// The outer loop keeps spinning while no connect is requested; the inner loop runs only
		// between connect() and the next disconnect.
		while (!stopped) {
			while (connectRequested) {
				switch (state) {
				case 1:
					try {
						InetSocketAddress address = new InetSocketAddress(host, port);
						socket = new Socket();
						// A zero timeout makes reads block indefinitely, so receiveLoop waits for
						// server data without timing out.
						socket.setSoTimeout(0);
						socket.setTcpNoDelay(true);
						socket.connect(address, 10000);
						outputStream = new DataOutputStream(socket.getOutputStream());
						inputStream = new DataInputStream(socket.getInputStream());
						if (socket.isConnected()) {
							state = 2;
							ConnectionManager.onConnected();
						} else {
							disconnect();
							ConnectionManager.onConnectFailed();
						}
					} catch (Exception e) {
						Logger.log("socket connect exception " + e.getMessage());
						disconnect();
						ConnectionManager.onConnectFailed();
					}
					break;
				case 2:
					receiveLoop();
					break;
				default:
					break;
				}
			}
		}
	}

	private void receiveLoop() {
		try {
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int number;
			// Each chunk is parsed on its own and the buffer reset; incomplete frames survive in
			// pendingBytes, not in baos.
			while ((number = inputStream.read(buffer, 0, buffer.length)) > 0) {
				if (socket.isConnected() && !socket.isClosed()) {
					baos.write(buffer, 0, number);
					List<Packet> list = parsePackets(baos.toByteArray());
					int size = list.size();
					for (int i = 0; i < size; i++) {
						ConnectionManager.enqueue(list.get(i));
					}
					baos.reset();
				} else {
					break;
				}
			}
			// A read returning -1 means the server closed the stream.
			Logger.log("socket connect failed");
			disconnect();
			ConnectionManager.onDisconnected();
		} catch (Exception e) {
			Logger.log("socket receive exception " + e.getMessage());
			disconnect();
			ConnectionManager.onDisconnected();
		}
	}

	protected final boolean send(byte[] data) {
		boolean success = false;
		try {
			if (socket != null && socket.isConnected() && outputStream != null && !socket.isOutputShutdown() && state == 2) {
				outputStream.write(data);
				outputStream.flush();
				success = true;
			}
		} catch (IOException e) {
			Logger.log("socket write buff exception " + e.getMessage());
		}
		return success;
	}

	private void disconnect() {
		state = 1;
		connectRequested = false;
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			// Discarding leftover bytes keeps a fresh connection from reusing fragments of the old
			// stream.
			pendingBytes = null;
		} catch (IOException e) {
			Logger.log("socket close exception " + e.getMessage());
		}
	}

	private List<Packet> parsePackets(byte[] rec) {
		List<Packet> list = new ArrayList<Packet>();
		// 先与上次未读完的数据bytes合并
		byte[] data = rec;
		if (pendingBytes != null && pendingBytes.length > 0) {
			data = new byte[rec.length + pendingBytes.length];
			System.arraycopy(pendingBytes, 0, data, 0, pendingBytes.length);
			System.arraycopy(rec, 0, data, pendingBytes.length, rec.length);
			pendingBytes = null;
		}

		for (int offset = 0; offset < data.length;) {
			Log.d("Package", "offset is " + offset);

			int sizeLeft = data.length - offset;
			// A header is six 4-byte big-endian ints: version, body length, message id, sequence,
			// checksum and flag.
			if (sizeLeft < 24) {
				// 前24字节都没有读够，则这段数据无效，先保存在全局变量中，等待下一次读取新的数据
				pendingBytes = new byte[sizeLeft];
				System.arraycopy(data, offset, pendingBytes, 0, sizeLeft);
				break;
			}

			byte[] word = new byte[4];
			int[] headInfo = new int[6];
			for (int i = 0; i < 6; i++) {
				System.arraycopy(data, (offset + (i << 2)), word, 0, 4);
				headInfo[i] = bytesToInt(word);
			}

			// Example: 30 bytes whose header declares a length of 4 give one packet of 28 bytes;
			// the 2 bytes left are kept as pendingBytes.
			if (sizeLeft - 24 < headInfo[1]) {
				// 篇幅不够，此次无法读完了
				pendingBytes = new byte[sizeLeft];
				System.arraycopy(data, offset, pendingBytes, 0, sizeLeft);
				break;
			} else {
				Packet p = new Packet();
				p.setPackVersion(headInfo[0]);
				p.setDataLength(headInfo[1]);
				p.setMsgId(headInfo[2]);
				p.setSeq(headInfo[3]);
				p.setChecksum(headInfo[4]);
				p.setFlag(headInfo[5]);
				byte[] body = new byte[headInfo[1]];
				System.arraycopy(data, offset + 24, body, 0, body.length);
				// The body is decoded with the platform default charset.
				p.setData(new String(body));
				list.add(p);
			}
			// 每次数据包头都是24,body是if判断里面给的值头部加上24字节，为下一个包的头部
			offset += (24 + headInfo[1]);
		}
		return list;
	}

	// 大端字节序转int
	private static int bytesToInt(byte[] array) {
		int result = 0;
		for (int i = 0; i < 4; i++) {
			int offSet = array.length - i - 1;
			// The first byte is most significant, so {0,0,1,2} gives 258.
			result += (array[i] & 0xff) << (offSet * 8);
		}
		return result;
	}

	public final void shutdown() {
		disconnect();
		state = 1;
		connectRequested = false;
		// Setting stopped ends the outer loop in run; disconnect has already cleared the connect
		// flag so the inner loop exits too.
		stopped = true;
	}
}
