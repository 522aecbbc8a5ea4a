package host;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The UPNS broker for a run: Moquette on loopback, taking a client whose password is the hex of
 * its user name's hash, as the app sets it.
 */
public class UpnsBroker {
    public static final int PORT = 1883;

    private final Server server = new Server();
    /**
     * Client IDs that have sent at least one subscription. Entries are never removed, so
     * isSubscribed stays true after a client disconnects.
     */
    private final Set<String> subscribed = ConcurrentHashMap.newKeySet();

    public static UpnsBroker start() {
        UpnsBroker broker = new UpnsBroker();
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(PORT));
        config.setProperty("allow_anonymous", "false");
        config.setProperty("persistence_enabled", "false");
        try {
            // A client must send Integer.toHexString of its user name's hashCode as its password.
            // For example, the user name "a" hashes to 97, so its password is "61". A null
            // password is refused before any conversion.
            broker.server.startServer(new MemoryConfig(config), null, null,
                    (clientId, userName, password) -> password != null
                            && new String(password, StandardCharsets.UTF_8).equals(Integer.toHexString(userName.hashCode())),
                    new PermitAllAuthorizatorPolicy());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        broker.server.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "subscriptions";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage message) {
                broker.subscribed.add(message.getClientID());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        });
        return broker;
    }

    /**
     * Asks the broker's live client list, so the answer turns false once a client disconnects.
     */
    public boolean isConnected(String clientId) {
        return server.listConnectedClients().stream().anyMatch(client -> client.getClientID().equals(clientId));
    }

    public boolean isSubscribed(String clientId) {
        return subscribed.contains(clientId);
    }

    public void stop() {
        server.stopServer();
    }
}
