// Stand-in for the public geo service that Geo asks, which can't be had here: it answers a
// caller's two-letter country code as plain text. Run: java stubs/GeoServer.java PORT RANGE=CODE...
// (for instance 8085 127.0.0.0/8=DE). It listens on 127.0.0.1 and answers each GET with the code of
// the first IPv4 range that holds the caller's address, or 404 when none does.
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class GeoServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            int caller = ipv4(ex.getRemoteAddress().getAddress());
            String code = null;
            for (int i = 1; i < args.length && code == null; i++) {
                String[] range = args[i].split("[/=]");
                int bits = Integer.parseInt(range[1]);
                int mask = bits == 0 ? 0 : -1 << (32 - bits);
                if (((caller ^ ipv4(InetAddress.getByName(range[0]))) & mask) == 0) code = range[2];
            }
            byte[] body = code == null ? new byte[0] : code.getBytes();
            ex.sendResponseHeaders(code == null ? 404 : 200, code == null ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    static int ipv4(InetAddress address) {
        return ByteBuffer.wrap(address.getAddress()).getInt();
    }
}
