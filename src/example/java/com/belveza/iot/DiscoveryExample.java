/*
 * Reads a script file named by the messages system property and drives the single DeviceDiscovery
 * instance with it, printing each input line and every result. Lines starting with filter, send,
 * wait, address or did call the matching discovery method. Any other first word is taken as the
 * sender address and the rest of the line as a raw packet. That packet goes to the announce, find
 * and bind parsers and then to the reply dispatcher. Time moves only at wait lines, which idle the
 * Robolectric main looper, so timeouts can fire only there.
 */
package com.belveza.iot;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.FileReader;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
    Example host: plays the UDP packets of a file through DeviceDiscovery, on Android as Robolectric runs it.
    mvn -q test -Dtest=DiscoveryExample -Dmessages=src/example/messages.txt
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryExample
{
    @Test
    public void run() throws Exception
    {
        DeviceDiscovery discovery = DeviceDiscovery.getInstance();
        // Prints every argument of each answer; data goes through string concatenation, so a
        // device map prints its entries and a timeout prints null.
        ATCallback printer = new ATCallback()
        {
            public void callback(String cmd, String deviceId, int code, String message, Object data)
            {
                System.out.println("callback " + cmd + " [" + deviceId + "] " + code + " " + message + " " + data);
            }
        };
        try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("messages"))))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                String[] words = line.trim().split(" ", 2);
                String word = words[0];
                String rest = words.length > 1 ? words[1] : "";
                // A blank or all-space line leaves an empty first word and is skipped without
                // echo.
                if (word.isEmpty())
                {
                    continue;
                }
                System.out.println("> " + line);
                if (word.equals("filter"))
                {
                    discovery.setProductFilter(rest);
                }
                else if (word.equals("send"))
                {
                    // Three space-separated fields are expected, command, target and timeout in
                    // ms, as in "send FIND - 1000". With fewer fields the index throws and ends
                    // the run.
                    String[] args = rest.split(" ");
                    // "-" is written for the empty target that FIND uses, since an empty field
                    // can't be typed between spaces.
                    discovery.registerCommand(args[0], args[1].equals("-") ? "" : args[1], printer, Integer.parseInt(args[2]));
                }
                else if (word.equals("wait"))
                {
                    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest)));
                }
                else if (word.equals("address"))
                {
                    System.out.println("address " + discovery.getAddressByDid(rest));
                }
                else if (word.equals("did"))
                {
                    System.out.println("did " + discovery.findDidByAddress(rest));
                }
                else
                {
                    // Every parser is offered the packet because its kind is not checked here;
                    // print drops null results, so only parsers that return a device show a line.
                    print("announce", discovery.parseAnnounce(rest, word));
                    print("find", discovery.parseFind(rest, word));
                    print("bind", discovery.parseBind(rest, word));
                    // The dispatcher takes the address first and the packet second, the reverse of
                    // the parsers.
                    discovery.dispatchResponse(word, rest);
                }
            }
        }
    }

    private static void print(String kind, Object device)
    {
        if (device != null)
        {
            System.out.println(kind + " " + device);
        }
    }
}
