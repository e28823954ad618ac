/*
 * launchIfNotRunning opens the socket once per process and starts a daemon acceptor thread, which
 * hands each connection to a thread of its own. getUrl builds the address for a file, and serve
 * answers a request by looking its path up in CacheList. The socket lives in a static field shared
 * by both, guarded by the class lock, so getUrl may only be called after a successful launch.
 */
package ru.prinotix.ads;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A loopback HTTP server through which the player reads a video that is still being cached: a
 * file registered in CacheList is streamed by CacheFileInputStream as its bytes arrive, and the
 * response ends when the download does.
 */
class SimpleWebServer {

    private static ServerSocket serverSocket;

    static synchronized void launchIfNotRunning() {
        if (serverSocket != null) {
            return;
        }
        try {
            serverSocket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            AdsLog.e("Cannot start the local video server", e);
            // The field stays null, so a later call tries again.
            return;
        }
        final ServerSocket socket = serverSocket;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket client = socket.accept();
                        // One thread per client, because serving blocks while the file is still
                        // downloading and must not hold up other requests.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }).start();
                    } catch (IOException e) {
                        AdsLog.e("Local video server stopped", e);
                        return;
                    }
                }
            }
        }, "SimpleWebServer");
        // A daemon thread, so the acceptor never keeps the process alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The server must be running. */
    static synchronized String getUrl(File file) {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + Uri.encode(file.getAbsolutePath(), "/");
    }

    /** Answers one GET: the whole file as it grows, or 404 for a file CacheList doesn't know. */
    private static void serve(Socket client) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            String requestLine = reader.readLine();
            String header;
            // Headers are read up to the blank line that ends them and are only logged; nothing in
            // them changes the answer.
            while ((header = reader.readLine()) != null && header.length() > 0) {
                AdsLog.v("Local video server request header: " + header);
            }
            OutputStream output = client.getOutputStream();
            CacheFileInfo info = requestLine == null ? null
                    : CacheList.getInstance().getFileInfo(Uri.decode(requestLine.split(" ")[1]));
            if (info == null) {
                output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                return;
            }
            InputStream input = new CacheFileInputStream(info);
            try {
                // No Content-Length is sent, because the size may still be unknown. Connection:
                // close tells the player that the body ends when the socket closes.
                output.write(("HTTP/1.1 200 OK\r\nContent-Type: " + info.getMimeType()
                        + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                byte[] buffer = new byte[8192];
                int count;
                // Copies until CacheFileInputStream reports the end of its stream, so the response
                // lasts as long as the cached file keeps growing.
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                output.flush();
            } finally {
                input.close();
            }
        } catch (Exception e) {
            AdsLog.e("Local video server cannot serve a request", e);
        } finally {
            try {
                // Closed in every case, which is also what ends the response for the player.
                client.close();
            } catch (IOException ignored) {
            }
        }
    }
}
