// Stand-in for the live class's stream server (RTMP): a room's live stream, rtmp://host/live/SERIAL, runs
// while the room's class is on. A player connects over TCP and sends the stream's path on one line; it is
// sent a byte of stream data every 100 ms while the class is on, and the connection closes once it is not.
package classroomserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class LiveStreamServer {
    private final ClassroomServer server;
    private final ServerSocket socket;

    LiveStreamServer(ClassroomServer server, int port) throws IOException {
        this.server = server;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket player = socket.accept();
                    daemon(() -> stream(player));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "live-stream");
        thread.setDaemon(true);
        thread.start();
    }

    private void stream(Socket player) {
        try (Socket s = player) {
            // Unlike an RTMP server, this does no RTMP handshake and sends no RTMP messages: a
            // plain path line comes in, single zero bytes go out.
            String path = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            String serial = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
            OutputStream out = s.getOutputStream();
            for (RoomSignalServer rooms = server.signalling; rooms != null && rooms.classBegun(serial); rooms = server.signalling) {
                out.write(0);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // the player has gone
        }
    }

    void stop() throws IOException {
        socket.close();
    }
}
