/*
 * Runs a local TCP server for client requests as a process-wide singleton. start binds a server
 * socket to the loopback address and starts a listener thread. That thread hands each accepted
 * connection to a ClientRequestWorker on a cached thread pool, and start then writes the bound
 * port into a fixed file so local clients can find it. stop shuts the pool down and closes the
 * socket, which makes the blocked accept fail and ends the listener, then removes the port file.
 */
package com.sun.vda.service.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientRequestMgr
{
    public final static String PORT_FILE_LOCATION = "/tmp/vdaservice.port";
    
    private ServerSocket mServerSocket;
    private Logger mLogger = Logger.getLogger(getClass().getName());
    private ExecutorService mThreadPool;
    private Thread mListener;
    
    private ClientRequestMgr()
    {
    }
    
    public void start(int port)
        throws IOException
    {
        // A backlog of -1 makes ServerSocket use its default. Port 0 asks the OS for a free port,
        // which getPort then reports.
        mServerSocket = new ServerSocket(port, -1, InetAddress.getByName("localhost"));
        mThreadPool = Executors.newCachedThreadPool();
        mListener = new Thread(new RequestListener());
        mListener.start();
        // The port file is written only after the socket is bound, because it holds getPort()'s
        // value.
        createPortFile();
        mLogger.fine("Started client request manager.");
    }
    
    public void stop()
    {
        try {
            // A null pool means start never ran, so there is nothing to stop.
            if (mThreadPool != null) {
                mThreadPool.shutdown();
                try {
                    mServerSocket.close();
                }
                catch (IOException e) {
                    // Ignore
                }
                deletePortFile();
                mLogger.fine("Stopped client request manager.");
            }
        }
        catch (Exception e) {
            mLogger.warning(e.getMessage());
        }
    }
    
    public int getPort()
    {
        if (mServerSocket != null) {
            return mServerSocket.getLocalPort();
        }
        return 0;
    }
    
    ////////////////////////////////////////////////////////////////////////
    // Private methods
    ////////////////////////////////////////////////////////////////////////
    
    private void createPortFile()
        throws IOException
    {
        File portFile = new File(PORT_FILE_LOCATION);
        portFile.delete();
        if (!portFile.createNewFile()) {
            throw new IOException("Could not create port file: " + PORT_FILE_LOCATION);
        }
        // deleteOnExit removes the file even when stop is never called, as long as the JVM exits
        // normally.
        portFile.deleteOnExit();
        FileOutputStream out = new FileOutputStream(portFile);
        PrintStream stream = new PrintStream(out);
        stream.println(getPort());
        stream.close();
        out.close();
    }
    
    private void deletePortFile()
    {
        File portFile = new File(PORT_FILE_LOCATION);
        portFile.delete();
    }
    
    ////////////////////////////////////////////////////////////////////////
    // Singleton
    ////////////////////////////////////////////////////////////////////////
    
    private static ClientRequestMgr mMgrInstance;
    
    public static synchronized ClientRequestMgr getInstance()
    {
        if (mMgrInstance == null) {
            mMgrInstance = new ClientRequestMgr();
        }
        return mMgrInstance;
    }
    
    class RequestListener 
        implements Runnable
    {

        @Override
        public void run()
        {
            int port = getPort();
            mLogger.info("Listening for vda-client requests at port: " + port);
            // Loops until the server socket is closed; any other accept error is logged and
            // listening goes on.
            while (true) {
                try {
                    mThreadPool.execute(new ClientRequestWorker(mServerSocket.accept()));
                }
                catch (IOException e) {
                    if (mServerSocket.isClosed()) {
                        mLogger.info("Stopped listening for vda-client requests at port: " + port);
                        return;
                    }
                    else {
                        mLogger.log(Level.WARNING, "Caught exception listening for vda-client requests: " + e.getMessage(), e);
                    }
                }
            }
        }
        
    }

}
