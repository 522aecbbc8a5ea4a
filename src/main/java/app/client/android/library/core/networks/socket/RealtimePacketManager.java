/*
 * Keeps one shared three-level registry of realtime socket requests: a key string maps to windows,
 * each window maps request tagIds to their SocketRequestInfo, and every level is a
 * ConcurrentHashMap. Registering reports whether the request is new for that key and window, and
 * unregistering reports whether an entry was removed. AbstractActivity.onDestroy calls
 * removeRealtimeDistributionInfo so a closed window drops out of every key. Empty inner maps are
 * left in place after removals, so a key stays known once it has been registered.
 */
package app.client.android.library.core.networks.socket;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import k4.Logger2;

import m.client.android.library.core.view.AbstractActivity;

public class RealtimePacketManager {
    private final String tag = "SOCKET_REALTIME_PACKET_MANAGER";
    /**
     * Values are stored as Object, so each reader casts them to Map<window, Map<Integer,
     * SocketRequestInfo>>.
     */
    private Map<String, Object> realtimeDistribInfo = null;
    private static RealtimePacketManager instance = null;

    /**
     * The constructor is public, so an instance made here has its own empty registry, separate
     * from the one returned by getInstance.
     */
    public RealtimePacketManager() {
        realtimeDistribInfo  = new ConcurrentHashMap<String, Object>();
    }

    /**
     * Creates the shared instance lazily on first use, checking twice so that only the first
     * caller inside the lock builds it.
     */
    public static RealtimePacketManager getInstance()  {
        if (instance == null) {
            synchronized (RealtimePacketManager.class) {
                if (instance == null) {
                    instance = new RealtimePacketManager();
                }
            }
        }
        return instance;
    }

    public Map<String, Object> getRealtimeDistribInfo() {
        return this.realtimeDistribInfo;
    }

    /**
     * Returns false only when the same key, window and tagId were already registered; the new info
     * then replaces the old one. For example, registering tagId 7 twice for one window gives true
     * and then false, with the second info kept.
     */
    public boolean registerRealtimeDistributionInfo(String jspKey, SocketRequestInfo requestInfo, Object win) {
        boolean isDistRequest = true;
        boolean isAlreadyJspKey = realtimeDistribInfo.containsKey(jspKey);
        Map<Object, Object> aaInfos = null;
        Map<Integer, SocketRequestInfo> requestInfos = null;

        if (isAlreadyJspKey) {
            aaInfos = (Map<Object, Object>)realtimeDistribInfo.get(jspKey);
            boolean isAlreadyWin = aaInfos.containsKey(win);
            if (isAlreadyWin) {
                requestInfos = (Map<Integer, SocketRequestInfo>)aaInfos.get(win);
                boolean isAlreadyClassId = requestInfos.containsKey(requestInfo.getNetOptions().tagId);
                // A duplicate tagId still overwrites the stored info, so the latest request object
                // wins.
                if (isAlreadyClassId) {
                    requestInfos.put(requestInfo.getNetOptions().tagId, requestInfo);
                    isDistRequest = false;
                } else {
                    requestInfos.put(requestInfo.getNetOptions().tagId, requestInfo);
                }
            } else {
                // The key is known but the window is new, so the window gets its own tagId map
                // under the existing key.
                requestInfos  = new ConcurrentHashMap<Integer, SocketRequestInfo>();
                requestInfos.put(requestInfo.getNetOptions().tagId, requestInfo);
                aaInfos.put(win, requestInfos);
            }
        } else {
            // The key is new, so both inner levels are built here and then published under the
            // key.
            requestInfos  = new ConcurrentHashMap<Integer, SocketRequestInfo>();
            requestInfos.put(requestInfo.getNetOptions().tagId, requestInfo);
            aaInfos = new ConcurrentHashMap<Object, Object>();
            aaInfos.put(win, requestInfos);
            realtimeDistribInfo.put(jspKey, aaInfos);
        }
        Logger2.i(tag, "Will register request [" + isDistRequest + "]");
        return isDistRequest;
    }

    public void removeAllRealtimeDistributionInfo() {
        realtimeDistribInfo.clear();
    }

    /**
     * Removes the window from every key's inner map. Keys whose inner map becomes empty stay in
     * the registry.
     */
    public void removeRealtimeDistributionInfo(Object win) {
        if (realtimeDistribInfo == null) {
            return;
        }

        Iterator<String> iterKey = realtimeDistribInfo.keySet().iterator();
        while(iterKey.hasNext()) {
            String jspUrl = iterKey.next();
            Map<AbstractActivity, Object> aaInfo = (Map<AbstractActivity, Object>)realtimeDistribInfo.get(jspUrl);
            aaInfo.remove(win);
        }
    }

    /**
     * Logs one line per key, in the form RManager INFO->key[WIN<classId>[tag,tag,], ]. Window keys
     * are cast to AbstractActivity here, so this expects every registered window to be one.
     */
    public void showRealtimeDistributionInfo() {
        Iterator<String> iterKey = realtimeDistribInfo.keySet().iterator();
        while(iterKey.hasNext()) {
            StringBuffer showInfo = new StringBuffer();
            String jspUrl = iterKey.next();
            showInfo.append("RManager INFO->");
            showInfo.append(jspUrl);
            showInfo.append("[");
            Map<AbstractActivity, Object> aaInfo = (Map<AbstractActivity, Object>)realtimeDistribInfo.get(jspUrl);
            Iterator<AbstractActivity> iterWin = aaInfo.keySet().iterator();
            while(iterWin.hasNext()) {
                AbstractActivity win = iterWin.next();
                showInfo.append("WIN<").append(win.getClassId()).append(">");
                showInfo.append("[");
                Map<Integer, SocketRequestInfo> requestInfoMap = (Map<Integer, SocketRequestInfo>)aaInfo.get(win);
                Iterator<SocketRequestInfo> iterRi = requestInfoMap.values().iterator();
                while(iterRi.hasNext()) {
                    SocketRequestInfo sri = iterRi.next();
                    showInfo.append(sri.getNetOptions().tagId).append(",");
                }
                showInfo.append("], ");

            }
            showInfo.append("]");
            Logger2.i(tag, showInfo.toString());
        }
    }

    /**
     * Removes the entry only when the key, the window and the tagId are all present, and returns
     * true only in that case. Empty maps are kept.
     */
    public boolean unregisterRealtimeDistributionInfo(String jspKey, SocketRequestInfo requestInfo, Object win) {
        boolean isUregisterReq = false;
        Map<Integer, SocketRequestInfo> requestInfos = null;
        if (realtimeDistribInfo.containsKey(jspKey)) {
            Map<AbstractActivity, Object> aaInfos = (Map<AbstractActivity, Object>) realtimeDistribInfo.get(jspKey);
            if (aaInfos != null) {
                boolean isAlreadyWin = aaInfos.containsKey(win);
                if (isAlreadyWin) {
                    requestInfos = (Map<Integer, SocketRequestInfo>) aaInfos.get(win);
                    boolean isAlreadyClassId = requestInfos.containsKey(requestInfo.getNetOptions().tagId);
                    if (isAlreadyClassId) {
                        isUregisterReq = true;
                        requestInfos.remove(requestInfo.getNetOptions().tagId);
                        Logger2.i(tag, "Will unregister request [" + isUregisterReq + "], will remove[" + requestInfo.getNetOptions().tagId + "]");
                    }
                }
            }
        }
        Logger2.i(tag, "Will unregister request [" + isUregisterReq + "]");
        return isUregisterReq;
    }
}
