/*
 * Parses framed text messages from devices on the local network into string maps and routes
 * replies to callbacks waiting for them. Announce, find and bind messages lose their fixed prefix
 * and ":VENGAE" suffix, are split on '#', and record the sender ip under the device id in
 * addressByDid, which getAddressByDid and findDidByAddress read later. registerCommand stores a
 * PendingCommand under "deviceId:command" and may schedule a timeout; parseFind, parseBind and
 * dispatchResponse look up that key and invoke its callback. Timeouts and the delayed removals
 * from the duplicate filter run as tasks posted to the main looper.
 */
package com.belveza.iot;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * One shared instance, reached through getInstance, holds the duplicate filter, the address table
 * and the waiting callbacks for every caller.
 */
class DeviceDiscovery
{
    /*
        Duplicate packets arrive, so recently seen messages are kept here and repeats are discarded for a short time
     */
    HashSet<String> recentAnnounces;

    /**
     * Device id to the ip its last announce, find or bind came from; a newer message for the same
     * id overwrites the older ip.
     */
    HashMap<String,String> addressByDid;

    /*
        key: [deviceId:command]
     */
    HashMap<String,PendingCommand> pendingCommands;


    //=======================================================
    //因为有可能一直存在扫描，所以需要过滤掉非当前连接产品type的设备。
    String productFilter = null;

    private static DeviceDiscovery instance = null;
    /**
     * Created on first call, so every later call returns the same maps and filter.
     */
    public static DeviceDiscovery getInstance() {
        if (instance == null) {
            instance = new DeviceDiscovery();
        }
        return instance;
    }

    private DeviceDiscovery()
    {
        this.recentAnnounces = new HashSet<>();
        this.addressByDid = new HashMap<>();
        this.pendingCommands = new HashMap<>();
    }

    //=========================================================================

    public HashMap<String,String> parseAnnounce(String message, final String ip)
    {
        // The length check keeps the substring range valid: a message that starts with the prefix
        // and ends with the suffix but shares characters between them, such as
        // "VENGAS:ANNOUNCE:VENGAE" (22 chars, needs at least 16 + 7 = 23), is rejected here.
        if(message.startsWith("VENGAS:ANNOUNCE:") && message.endsWith(":VENGAE")
                && message.length() >= "VENGAS:ANNOUNCE:".length() + ":VENGAE".length()) {
            final String original = message;

            // Only byte-identical strings are caught, so the same device sending a changed field
            // is not filtered.
            if (this.recentAnnounces.contains(original)) {
                Log.i("VGLibcore", "filtered announce " + original);
                return null;
            }
            //把需要过滤的数据加入缓存队列
            this.recentAnnounces.add(original);

            //过一段时间之后需要把此消息移除缓存队列
            try {
                // The removal is posted to the main looper 800 ms after the first copy, so
                // identical repeats within that window return null.
                Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(new Runnable(){
                    public void run(){
                        recentAnnounces.remove(original);
                    }
                }, 800);
            }
            catch (Exception e)  {
                Log.e("VGLibcore", e.getMessage());
            }

            message = message.substring("VENGAS:ANNOUNCE:".length(),  message.length() - ":VENGAE".length());//去除头部和尾部，只截取其中间的字符串
            // Expected body is productId#mac#did with an optional Base64 name; for example
            // "P1#AA#D9" gives three fields and keeps the name "My Device", and five or more
            // fields also keep the default name.
            String[] params = message.split("#");
            if (params.length < 3) {
                return null;
            }
            String name = "My Device";
            if (params.length == 4) {

                name = decodeName(params[3], name);
            }

            final String productId = params[0];

            // String.matches needs the whole product id to match the regex, so a filter "P1"
            // rejects "P10" while "P1.*" accepts it.
            if (productFilter != null && !productId.matches(productFilter)) {//使用过滤器productFilter
                Log.i("VGLibcore", "found product " + productId + ", ignore");
                return null;
            }
            final String mac = params[1];
            String did = params[2];

            HashMap<String,String> map = new HashMap<String,String>();
            map.put("productId", productId);
            map.put("did", did);
            map.put("mac", mac);
            map.put("name", name);
            map.put("ip", ip);
            //设备的广播消息中就有设备的同网段ip，一块存起来。后面要发送命令就直接去查找设备的did，可以直接获得相应的ip
            this.addressByDid.put(did, ip);

            return map;
        }
        return null;
    }

    public void setProductFilter(String productFilter)
    {
        this.productFilter = productFilter;
    }

    private static String decodeName(String encoded, String fallback)
    {
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which falls back
            // to the given name; decoded bytes are turned into text with the platform default
            // charset.
            return new String(Base64.decode(encoded, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    //=========================================================

    private class PendingCommand
    {
        String deviceId;
        ATCallback callback;
        String command;

        /**
         * Both stay null when the command was registered with a timeout of zero or less, in which
         * case no timeout fires and dispatchResponse has nothing to cancel.
         */
        Handler handler;
        Runnable timeoutTask;

        PendingCommand(String deviceId, ATCallback callback, String command, Handler handler, Runnable timeoutTask)
        {
            this.deviceId = deviceId;
            this.callback = callback;
            this.command = command;
            this.handler = handler;
            this.timeoutTask = timeoutTask;
        }
    }

    /**
     * The entry is keyed "deviceId:command"; registering the same pair again replaces the stored
     * PendingCommand.
     */
    public void registerCommand(final String command, final String deviceId, ATCallback cb, int timeout)
    {
        //表示向map中添加其值了
        Log.i("VGLibcore", "add callback to cmd : " + command + ":" + deviceId);
        Handler h = null;
        Runnable timeoutTask = null;
        // The timeout is in milliseconds, e.g. 5000 posts the timeout task five seconds from now
        // on the main looper.
        if (timeout > 0)
        {
            try {
                h = new Handler(Looper.getMainLooper());

                timeoutTask=new Runnable(){
                    public void run(){
                        //如果能根据指定的key取到值则出且仅执行一次，因为出来之后立即删除
                        PendingCommand pc = pendingCommands.get(deviceId + ":" + command);
                        if(pc!=null)//出且仅执行一次
                        {
                            pendingCommands.remove(deviceId + ":" + command);
                            // Removing before calling back means a reply arriving later finds no
                            // entry and is ignored; the callback gets code -3, message "timeout"
                            // and no data.
                            pc.callback.callback(command, deviceId, -3, "timeout", null);
                        }
                    }
                };
                h.postDelayed(timeoutTask, timeout);
            }
            catch (Exception e) {
                Log.e("VGLibcore", e.getMessage());
            }
        }
        // parseFind looks up ":FIND", so a find search must be registered with command "FIND" and
        // an empty device id to receive results.
        pendingCommands.put(deviceId + ":" + command, new PendingCommand(deviceId, cb, command, h, timeoutTask));
    }

    public String getAddressByDid(final String did)
    {
        Log.i("VGLibcore", "size:"+addressByDid.size());
        Log.i("VGLibcore", "did:" + addressByDid.get(did));
        // Returns null for a device id never seen in an announce, find or bind message.
        return this.addressByDid.get(did);
    }

    //=====================================================================

    public HashMap<String,String> parseFind(String message, final String ip)
    {
        if(message.startsWith("VENGAS:FIND:") && message.endsWith(":VENGAE")
                && message.length() >= "VENGAS:FIND:".length() + ":VENGAE".length())
        {
            final String original = message;

            // Shares the duplicate set with announces but clears entries after only 100 ms; the
            // different prefix keeps find and announce strings from colliding.
            if (this.recentAnnounces.contains(original)) {
                return null;
            }

            this.recentAnnounces.add(original);
            try {
                Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(new Runnable() {
                    public void run() {
                        recentAnnounces.remove(original);
                    }
                }, 100);
            } catch (Exception e) {
                Log.e("VGLib", e.getMessage());
            }

            message = message.substring("VENGAS:FIND:".length(), message.length() - ":VENGAE".length());

            String[] params = message.split("#");
            if (params.length < 3) {
                return null;
            }
            String name = "My Device";
            if (params.length == 4) {
                name = decodeName(params[3], name);
            }
            final String productId = params[0];
            if (productFilter != null && !productId.matches(productFilter)) {
                Log.i("VGLibcore", "found product " + productId + ", ignore");
                return null;
            }

            String mac = params[1];
            String did = params[2];

            HashMap<String,String> map = new HashMap<String,String>();
            map.put("productId", productId);
            map.put("did", did);
            map.put("mac", mac);
            map.put("name", name);
            map.put("ip", ip);
            this.addressByDid.put(did, ip);
            // The FIND entry is not removed here, so each find reply that passes the filters
            // reaches the same callback with code 0 and its own map.
            PendingCommand pc = pendingCommands.get(":FIND");
            if(pc!=null) {
                pc.callback.callback("FIND", "", 0, "SUCCESS", map);
            }
            Log.i("VGLibcore", "onFoundDevice X");
            return map;
        }
        return null;
    }

    /**
     * Linear scan of the address table that returns the first device id whose stored ip equals the
     * address; if several ids share an ip, HashMap iteration order decides which one is returned.
     */
    public String findDidByAddress(String address) {

        Iterator<Map.Entry<String, String>> it = this.addressByDid.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String value = entry.getValue();
            Log.i("VGLibcore", "address: " + address);
            Log.i("VGLibcore", "did: " + key);
            Log.i("VGLibcore", "value: " + value);
            if(address.equals(value)) {
                return key;
            }
        }
        return null;
    }

    public HashMap<String,String> parseBind(String message, final String ip)
    {


        // Bind messages skip the duplicate and product filters; the body is did#value, and any
        // fields after the second are ignored.
        if (message.startsWith("VENGAS:BIND:") && message.endsWith(":VENGAE")
                && message.length() >= "VENGAS:BIND:".length() + ":VENGAE".length()) {

            HashMap<String,String> map = new HashMap<String,String>();

            message = message.substring("VENGAS:BIND:".length(), message.length() - ":VENGAE".length());
            String[] params = message.split("#");
            if (params.length < 2) {
                return null;
            }

            map.put("did", params[0]);
            map.put("ticket", params[1]);
            map.put("ip", ip);
            this.addressByDid.put(params[0], ip);

            PendingCommand pc = pendingCommands.get(params[0] + ":" + "BIND");

            if (pc != null)
            {
                // Removing first makes the callback fire once; a timeout still pending for this
                // key then finds no entry and does nothing.
                pendingCommands.remove(params[0] + ":" + "BIND");
                pc.callback.callback("BIND", params[0], 0, "SUCCESS", map);
            }
            return map;
        }
        return null;
    }




    //==================================================================
    //发送任何命令，最终的状态返回都必须处理一下。因为后面都得整理最终的结果，所以必须进到下面这个函数里面
    //==================================================================

    //dispatch softap and other responses
    public void dispatchResponse(String ip, String message)
    {
        // The callback key is normally the sender ip plus the command name, so a command must be
        // registered with the device ip as its id to receive the reply.
        Log.i("VGLibcore","command message:"+message);
        String cmd = null;
        String result = null;

        String deviceId = ip;

        // Each prefix maps to a command name and the body between prefix and suffix becomes the
        // result, e.g. "VENGAS:POWER:1:VENGAE" gives cmd "GET-POWER" and result "1".
        if(message.startsWith("VENGAS:POWER:")) {
            //GET-POWER
            cmd="GET-POWER";
            result = message.substring("VENGAS:POWER:".length(),  message.length() - ":VENGAE".length());//去除头部和尾部，只截取其中间的字符串
        }
        else if(message.startsWith("VENGAS:RGB:")) {
            cmd = "GET-RGB";
            result = message.substring("VENGAS:RGB:".length(),  message.length() - ":VENGAE".length());//去除头部和尾部，只截取其中间的字符串
        }
        else if(message.startsWith("VENGAS:RGB$:")) {
            cmd="SET-RGB$";
            result = message.substring("VENGAS:RGB$:".length(),  message.length() - ":VENGAE".length());//去除头部和尾部，只截取其中间的字符串
        }
        else if(message.startsWith("VENGAS:STAINFO:")) { //Station info
            cmd="SET-STATION-INFO";
            result = message.substring("VENGAS:STAINFO:".length(),  message.length() - ":VENGAE".length());//去除头部和尾部，只截取其中间的字符串
            // Station info, scan and reset replies use a fixed device id instead of the sender ip,
            // so those commands must be registered under that same id.
            deviceId = "192.168.1.1";
        }
        else if(message.startsWith("VENGAS:SCAN:")) { //ap info
            Log.i("VGLibcore","softapScan higher result: "+message);
            cmd="SOFTAP-SCAN";
            result = message.substring("VENGAS:SCAN:".length(),  message.length() - ":VENGAE".length());//去除头部和尾部，只截取其中间的字符串
            Log.i("VGLibcore","softapScan lower result: "+result);
            deviceId = "192.168.1.1";
        }
        else if(message.startsWith("VENGAS:RST:")) {
            cmd="SOFTAP-RST";
            result = message.substring("VENGAS:RST:".length(),  message.length() - ":VENGAE".length());//去除头部和尾部，只截取其中间的字符串
            deviceId = "192.168.1.1";
        }

        //移除掉命令
        PendingCommand pc = this.pendingCommands.get(deviceId + ":" + cmd);
        if (pc != null)
        {
            if (pc.handler != null)
            {
                // Cancelling the scheduled timeout first keeps a late timer from reporting -3 for
                // a command that was answered.
                pc.handler.removeCallbacks(pc.timeoutTask);
            }
            this.pendingCommands.remove(deviceId + ":" + cmd);
            // "+ERR=" anywhere in the body gives code -1 with the body as both message and data;
            // otherwise code 0, "SUCCESS" and the body as data.
            if(result.contains("+ERR=")) {
                pc.callback.callback(cmd, deviceId, -1, result, result);
            }
            else {
                pc.callback.callback(cmd, deviceId, 0, "SUCCESS", result);
            }
        }
    }
}
