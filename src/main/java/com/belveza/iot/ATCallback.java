/*
 * Interface through which each registered command receives its answer.
 */
package com.belveza.iot;

/*
    Answer of a registered command: data is the device map (find, bind), the reply text, or null on timeout
 */
public interface ATCallback
{
    void callback(String cmd, String deviceId, int code, String message, Object data);
}
