// Stand-in for Forge's NetworkEvent (Forge cannot be had here): the context a message handler gets.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        /** Server and client run on one thread here, so the work runs at once, as it would on arriving at the main thread. */
        public java.util.concurrent.CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return java.util.concurrent.CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }
    }
}
