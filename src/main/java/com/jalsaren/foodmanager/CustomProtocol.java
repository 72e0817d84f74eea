/*
 * Takes a JSON request naming a host, a port and a list of hex-encoded messages, decodes each
 * message to a packet, and sends the packets one at a time over a single TCP socket. After each
 * packet it reads one reply ending in the ETX character before sending the next. Each reply is
 * hex-encoded and delivered to JavaScript in the activity's WebView through a Handler. Socket
 * failures are reported to JavaScript as a generic error. The packet list, its index and the
 * socket are shared fields, so each call to sendCustomProtocolMsgs resets them.
 */
package com.jalsaren.foodmanager;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomProtocol {
    /**
     * Created with the object, so it posts to the Looper of the thread that constructed this
     * instance.
     */
    public Handler handler = new Handler();
    private OutputStream out;
    private ArrayList<String> packets = new ArrayList<String>();
    /**
     * Position of the next packet to send; once it equals the packet count, the exchange is
     * finished.
     */
    private Integer packetsIndex;
    private PrintWriter output;
    private Socket socket;

    /**
     * Expects JSON such as {"ip":..., "port":..., "msgs":["4a01", ...]}.
     */
    public void sendCustomProtocolMsgs(final Context context, String msg) {
        String ip = null;
        Integer port = 0;
        Integer msgsLength;
        String[] msgs;
        try {
            JSONObject jsonMsg = new JSONObject(msg);
            ip = jsonMsg.getString("ip");
            port = jsonMsg.getInt("port");

            JSONArray jsonMsgs = jsonMsg.getJSONArray("msgs");
            msgsLength = jsonMsgs.length();
            msgs = new String[msgsLength];
            for ( int i=0; i<jsonMsgs.length(); ++i ) {
                msgs[i] = jsonMsgs.getString(i);
            }
        } catch (JSONException e) {
            // Missing keys or malformed JSON end the call silently, with no socket opened and no
            // error sent to JavaScript.
            return;
        }

        // Must be reset before decoding, because a previous exchange leaves its packets and index
        // behind.
        packetsIndex = 0;
        packets.clear();

        // Decode each hex-encoded message into a raw packet string
        if (msgsLength > 0) {
            for (int i = 0; i < msgsLength; i++) {
                String msgHex = msgs[i];
                int k = msgHex.length();
                char[] c = msgHex.toCharArray();
                String packetStr = "";
                for (int j = 0; j < k; j += 2) {
                    // Combines two hex digits into one char; for "4a", 4*16+10 gives char 74.
                    char msgChar = (char) (Integer.parseInt(String.valueOf(c[j]), 16) * 16 + Integer.parseInt(String.valueOf(c[j + 1]), 16));
                    packetStr = packetStr + Character.toString(msgChar);
                }
                packets.add(packetStr);
            }
        }

        try {
            socket = new Socket(ip, port);
            out = socket.getOutputStream();
            // ISO-8859-1 maps each char 0 to 255 to exactly one byte, so the decoded packet goes
            // out byte for byte.
            output = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.ISO_8859_1));

            // Only the first packet is sent here; the read loop sends the rest after each reply.
            String packet = packets.get(packetsIndex);
            packetsIndex++;
            output.print(packet);
            output.flush();

            readCustomResponseLoop(context);
        } catch (IOException e) {
            e.printStackTrace();
            postCustomProtocolError(context, e);
        }
    }

    /**
     * Recurses once per remaining packet, so a list of n packets nests n calls.
     */
    private void readCustomResponseLoop(final Context context){
        try {
            // Uses the same single-byte charset, so each char read matches one received byte.
            BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String str = "";
            char c = ' ';
            Boolean receiving = true;
            // A response ends with the ETX (0x03) character
            while (receiving) {
                int read = input.read();
                if (read == -1) {
                    // A connection closed before ETX is treated as an I/O error and reported to
                    // JavaScript.
                    throw new EOFException();
                }
                c = (char) read;
                str = str + c;
                if (c == 0x03) {
                    receiving = false;
                }
            }

            postCustomProtocolMsgResponse(context, str);

            // The socket is closed only after the last packet's reply has been posted.
            if (packetsIndex >= packets.size()) {
                output.close();
                out.close();
                socket.close();
                Log.d("YourBeach Custom", "Socket closed");
            } else {
                String packet = packets.get(packetsIndex);
                packetsIndex++;
                output.print(packet);
                output.flush();
                Log.d("YourBeach Custom", "Pck sended - " + packet);
                readCustomResponseLoop(context);
            }
        } catch (IOException e) {
            // The socket is closed on any read or write failure before the error is reported.
            try {
                socket.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            postCustomProtocolError(context, e);
        }
    }

    public void postCustomProtocolMsgResponse(final Context context,String response) {
        int k = response.length();
        char[] c = response.toCharArray();
        String responseHexa = "";

        // Hex-encode the response for the JavaScript side
        for (int i = 0; i < k; i++) {
            // Pads single-digit values, so char 3 becomes "03" and each char yields two hex
            // digits.
            String hexValue = Integer.toHexString(c[i]);
            if (hexValue.length()<2) {hexValue = "0" + hexValue;}
            responseHexa = responseHexa + hexValue;
        }


        final String jsResponseString = responseHexa;
        // WebView calls must happen on the Handler's thread, not the socket thread.
        handler.post(new Runnable() {
            public void run(){
                WebView webView = ((MainActivity)context).findViewById(R.id.webView_home);

                webView.loadUrl("javascript:androidReceiveCustomProtocolMsgResponse('" + jsResponseString + "')");
            }
        });
    }

    /**
     * The exception's details are not passed on; JavaScript receives only the 'socket' marker.
     */
    public void postCustomProtocolError(final Context context, IOException e) {
        handler.post(new Runnable() {
            public void run(){
                WebView webView = ((MainActivity)context).findViewById(R.id.webView_home);

                webView.loadUrl("javascript:androidReceiveCustomProtocolError('socket')");
            }
        });

    }
}
