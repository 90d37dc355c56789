/*
 * Opens a single Netty client channel whose pipeline frames outgoing strings, and keeps it in a
 * static volatile field that sendProtobufString reads from any thread. connect must run before
 * messages can leave; before that, or once the channel is inactive, sendProtobufString drops them.
 * The Device returned by DeviceService.getDevice receives the status changes, so code reading that
 * object sees the link state.
 */
package com.lanvodex.Netty.Client;

import com.lanvodex.device.DeviceService;
import com.lanvodex.tcp.commands.Device;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Holds the one channel to the server. Each message goes out as a varint32 length followed by
 * its UTF-8 text.
 */
public class ClientOutboundMessageService {

    private static final Logger logger = LogManager.getLogger(ClientOutboundMessageService.class);
    /**
     * Volatile so a sender thread sees the channel that connect assigned; it is only ever
     * replaced, never cleared.
     */
    private static volatile Channel channel;

    /**
     * Returns once connected. The shared device's TCP status follows the channel: "connected"
     * now, "disconnected" when it closes.
     */
    public static Channel connect(String host, int port) throws InterruptedException {
        // One I/O thread serves the single channel; the group is shut down either on a failed
        // connect or when the channel closes.
        EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Outbound handlers run from last to first, so the StringEncoder turns the
                        // text into UTF-8 bytes before the prepender adds the varint32 length;
                        // "abc" goes out as 0x03 followed by its three bytes.
                        ch.pipeline().addLast(new ProtobufVarint32LengthFieldPrepender(),
                                new StringEncoder(CharsetUtil.UTF_8));
                    }
                });
        // Captured before connecting so the close listener below updates the same object as the
        // status set after connecting.
        Device device = new DeviceService().getDevice();
        try {
            channel = bootstrap.connect(host, port).sync().channel();
        } catch (Exception e) {
            // Releases the event loop thread when the connection cannot be made, before the
            // exception goes on to the caller.
            group.shutdownGracefully();
            throw e;
        }
        logger.info("Connected to " + host + ":" + port);
        device.setTCPStatus("connected");
        // Runs on the event loop when the channel closes for any reason.
        channel.closeFuture().addListener(future -> {
            device.setTCPStatus("disconnected");
            group.shutdownGracefully();
        });
        return channel;
    }

    /**
     * Without an open connection the message is logged and dropped.
     */
    public static void sendProtobufString(String msg) {
        // Read once into a local so the null check, the active check and the write all use the
        // same channel, even if connect replaces it meanwhile.
        Channel current = channel;
        if (current == null || !current.isActive()) {
            logger.warn("Not connected to the server, message dropped: " + msg);
            return;
        }
        current.writeAndFlush(msg);
    }
}
