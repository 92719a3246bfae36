/*
 * Starts a Netty HTTP server on localhost at a port chosen by the operating system and hands every
 * decoded request to the single shared LambdaRequestHandler. startup binds the server and returns
 * that port, and shutdown stops both event loop groups and closes the listening channel.
 */
package com.aws.greengrass.lambdamanager;

import com.aws.greengrass.lambdamanager.lib.io.netty.bootstrap.ServerBootstrap;
import com.aws.greengrass.lambdamanager.lib.io.netty.channel.ChannelFuture;
import com.aws.greengrass.lambdamanager.lib.io.netty.channel.ChannelInitializer;
import com.aws.greengrass.lambdamanager.lib.io.netty.channel.ChannelOption;
import com.aws.greengrass.lambdamanager.lib.io.netty.channel.ChannelPipeline;
import com.aws.greengrass.lambdamanager.lib.io.netty.channel.EventLoopGroup;
import com.aws.greengrass.lambdamanager.lib.io.netty.channel.nio.NioEventLoopGroup;
import com.aws.greengrass.lambdamanager.lib.io.netty.channel.socket.SocketChannel;
import com.aws.greengrass.lambdamanager.lib.io.netty.channel.socket.nio.NioServerSocketChannel;
import com.aws.greengrass.lambdamanager.lib.io.netty.handler.codec.http.HttpObjectAggregator;
import com.aws.greengrass.lambdamanager.lib.io.netty.handler.codec.http.HttpServerCodec;
import com.aws.greengrass.logging.api.Logger;
import com.aws.greengrass.logging.impl.LogManager;

import java.net.InetSocketAddress;

/**
 * This is to start the background server to receive the requests from Lambda Functions.
 */
public class LambdaServer {
    /**
     * Queue length for connections not yet accepted, applied to the listening socket.
     */
    private static final int MAX_SO_BACKLOG = 128;
    /**
     * Largest aggregated request in bytes (128 KiB); HttpObjectAggregator refuses bigger requests
     * instead of passing them on to the handler.
     */
    private static final int MAX_CONTENT_LENGTH = 131072;

    private final Logger logger = LogManager.getLogger(LambdaServer.class);
    /**
     * bossGroup accepts connections and workerGroup runs the per-connection pipelines; both are
     * created with the object and shut down in shutdown.
     */
    private final EventLoopGroup bossGroup = new NioEventLoopGroup();
    private final EventLoopGroup workerGroup = new NioEventLoopGroup();
    private final LambdaRequestHandler lambdaRequestHandler;
    private ChannelFuture channel;

    /**
     * Constructor.
     */
    public LambdaServer(LambdaRequestHandler lambdaRequestHandler) {
        this.lambdaRequestHandler = lambdaRequestHandler;
    }

    /**
     * Method to start up the lambda server.
     */
    int startup() throws InterruptedException {
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) {
                        ChannelPipeline p = ch.pipeline();
                        // Order matters: the codec turns bytes into HTTP parts, the aggregator
                        // joins them into one FullHttpRequest, and only then does the handler,
                        // which expects that type, see the message.
                        p.addLast("codec", new HttpServerCodec());
                        p.addLast("aggregator", new HttpObjectAggregator(MAX_CONTENT_LENGTH));
                        // The same handler instance goes into every connection's pipeline, which
                        // Netty permits because the handler is marked Sharable.
                        p.addLast("handler", lambdaRequestHandler);
                    }
                })
                .option(ChannelOption.SO_BACKLOG, MAX_SO_BACKLOG)
                .childOption(ChannelOption.SO_KEEPALIVE, true);

        // Port 0 lets the operating system pick a free port; sync waits for the bind to finish so
        // the port can be read right after.
        channel = b.bind("localhost", 0).sync();
        int port = ((InetSocketAddress)channel.channel().localAddress()).getPort();
        logger.info("Lambda server ready to accept connections on port {}", port);
        return port;
    }

    /**
     * Method to shutdown the lambda server.
     */
    void shutdown() throws InterruptedException {
        logger.atInfo().log("Shutting down lambda server");
        workerGroup.shutdownGracefully();
        bossGroup.shutdownGracefully();
        // channel is still null if startup never ran.
        if (channel != null) {
            channel.channel().close().sync();
        }
    }
}
