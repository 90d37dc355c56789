// Stand-in for the server the device reports to, which is not part of this project.
// Run as `java stubs/ServerStub.java PORT`: listens on localhost, prints the text of each
// varint32-framed message on a line of its own, and answers nothing.

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ServerStub {

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        int length = 0;
                        for (int shift = 0; ; shift += 7) {
                            byte b = in.readByte();
                            length |= (b & 0x7f) << shift;
                            if (b >= 0) {
                                break;
                            }
                        }
                        byte[] text = new byte[length];
                        in.readFully(text);
                        System.out.println(new String(text, StandardCharsets.UTF_8));
                    }
                } catch (EOFException e) {
                    System.out.println("Device disconnected");
                }
            }
        }
    }
}
