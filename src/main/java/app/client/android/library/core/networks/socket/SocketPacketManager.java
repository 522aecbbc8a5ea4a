/*
 * Keeps a process-wide registry of pending socket requests and converts between JSON layout
 * descriptions and binary packets. putPacketInfo stores a six-element list per request under a
 * sequence number, the getters read single fields back by that number, and entries leave by
 * sequence, by the caller's class id, or all at once through clearAllPacketInfo, which also
 * dismisses their progress dialogs and restarts numbering. AbstractSocketNetwork reads
 * getPacketInfoCount to decide whether a read-idle period is a timeout. convertRequestJsonToPacket
 * builds an outgoing packet from "data.dataArray", and convertReceivedPacketToJson parses a reply
 * using the "data.vo" layout, including repeated array blocks. Only some methods are synchronized,
 * so the map is not locked on every access.
 */
package app.client.android.library.core.networks.socket;

import android.app.ProgressDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import d4.ErrorInfo;
import k4.Logger2;

import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import y3.DataRequestListener;

public class SocketPacketManager {
	/**
	 * Indexes into the per-request list; they must match the add order in putPacketInfo (trcode,
	 * options, callback, progress, send packet, caller).
	 */
	public static final int PACKET_INFO_CALLER_OBJECT = 5;
	public static final int PACKET_INFO_CBFUNCNAME = 2;
	public static final int PACKET_INFO_NETOPTIONS = 1;
	public static final int PACKET_INFO_PROGRESS = 3;
	public static final int PACKET_INFO_SENDBUFF = 4;
	public static final int PACKET_INFO_TRCODE = 0;
	private static SocketPacketManager instance = null;

	/**
	 * Static and shared by every request; clearAllPacketInfo resets it, so numbers can repeat
	 * after a clear.
	 */
	private static Integer seqNum = 0;

	private final String tag = "SOCKET_PACKET_MANAGER";

	/**
	 * Insertion order is kept, so print and the removal loops see requests in the order they were
	 * registered.
	 */
	Map<Integer, Object> packetInfoMap = null;

	private SocketPacketManager() {
		packetInfoMap = new LinkedHashMap<Integer, Object>();
	}

	/**
	 * Post-increment hands out the current value, so the first request gets 0, the next 1.
	 */
	private Integer nextSeqNum() {
		return new Integer(seqNum++);
	}

	/**
	 * Lazy creation with double-checked locking; the field is not volatile.
	 */
	public static SocketPacketManager getInstance() {
		if (instance == null) {
			synchronized (SocketPacketManager.class) {
				if (instance == null) {
					instance = new SocketPacketManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Dialogs are dismissed before the map is cleared because the dialogs are found through the
	 * entries.
	 */
	public void clearAllPacketInfo() {
		removeAllProgressDialog();
		packetInfoMap.clear();
		seqNum = 0;
	}

	/**
	 * Reads the packet in the order of "data.vo" items shaped [type, key, length]: 0 fixed-width
	 * trimmed string, 1 int, 2 short, 3 byte, 4 array item count, 5 array start, 6 array end, 7
	 * rest of packet as string. Fields go into a flat JSON object, array elements into a JSONArray
	 * under the start item's key; any exception is logged and whatever was parsed so far is
	 * returned.
	 */
	public String convertReceivedPacketToJson(DataRequestListener receivedPacket, String sendDataInfo, String encoding) {
		receivedPacket.rewind();

		JSONObject compactData = null;
		JSONObject data = new JSONObject();

		boolean isLoop = false;
		// true only while the first array element is read, to measure its size and item count
		boolean isCounting = false;
		boolean isArrayEnd = false;
		int countArrayElement = 0;
		// -1 means no count field was read, so the element count is worked out from the packet
		// length at the first array end.
		int arrayCountRepeat = -1;
		// Stays -1 and is restored after each finished array, so a later array without its own
		// count is measured again.
		int arrayCountRepeatCompare = -1;
		int skipArrayLen = 0;
		int skipCount = 0;
		String arrayKey = "";
		JSONArray jsonArray = null;

		try {
			JSONObject recData = new JSONObject(sendDataInfo);
			JSONObject dataInfo = (JSONObject) recData.get("data");
			JSONArray dataArray = dataInfo.getJSONArray("vo");

			for (int i = 0; i < dataArray.length(); i++) {
				// Counts items passed since the array start, so the end marker can jump the loop
				// back to the first element field.
				if (isCounting) skipCount++;

				JSONArray itemArray = dataArray.getJSONArray(i);
				int type = itemArray.getInt(0);
				int length = 0;
				switch (type) {
				case 0:
					length = itemArray.getInt(2);
					String value = "";

					if (isLoop) {
						compactData.put(itemArray.getString(1), receivedPacket.getString(length, encoding).trim());
					} else {
						value = receivedPacket.getString(length, encoding).trim();
						data.put(itemArray.getString(1), value);
					}
					if (isCounting) {
						countArrayElement += length;
					}
					break;
				case 1:
					if (isLoop) {
						compactData.put(itemArray.getString(1), receivedPacket.getInt());
					} else {
						data.put(itemArray.getString(1), receivedPacket.getInt());
					}
					if (isCounting) {
						countArrayElement += 4;
					}
					break;
				case 2:
					if (isLoop) {
						compactData.put(itemArray.getString(1), receivedPacket.getShort());
					} else {
						data.put(itemArray.getString(1), receivedPacket.getShort());
					}
					if (isCounting) {
						countArrayElement += 2;
					}
					break;
				case 3:
					if (isLoop) {
						compactData.put(itemArray.getString(1), receivedPacket.getByte());
					} else {
						data.put(itemArray.getString(1), receivedPacket.getByte());
					}
					if (isCounting) {
						countArrayElement += 1;
					}
					break;
				case 4:
					int arrayLengthType = itemArray.getInt(1);
					switch (arrayLengthType) {
					case 0:
						// Count sent as a fixed-width decimal string, e.g. " 3" of width 2 gives 3
						// after trimming.
						arrayCountRepeat = Integer.valueOf(receivedPacket.getString(itemArray.getInt(2), encoding).trim());
						break;

					case 1:
						arrayCountRepeat = receivedPacket.getInt();
						break;

					case 2:
						arrayCountRepeat = receivedPacket.getShort();
						break;

					case 3:
						arrayCountRepeat = receivedPacket.getByte();
						break;
					}

					break;
				case 5:
					jsonArray = new JSONArray();
					isLoop = true;
					isCounting = true;
					compactData = new JSONObject();
					arrayKey = itemArray.getString(1);
					// Bytes in the packet that are not array data, used to derive the element
					// count when none was sent.
					skipArrayLen = itemArray.getInt(2);
					// Each array counts its own items and element size.
					skipCount = 0;
					countArrayElement = 0;

					break;
				case 6:
					isArrayEnd = true;
					break;
				case 7:
					// Taken before the read consumes the bytes, so the element size can include
					// them.
					length = receivedPacket.remainLength();
					String remain = receivedPacket.getStringAfterAll(encoding).trim();

					if (isLoop) {
						compactData.put(itemArray.getString(1), remain);
					} else {
						data.put(itemArray.getString(1), remain);
					}
					if (isCounting) {
						countArrayElement += length;
					}
					break;
				}

				/**
				 * 반복 문 처리
				 */
				if (isArrayEnd) {
					// Known count: each finished element is added and the count drops by one, so a
					// count of 3 yields 3 elements.
					if (arrayCountRepeat > 0) {
						arrayCountRepeat--;
						jsonArray.put(compactData);
						compactData = new JSONObject();
					} else if (arrayCountRepeat < 0) {
						// Unknown count: e.g. a 100-byte packet with 20 non-array bytes and
						// 16-byte elements gives 80 / 16 - 1 = 4 elements still to read after this
						// one.
						arrayCountRepeat = (receivedPacket.length() - skipArrayLen) / countArrayElement - 1;
						jsonArray.put(compactData);
						compactData = new JSONObject();
					}

					// The array is complete: it is stored under its key and parsing continues with
					// the items after the end marker.
					if (arrayCountRepeat == 0) {
						data.put(arrayKey, jsonArray);
						isLoop = false;
						arrayCountRepeat = arrayCountRepeatCompare;
					}

					if (arrayCountRepeat > 0) {
						// Rewinds to the array start item; e.g. start at 3 and end at 7 give
						// skipCount 4, i becomes 3, and the loop increment resumes at the first
						// element field, 4.
						i -= skipCount;
					}
					isArrayEnd = false;
					// Element size is measured on the first pass only; later passes reuse
					// countArrayElement.
					isCounting = false;
				}
			}
		} catch (Exception e) {
			Logger2.printTrace(e);
		}

		return data.toString();
	}

	public DataRequestListener convertRequestJsonToPacket(String sendDataInfo, String encoding)
			throws UnsupportedEncodingException, JSONException {
		// Pads with a space unless a pad byte is given.
		return convertRequestJsonToPacket(sendDataInfo, encoding, (byte)' ');
	}
	
	/**
	 * Allocates "data.length" bytes, then writes each "data.dataArray" item in order: 0 [0, text,
	 * width] string, 1 int, 2 short, 3 one byte; other types are skipped. The packet is rewound so
	 * it is ready to be sent from its start.
	 */
	public DataRequestListener convertRequestJsonToPacket(String sendDataInfo, String encoding, byte padByte)
			throws UnsupportedEncodingException, JSONException {
		JSONObject recData = new JSONObject(sendDataInfo);
		JSONObject dataInfo = (JSONObject) recData.get("data");
		DataRequestListener packet = new DataRequestListener(dataInfo.getInt("length"));
		packet.setPadding(padByte);
		JSONArray dataArray = dataInfo.getJSONArray("dataArray");

		for (int i = 0; i < dataArray.length(); i++) {
			JSONArray itemArray = dataArray.getJSONArray(i);
			int type = itemArray.getInt(0);

			switch (type) {
			case 0:
				packet.putString(itemArray.getString(1), itemArray.getInt(2), encoding);
				break;

			case 1:
				packet.putInt(itemArray.getInt(1));
				break;

			case 2:
				// Narrowing keeps the low 16 bits, e.g. 70000 becomes 4464.
				packet.putShort((short) itemArray.getInt(1));
				break;

			case 3:
				// Only the first encoded byte is written; an empty string throws
				// ArrayIndexOutOfBoundsException.
				byte[] tmpByteArr = itemArray.getString(1).getBytes(encoding);
				packet.putByte(tmpByteArr[0]);
				break;
			}
		}
		packet.rewind();

		return packet;
	}

	/**
	 * Like the other per-field getters, returns null for an unknown sequence number.
	 */
	public String getCallBackFunctionName(Integer seq) {
		LinkedList<Object> packetInfo = (LinkedList<Object>) packetInfoMap.get(seq);
		if (packetInfo != null) {
			return (String) packetInfo.get(PACKET_INFO_CBFUNCNAME);
		} else {
			return null;
		}
	}

	public Object getTrCode(Integer seq) {
		LinkedList<Object> packetInfo = (LinkedList<Object>) packetInfoMap.get(seq);
		return packetInfo != null ? packetInfo.get(PACKET_INFO_TRCODE) : null;
	}

	public Object getCallerObject(Integer seq) {
		LinkedList<Object> packetInfo = (LinkedList<Object>) packetInfoMap.get(seq);
		if (packetInfo != null) {
			return packetInfo.get(PACKET_INFO_CALLER_OBJECT);
		} else {
			return null;
		}
	}

	/**
	 * Merges every object in "data.extraArray" into one map; a repeated key keeps its last value.
	 * Returns null when the array is empty or parsing fails.
	 */
	public LinkedHashMap<String, Object> getConvertedExtraInfo(String sendDataInfo) {
		LinkedHashMap<String, Object> extraMap = null;

		try {
			JSONObject recData = new JSONObject(sendDataInfo);
			JSONObject dataObj = (JSONObject) recData.get("data");
			JSONArray extraArray = dataObj.getJSONArray("extraArray");

			if (extraArray.length() > 0) {
				extraMap = new LinkedHashMap<String, Object>();

				Iterator<String> iterator = null;

				for (int i = 0; i < extraArray.length(); i++) {
					JSONObject extraInfo = (JSONObject) extraArray.get(i);
					iterator = extraInfo.keys();

					while (iterator.hasNext()) {
						String key = iterator.next();
						extraMap.put(key, extraInfo.get(key));
					}
				}
			}
		} catch (Exception e) {
			Logger2.printTrace(e);
		}

		return extraMap;
	}

	/**
	 * Same merge as getConvertedExtraInfo, over "data.headArray".
	 */
	public LinkedHashMap<String, Object> getConvertedHeadInfo(String sendDataInfo) {
		LinkedHashMap<String, Object> headerMap = null;

		try {
			JSONObject recData = new JSONObject(sendDataInfo);
			JSONObject dataInfo = (JSONObject) recData.get("data");
			JSONArray headerArray = dataInfo.getJSONArray("headArray");

			if (headerArray.length() > 0) {
				headerMap = new LinkedHashMap<String, Object>();

				Iterator<String> iterator = null;

				for (int i = 0; i < headerArray.length(); i++) {
					JSONObject head = (JSONObject) headerArray.get(i);
					iterator = head.keys();

					while (iterator.hasNext()) {
						String key = iterator.next();
						headerMap.put(key, head.get(key));
					}
				}
			}
		} catch (Exception e) {
			Logger2.printTrace(e);
		}

		return headerMap;
	}

	/**
	 * Collects the second element of every "data.dataArray" item; on a parse error the list holds
	 * the items read before it.
	 */
	public ArrayList<String> getKeyListInfoFromSendData(String sendDataInfo) {
		ArrayList<String> keyList = new ArrayList<String>();

		try {
			JSONObject recData = new JSONObject(sendDataInfo);
			JSONObject dataInfo = (JSONObject) recData.get("data");
			JSONArray dataArray = dataInfo.getJSONArray("dataArray");

			if (dataArray.length() > 0) {
				for (int i = 0; i < dataArray.length(); i++) {
					JSONArray itemArray = dataArray.getJSONArray(i);
					Logger2.i("", "%% item[" + itemArray.getString(1) + "]");
					keyList.add(itemArray.getString(1));
				}
			}
		} catch (Exception e) {
			Logger2.printTrace(e);
		}

		return keyList;
	}

	public ErrorInfo getNetworkOptions(Integer seq) {
		LinkedList<Object> packetInfo = (LinkedList<Object>) packetInfoMap.get(seq);
		if (packetInfo != null) {
			return (ErrorInfo) packetInfo.get(PACKET_INFO_NETOPTIONS);
		} else {
			return null;
		}
	}

	/**
	 * The int argument is boxed to look up the Integer key.
	 */
	public synchronized LinkedList<Object> getPacketInfo(int seqNo) {
		return (LinkedList<Object>) packetInfoMap.get(seqNo);
	}

	public int getPacketInfoCount() {
		return packetInfoMap != null ? packetInfoMap.size() : 0;
	}

	public Object getProgressDialog(Integer seq) {
		LinkedList<Object> packetInfo = (LinkedList<Object>) packetInfoMap.get(seq);
		if (packetInfo != null) {
			return packetInfo.get(PACKET_INFO_PROGRESS);
		} else {
			return null;
		}
	}

	public void print() {
		StringBuffer sb = new StringBuffer();
		Iterator<Integer> iter = packetInfoMap.keySet().iterator();
		while (iter.hasNext()) {
			Integer seq = iter.next();
			sb.append(seq);
			sb.append(",");
		}

		Logger2.i(tag, "// CTEST Package info seq[" + sb + "]");
	}

	public synchronized int putPacketInfo(String trcode, ErrorInfo options, String cbFuncName, Object progress,
			Object caller) {
		return putPacketInfo(trcode, options, cbFuncName, progress, null, caller);
	}

	/**
	 * The add order fixes the list indexes named by the PACKET_INFO constants; the returned number
	 * is the key for every later lookup.
	 */
	public synchronized int putPacketInfo(String trcode, ErrorInfo options, String cbFuncName, Object progress,
			DataRequestListener sendPacket, Object caller) {
		LinkedList<Object> packetInfo = new LinkedList<Object>();
		packetInfo.add(trcode);
		packetInfo.add(options);
		packetInfo.add(cbFuncName);
		packetInfo.add(progress);
		packetInfo.add(sendPacket);
		packetInfo.add(caller);

		Integer seq = nextSeqNum();
		Logger2.i(tag, "CREATE SOCKET PACKET SEQ NUM[" + seq +"]");
		packetInfoMap.put(seq, packetInfo);
		print();

		return seq.intValue();
	}

	/**
	 * Dismisses dialogs but leaves the entries in the map; dismissal failures are logged and the
	 * loop goes on.
	 */
	public void removeAllProgressDialog() {
		LinkedList<Object> packetInfo = new LinkedList<Object>();
		Iterator<Integer> iter = packetInfoMap.keySet().iterator();
		Integer seq;
		ProgressDialog dialog;
		while (iter.hasNext()) {
			seq = iter.next();
			packetInfo = (LinkedList<Object>) packetInfoMap.get(seq);
			if (packetInfo != null) {
				dialog = (ProgressDialog) packetInfo.get(PACKET_INFO_PROGRESS);
				if (dialog != null) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						Logger2.printTrace(e);
					}
				}
			}
		}
	}

	/**
	 * Returns false when no entry existed for the number.
	 */
	public boolean removePacketInfo(Integer seq) {
		return packetInfoMap.remove(seq) != null;
	}

	/**
	 * Matching keys are gathered first and removed afterwards, so the map is not changed while its
	 * key iterator is open. Every entry's caller must be an AbstractActivity; another type or null
	 * throws.
	 */
	public void removePacketInfoByClassId(Integer classId) {
		Logger2.i(tag, ">> removePacketInfoByClassId start[" + classId +"]");
		LinkedList<Integer> removeList = new LinkedList<Integer>();
		Iterator<Integer> iter = packetInfoMap.keySet().iterator();
		Integer seq;
		while (iter.hasNext()) {
			seq = iter.next();
			LinkedList<Object> list = (LinkedList<Object>) packetInfoMap.get(seq);
			AbstractActivity desClass = (AbstractActivity) list.get(SocketPacketManager.PACKET_INFO_CALLER_OBJECT);
			Logger2.i(tag, ">> removePacketInfoByClassId srcId[" + classId + "], desId[" + desClass.getClassId() + "]");
			if (desClass.getClassId() == classId.intValue()) {
				removeList.add(seq);
			}
		}
		for (Integer delSeq : removeList) {
			removePacketInfo(delSeq);
			Logger2.i(tag, ">> removePacketInfoByClassId removed!!![" + delSeq +"]");
		}
		this.print();
	}

	/**
	 * The dialog stays referenced in the entry after dismissal.
	 */
	public void removeProgressDialog(Integer seq) {
		ProgressDialog dialog = (ProgressDialog) getProgressDialog(seq);
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				Logger2.printTrace(e);
			}
		}
	}

	/**
	 * Replaces the progress slot of an existing entry; unknown numbers are ignored.
	 */
	public synchronized void setPacketInfoProgressDialog(Integer seq, ProgressDialog progressDialog) {
		LinkedList<Object> packetInfo = (LinkedList<Object>) packetInfoMap.get(seq);
		if (packetInfo != null) {
			packetInfo.set(PACKET_INFO_PROGRESS, progressDialog);
		}
	}

}
