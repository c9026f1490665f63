/*
 * Stand-in for the chat server that Home talks to, which can't be had: a socket.io server on
 * netty-socketio. It sends each client that connects the "connection" event with the client's id,
 * keeps each client's set of nearby peers ("addPeer", "removePeer") and hands each "message", as it
 * came, to the connected clients in its sender's set.
 */
package chatserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChatServer {
    private final SocketIOServer server;
    private final Map<String, Set<String>> peers = new ConcurrentHashMap<>();

    public ChatServer(int port) {
        Configuration config = new Configuration();
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        // polling alone: a client's upgrade to websocket here can leave its last poll unanswered,
        // and what the client sends meanwhile never leaves it
        config.setTransports(Transport.POLLING);
        server = new SocketIOServer(config);
        server.addConnectListener(client -> client.sendEvent("connection", id(client)));
        server.addDisconnectListener(client -> peers.remove(id(client)));
        server.addEventListener("addPeer", String.class, (client, id, ack) -> peersOf(client).add(id));
        server.addEventListener("removePeer", String.class, (client, id, ack) -> peersOf(client).remove(id));
        server.addEventListener("message", Map.class, (client, message, ack) -> {
            Set<String> near = peersOf(client);
            for (SocketIOClient other : server.getAllClients()) {
                if (near.contains(id(other))) {
                    other.sendEvent("message", message);
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    private Set<String> peersOf(SocketIOClient client) {
        return peers.computeIfAbsent(id(client), id -> ConcurrentHashMap.newKeySet());
    }

    private static String id(SocketIOClient client) {
        return client.getSessionId().toString();
    }
}
