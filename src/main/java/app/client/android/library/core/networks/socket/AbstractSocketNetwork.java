/*
 * Wraps an Apache MINA NIO socket connector and acts as its own event handler: the constructor
 * installs a PacketCodec filter, initNetowrkInfo stores the target, connect() opens a session,
 * sendRequest writes packets, and messageReceived rewinds each decoded packet and hands it to the
 * subclass's getResponseData. Failures go to the abstract handlingError, with 9996 for a missing
 * network, a failed connect or a send without a session, and 9998 when the read-idle timeout fires
 * while SocketPacketManager still holds pending requests. Head, body and tail lengths are kept as
 * session attributes HLEN, BLEN and TLEN, so they are lost once netDisconnect drops the session.
 * Callers are expected to run initNetowrkInfo before connect and connect before sendRequest.
 */
package app.client.android.library.core.networks.socket;

import java.net.InetSocketAddress;
import java.util.Map;

import d4.ErrorInfo;
import j4.PacketCodec;
import k4.ActivityUtils;
import k4.Logger2;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import y3.DataRequestListener;
import y3.ErrorMessages.NetworkErrorMessages;

public abstract class AbstractSocketNetwork extends IoHandlerAdapter {
	/**
	 * Milliseconds that connect() waits for the socket; initNetowrkInfo replaces it and derives
	 * READ_TIMEOUT from it.
	 */
	protected int			CONNECTION_TIMEOUT	= 30000;										// SOCKET연결
																								// Timeout
																								// *
																								// 2로
																								// --->
																								// 현재는
																								// 15000
																								// * 2
	protected int			READ_TIMEOUT		= 15000;										// Socket데이터를
																								// Read시도하는
																								// Timeout
	protected String		ENCODING;															// 문자열
																								// 인코딩
																								// 방식
	protected String		HOST;																// SOCKET
																								// 연결
																								// HOST
	protected String		TARGET_SERVER;														// 접속타기게
																								// 서버
	protected int			PORT;																// SOCKET
																								// 연결
																								// PORT
	private IoSession		session;

	private int				bodyLength			= 0;
	/**
	 * Fallback values the getRecv*Len getters return when the session has no matching attribute;
	 * nothing in this class changes them from 0.
	 */
	private int				headLength			= 0;
	private int				tailLength			= 0;

	/**
	 * Future of the most recent connect attempt; it stays set after failures and is replaced on
	 * the next attempt.
	 */
	ConnectFuture			connectFuture		= null;
	private SocketConnector	connector			= null;

	/**
	 * Each instance owns one connector with itself as handler, so MINA session events arrive at
	 * the overridden callbacks below, and the codec filter turns raw bytes into the
	 * DataRequestListener objects that messageReceived casts.
	 */
	public AbstractSocketNetwork() {
		connector = new NioSocketConnector();
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new PacketCodec(true)));
		connector.setHandler(this);
	}

	/**
	 * Synchronized so two callers cannot start parallel connects. Returns true at once if a live
	 * session exists; otherwise it connects, and on any failure it closes through disconnect(),
	 * reports 9996 and returns false.
	 */
	public synchronized boolean connect() {
		if (ActivityUtils.isAvailableNetwork()) {
			if (!isConnected()) {
				System.out.println("HOST: " + HOST);
				System.out.println("PORT: " + PORT);
				connectFuture = connector.connect(new InetSocketAddress(HOST, PORT));
				// Blocks for up to CONNECTION_TIMEOUT milliseconds and ignores thread interrupts. A
				// connect still pending then is cancelled, so it opens no session later.
				if (!connectFuture.awaitUninterruptibly(this.CONNECTION_TIMEOUT)) {
					connectFuture.cancel();
				}

				try {
					// A failed connect surfaces here as a RuntimeException (RuntimeIoException, or
					// UnresolvedAddressException for an unknown host), a cancelled one as no session.
					// Both are reported with code 9996 after disconnect().
					session = connectFuture.getSession();
					if (session == null) {
						throw new RuntimeIoException("Connection timed out");
					}
					Logger2.i("AsyncSocketNetwork", "// CTEST Socket Network new connection success!!");

					return true;
				} catch (RuntimeException e) {
					this.disconnect();
					e.printStackTrace();
					this.handlingError(9996,
							NetworkErrorMessages.ERROR_MSG_CANT_FIND_NETWORK);
					return false;
				}
			} else {
				Logger2.i("AsyncSocketNetwork", "// CTEST Socket Network already connected...");
				return true;
			}
		} else {
			this.handlingError(9996,
					NetworkErrorMessages.ERROR_MSG_CANT_FIND_NETWORK);
			return false;
		}
	}

	public abstract void disconnect();

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		Logger2.i("AsyncSocketNetwork", "// CTEST session exceptionCaught msg[" + cause.getLocalizedMessage() + "]");
	}

	public abstract int getBodyLen(byte[] data);

	/**
	 * Reads the session attribute set by setRecvBodyLen; returns 0 when there is no session.
	 */
	public int getRecvBodyLen() {
		if (session != null) {
			return (Integer) session.getAttribute("BLEN", new Integer(headLength));
		}
		return 0;
	}

	public int getRecvHeadLen() {
		if (session != null) {
			return (Integer) session.getAttribute("HLEN", new Integer(headLength));
		}
		return 0;
	}

	public int getRecvTailLen() {
		if (session != null) {
			return (Integer) session.getAttribute("TLEN", new Integer(tailLength));
		}
		return 0;
	}

	public abstract DataRequestListener getResponseBody(DataRequestListener dataPacket);

	public abstract void getResponseData(DataRequestListener dataPacket);

	public abstract DataRequestListener getResponseHeader(DataRequestListener dataPacket);

	public abstract void handlingError(int code, String message);

	/**
	 * Ignored while connected, so the target cannot change under an open session. READ_TIMEOUT
	 * becomes seconds for MINA's idle timer, e.g. 30000 ms gives 30.
	 */
	public void initNetowrkInfo(String targetServerName, String host, int port, int connection_timeout, String encoding) {
		if (isConnected()) return;
		this.TARGET_SERVER = targetServerName;
		this.HOST = host;
		this.PORT = port;
		this.ENCODING = encoding;
		this.CONNECTION_TIMEOUT = connection_timeout;
		this.READ_TIMEOUT = CONNECTION_TIMEOUT / 1000;
	}

	public boolean isConnected() {
		return session != null && session.isConnected();
	}

	/**
	 * 데이터를 Client에서 실제 Receive 하는 부분으로 Callback호출이 된다.
	 */
	@Override
	public synchronized void messageReceived(IoSession session, Object object) {
		// The codec filter installed in the constructor delivers decoded packets, so this cast
		// expects that type.
		DataRequestListener dataPacket = (DataRequestListener) object;

		Logger2.i("AsyncSocketNetwork", "// SOCKET messageReceived LEN[" + dataPacket.length() + "], DATA[" + dataPacket
				+ "]");

		// Logging does not move the position; rewinding here makes getResponseData parse from the
		// first byte regardless of where decoding left it.
		dataPacket.rewind();
		getResponseData(dataPacket);
	}

	@Override
	public void messageSent(IoSession session, Object message) {
	}

	/**
	 * close(true) closes immediately without flushing queued writes; clearing the field makes
	 * isConnected false and turns the attribute setters into no-ops.
	 */
	public void netDisconnect() {
		if (session != null) {
			session.close(true);
			Logger2.i("AsyncSocketNetwork", "// CTEST Socket Network connection disconnect!!");
			session = null;
		}
	}

	public abstract void requestData(String serviceId, DataRequestListener sendDataPacket, String callback,
			Object caller, ErrorInfo options);

	/**
	 * Synchronized with connect and messageReceived. The write is queued by MINA and not awaited,
	 * so a later send failure surfaces only through exceptionCaught.
	 */
	public synchronized void sendRequest(DataRequestListener packetData) {
		if (session != null) {
			Logger2.i("AsyncSocketNetwork", "// SOCKET REQUEST DATA[" + new String(packetData.array()) + "], Len[" + packetData.length()
					+ "]");
			session.write(packetData);
		} else {
			this.handlingError(9996,
					NetworkErrorMessages.ERROR_MSG_TRANSFERING_NETWORK);
		}
	}

	@Override
	public void sessionClosed(IoSession session) {
		Logger2.i("AsyncSocketNetwork", "// CTEST sessionClosed Total " + session.getReadBytes() + " byte(s)");
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		Logger2.i("AsyncSocketNetwork", "// CTEST sessionIdle state[" + status + "], Request Packets Count["
				+ SocketPacketManager.getInstance().getPacketInfoCount() + "]");

		// Only a read-idle period with requests still registered counts as a timeout; an idle
		// connection with nothing pending stays open.
		if (status == IdleStatus.READER_IDLE) {
			if (SocketPacketManager.getInstance().getPacketInfoCount() > 0) {
				disconnect();
				handlingError(9998,
						NetworkErrorMessages.ERROR_MSG_WAITING_TIMEOUT);
			}
		}
	}

	@Override
	public void sessionOpened(IoSession session) {
		// MINA takes this idle time in seconds, which is why initNetowrkInfo divides the
		// millisecond timeout by 1000.
		session.getConfig().setIdleTime(IdleStatus.READER_IDLE, READ_TIMEOUT);

		// Stores this handler on the session so code that only holds the session can reach it.
		session.setAttribute("DELEGATE", this);
	}

	/**
	 * Sets both attributes in one call; like the single setters it does nothing before connect or
	 * after netDisconnect.
	 */
	public void setHeadTailLen(int headLen, int tailLen) {
		if (session != null) {
			session.setAttribute("HLEN", new Integer(headLen));
			session.setAttribute("TLEN", new Integer(tailLen));
		}
	}

	public void setRecvBodyLen(int bodyLength) {
		if (session != null) {
			session.setAttribute("BLEN", new Integer(bodyLength));
		}
	}

	public void setRecvHeadLen(int headLength) {
		if (session != null) {
			session.setAttribute("HLEN", new Integer(headLength));
		}
	}

	public void setRecvTailLen(int tailLength) {
		if (session != null) {
			session.setAttribute("TLEN", new Integer(tailLength));
		}
	}

	public abstract DataRequestListener setRequestData(DataRequestListener dataPacket,
			DataRequestListener headerPacket, ErrorInfo options);

	public abstract DataRequestListener setRequestHeader(String targetServerName, int requestType,
			Map<String, Object> headInfo, DataRequestListener dataPacket);
}
