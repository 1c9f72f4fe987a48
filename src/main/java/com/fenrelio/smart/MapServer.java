/*
 * Serves a map style and its files over HTTP on a local port. start spawns a ServerThread, which
 * binds a free port and points the style's data host at it. It also strips the first access-token
 * query, reports the URL to a listener and gives each connection its own TileHandler thread. A
 * TileHandler reads the request headers and sorts the GET path into style, tiles, sprites or
 * fonts. It answers with the rewritten style or with a file fetched through FileServices. stop
 * closes the socket and flags running handlers so they send no file.
 */
package com.fenrelio.smart;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local map server: rewrites the map style URLs to point to localhost and serves the style,
 * tiles, sprites and fonts.
 */
final class MapServer {

    private ServerThread server;

    void start(@NonNull String mapStyle, @NonNull String mapHost, @NonNull String baseUrl,
                @Nullable ServerListener listener) {

        // When mapHost contains the one host, each occurrence of the other host in the style is
        // replaced with it. replaceAll reads the pattern as a regular expression, so its dots
        // match any character.
        if (mapHost.contains("tiles.alpha.example")) {
            mapStyle = mapStyle.replaceAll("tiles.beta.example", "tiles.alpha.example");
        }
        // Each call builds and starts a new thread; the URL is known only after that thread binds
        // its socket.
        server = new ServerThread(mapStyle, mapHost, baseUrl, listener);
        server.start();
    }

    /**
     * null before the thread is running and after stop.
     */
    @Nullable
    String getUrl() {
        if (server != null && server.running) {
            return server.serverUrl;
        }
        return null;
    }

    void stop() {
        if (server != null) {
            Logger.write("[  MAP  ]",
                    "Map Server stopped");
            server.shutdown();
            server = null;
        }
    }

    /**
     * Parses the style as the thread holds it, already rewritten once the thread has started; with
     * no server or unparseable text it gives an empty object.
     */
    @NonNull
    JSONObject getStyleJson() {
        if (server != null) {
            try {
                return new JSONObject(server.style);
            } catch (JSONException e) {}
        }
        return new JSONObject();
    }

    interface ServerListener {
        void onUrl(String url);
    }

    private static class ServerThread extends Thread implements TileHandler.TileHandlerListener {

        private final Handler handler;
        /**
         * Set in run and cleared by shutdown, possibly from another thread; both loops exit at the
         * next check after it turns false.
         */
        private volatile boolean running = false;
        /**
         * Live handler threads, each removing itself through onFinished when its connection
         * closes; Vector's synchronized methods allow those concurrent adds and removes.
         */
        private final Vector<TileHandler> handlers;
        private ServerSocket serverSocket;
        private String style;
        private String serverUrl;
        /**
         * Text replaced in the style, and the prefix of the file-store keys used for the max-age
         * of tiles, sprites and fonts.
         */
        private final String mapDataHost;
        /**
         * Key whose file-store timestamp sets the max-age of style responses.
         */
        private final String tileBase;
        private ServerListener listener;

        public ServerThread(String style, String mapDataHost, String tileBase,
                @Nullable ServerListener listener) {

            // Bound to the main looper; shutdown clears every callback and message queued on it.
            this.handler = new Handler(Looper.getMainLooper());
            this.handlers = new Vector<>();
            setName("MapServer");
            this.style = style;
            this.mapDataHost = mapDataHost;
            this.tileBase = tileBase;
            this.listener = listener;
        }

        @Override
        public void run() {
            TrafficStats.setThreadStatsTag(1);
            running = true;
            while (true) {
                if (!running) {
                    break;
                }
                try {
                    // Port 0 lets the system choose any free port, so the URL changes on each
                    // bind.
                    serverSocket = new ServerSocket(0);
                    serverUrl = "http://localhost:"
                            + serverSocket.getLocalPort() + "/style";
                    Logger.write("[  MAP  ]",
                            "Map Server started: " + serverUrl);
                    // Each match of mapDataHost becomes this base. When mapDataHost ends in a
                    // separator, a style reference to mapDataHost followed by "vector-tiles/1/2/3"
                    // becomes a request to this server for "/vector-tiles/1/2/3".
                    String newHostCap = "http://localhost:"
                            + serverSocket.getLocalPort() + File.separator;

                    // change style url node to point to "localhost" Map Server
                    style = style.replaceAll(mapDataHost, newHostCap);

                    // remove the first access token query found, wherever it occurs in the style
                    if (style.contains("?access_token=")) {
                        // The query runs up to the next double quote, the end of that JSON string,
                        // and replace removes every literal copy of it. If no quote follows,
                        // indexOf gives -1, substring throws, and the general catch below stops
                        // the server.
                        int startPos = style.indexOf("?access_token=");
                        String accessToken = style.substring(startPos);
                        String fixedToken = accessToken.substring(0, accessToken.indexOf("\""));
                        style = style.replace(fixedToken, "");
                    }

                    // This runs again after each rebind, so the listener hears every new URL until
                    // shutdown clears it.
                    if (listener != null) {
                        listener.onUrl(serverUrl);
                    }

                    while (true) {
                        if (!running) {
                            break;
                        }
                        // accept blocks until a client connects, and each connection gets its own
                        // thread, so a slow request does not hold up the next accept.
                        Thread thread = new TileHandler(serverSocket.accept(), style,
                                mapDataHost, tileBase, this);
                        handlers.add((TileHandler) thread);
                        thread.start();
                    }
                } catch (SocketException unused) {
                    // After a SocketException, such as accept failing on a socket shutdown has
                    // closed, the outer loop ends if running is false. Otherwise it binds a new
                    // port and reports a new URL.
                    continue;
                } catch (Exception e) {
                    // Any other failure stops the server for good: shutdown clears running and the
                    // thread ends.
                    Logger.logError("Server error: " + e.getLocalizedMessage());
                    shutdown();
                    return;
                }
            }
        }

        /**
         * Runs on the caller of stop, or on the server thread after an error. Handlers are only
         * flagged, not interrupted: one mid-request still reads and closes its socket but skips a
         * tile, sprite or font reply, while a style reply is still sent.
         */
        private void shutdown() {
            running = false;
            try {
                // A null token removes every pending callback and message on the main-thread
                // handler.
                handler.removeCallbacksAndMessages(null);
                listener = null;
                if (!handlers.isEmpty()) {
                    // Reads the Vector while handler threads may remove themselves in onFinished;
                    // holding its lock keeps them out until the iteration is done.
                    synchronized (handlers) {
                        Logger.write("[  MAP  ]", "Ignoring "
                                + handlers.size() + " threads: " + handlers);
                        for (TileHandler t : handlers) {
                            t.stopHandler();
                        }
                        handlers.clear();
                    }
                }
                // Closing the socket makes the blocked accept in run throw.
                if (serverSocket != null) {
                    serverSocket.close();
                    serverSocket = null;
                }
            } catch (IOException e) {
                Logger.logError(
                        "Error closing the server socket."
                                + e.getLocalizedMessage());
            }
        }

        /**
         * Called from each handler's finally block, on that handler's thread.
         */
        @Override
        public void onFinished(TileHandler tileHandler) {
            handlers.remove(tileHandler);
        }
    }

    private static class TileHandler extends Thread {

        private final Socket socket;
        private final String style;
        /**
         * The server's mapDataHost, used as the prefix of the file-store key for file max-age.
         */
        private final String sourceKey;
        private final String tileBase;
        private final TileHandlerListener callback;
        private volatile boolean stopped = false;

        public TileHandler(Socket socket, String style, String sourceKey, String tileBase,
                TileHandlerListener callback) {

            this.socket = socket;
            this.style = style;
            this.sourceKey = sourceKey;
            this.tileBase = tileBase;
            this.callback = callback;
        }

        /**
         * Returns the text between the first and last space, so "GET /fonts/a/0-255.pbf HTTP/1.1"
         * gives "/fonts/a/0-255.pbf", with a leading separator added if missing. Gives null
         * without two spaces with text between them, or when the path has a ".." segment.
         */
        @Nullable
        private static String extractPath(@NonNull String requestLine) {
            int first = requestLine.indexOf(' ');
            int last = requestLine.lastIndexOf(' ');
            String queryPath = null;
            if (first >= 0 && last > first + 1) {
                queryPath = requestLine.substring(first + 1, last);
                if (!queryPath.startsWith(File.separator)) {
                    queryPath = File.separator + queryPath;
                }
                if (hasParentSegment(queryPath)) {
                    return null;
                }
            }
            return queryPath;
        }

        private static boolean hasParentSegment(@NonNull String path) {
            // Splits on forward and back slashes, so "/a/../b" and "/a/..\b" are both rejected,
            // while a name such as "..a" passes.
            for (String segment : path.split("[/\\\\]")) {
                if ("..".equals(segment)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void run() {
            TrafficStats.setThreadStatsTag(1);
            try {
                handle(socket);
            } catch (IOException e) {
                Logger.logExceptionWithMessage("Internal Map Server Error: "
                        + getName(), e);
            }
        }

        private void handle(Socket socket) throws IOException {
            @Nullable BufferedReader reader = null;
            @Nullable PrintStream ps = null;
            try {
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.UTF_8));
                String queryPath = null;
                int type = 0; // 0 unknown, 1 style, 2 tiles, 3 sprites, 4 fonts
                // Reads header lines until a blank line or end of stream; readLine then returns
                // null, which isEmpty treats as empty. Only GET lines change the result, and a
                // later one overwrites an earlier one.
                while (true) {
                    String decodedRequestLine;
                    String requestLine = reader.readLine();
                    if (TextUtils.isEmpty(requestLine)) {
                        break;
                    }
                    // The decoded copy is used only to extract the path; the type is chosen from
                    // the raw line.
                    decodedRequestLine = URLDecoder.decode(requestLine,
                            StandardCharsets.UTF_8.toString()); // e.g. "%E2%80%A2" -> "•"
                    if (requestLine.startsWith("GET /")) {
                        int startPos = requestLine.indexOf(File.separator) + 1;
                        int endPos = requestLine.indexOf(" ", startPos);
                        // name runs from after the first separator to the next space. With no
                        // space after it, substring throws before any output stream is open, so
                        // the outer catch logs and the socket closes with no reply.
                        String name = requestLine.substring(startPos, endPos);
                        // "style" is tested first, so "GET /style/sprites/s.png HTTP/1.1" is type
                        // 3 and "GET /style HTTP/1.1" is type 1. Tile names must contain
                        // "vector-tiles" or "world-tiles".
                        if (name.contains("style")) {
                            if (name.contains("sprites")) {
                                queryPath = extractPath(decodedRequestLine);
                                type = 3;
                            } else if (name.contains("fonts")) {
                                queryPath = extractPath(decodedRequestLine);
                                type = 4;
                            } else {
                                type = 1;
                            }
                        } else if (name.contains("vector-tiles") || name.contains("world-tiles")) {
                            queryPath = extractPath(decodedRequestLine);
                            type = 2;
                        }
                    }
                }
                setName(TileHandler.class.getSimpleName() + "@path=" + queryPath);
                byte[] data;
                int maxAge;
                ps = new PrintStream(socket.getOutputStream());
                // A request that matched no type gets no reply at all; finally just closes the
                // socket.
                if (type == 1) {
                    data = style.getBytes(
                            Charset.forName(StandardCharsets.UTF_8.toString()));
                } else if (type != 2 && type != 3 && type != 4) {
                    return;
                } else if (queryPath == null) {
                    // A null path here comes from a ".." segment or a malformed request line and
                    // is answered with 500.
                    sendError(ps);
                    return;
                } else {
                    try {
                        // readTile gives null for a missing, empty or unreadable file, and that is
                        // answered with 500 below.
                        File file = FileServices.fetchFile(queryPath);
                        data = readTile(file);
                        if (data != null) {
                            if (queryPath.startsWith(File.separator)) {
                                queryPath = queryPath.substring(1);
                            }
                            // The key drops the leading separator and adds sourceKey, so
                            // "/vector-tiles/1/2/3" gives sourceKey + "vector-tiles/1/2/3". When
                            // mapDataHost ends in a separator, that is the reference the style
                            // held before rewriting.
                            maxAge = cacheMaxAge(sourceKey + queryPath);
                            // A handler flagged by shutdown skips the write but still closes its
                            // socket.
                            if (!stopped) {
                                sendTile(ps, data, maxAge);
                            }
                            return;
                        }
                        Logger.logError(
                                "Internal Map Server Error: " + getName());
                        sendError(ps);
                        return;
                    } catch (QueryException e) {
                        // Error code 107 gets 204 No Content; any other QueryException gets 500.
                        if (e.getErrorCode() == 107) {
                            sendNoContent(ps);
                            return;
                        } else {
                            sendError(ps);
                            return;
                        }
                    }
                }
                // Only the style reply reaches this point; its max-age comes from the tileBase
                // entry.
                maxAge = cacheMaxAge(tileBase);
                sendTile(ps, data, maxAge);
            } catch (Exception e) {
                Logger.logExceptionWithMessage("Internal Map Server Error: "
                        + getName(), e);
                if (ps != null) {
                    sendError(ps);
                }
            } finally {
                if (ps != null) {
                    ps.close();
                }
                if (reader != null) {
                    reader.close();
                }
                // Streams and socket are closed first, then onFinished removes this handler from
                // the server's list.
                socket.close();
                if (callback != null) {
                    callback.onFinished(this);
                }
            }
        }

        /**
         * Sends only the status line and a blank line, with no headers or body.
         */
        private static void sendError(@NonNull PrintStream ps) {
            ps.println("HTTP/1.0 500 Internal Server Error");
            ps.println();
            ps.flush();
        }

        @Nullable
        private static byte[] readTile(File file) {
            byte[] bArr = null;
            // File.length is 0 for a missing file as well, so missing and empty files both give
            // null without a read attempt.
            if (file != null && file.length() > 0) {
                try {
                    return ResourceLoader.readFileBytes(file);
                } catch (IOException e) {
                    Logger.logError("failed to read map tile: "
                            + e.getLocalizedMessage());
                }
            }
            return bArr;
        }

        /**
         * Compares the entry's file-store timestamp with one hour ago. An entry stored two hours
         * ago gets the store's retry interval in seconds; a newer one gets the store's getVersion
         * value as its max-age.
         */
        private static int cacheMaxAge(final String path) {
            Date fileDate = FileServices.getFileStore().getEntryTimestamp(path);
            Calendar date = Calendar.getInstance();
            date.add(Calendar.HOUR_OF_DAY, -1);
            if (fileDate.before(date.getTime())) {
                return FileServices.getFileStore().getRetryIntervalSeconds();
            } else {
                return FileServices.getFileStore().getVersion();
            }
        }

        private static void sendTile(PrintStream ps, byte[] data, int cacheMaxAge)
                throws IOException {

            // Content-Length is the byte count of data, which tells an HTTP/1.0 reader where the
            // body ends.
            ps.println("HTTP/1.0 200 OK");
            ps.println(
                    "Content-Type: application/octet-stream");
            ps.println("Content-Length: " + data.length);
            ps.println("Cache-Control: max-age=" + cacheMaxAge);
            ps.println();
            ps.write(data);
            ps.flush();
        }

        private static void sendNoContent(PrintStream ps) {
            ps.println("HTTP/1.0 204 No Content");
            ps.println("Content-Length: 0");
            ps.println();
            ps.flush();
        }

        /**
         * Only sets the flag; handle reads it once, right before sending a tile, sprite or font.
         */
        private void stopHandler() {
            stopped = true;
        }

        private interface TileHandlerListener {
            void onFinished(TileHandler tileHandler);
        }
    }
}
