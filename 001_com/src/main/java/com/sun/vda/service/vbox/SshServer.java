/*
 * Each command or copy gets an exec channel from openChannel. Under the shared LOCK, openChannel
 * reuses a pooled session for the same host:port, user and password that still has a free slot, or
 * connects a new session, and takes one slot. The caller then connects the channel, also under
 * LOCK, and either feeds stdin or reads stdout and stderr. A finally block always passes the
 * channel to disconnectChannel, which frees the slot and closes the session once all ten slots are
 * free again. Listed connection errors are retried up to three times with a randomised wait, and
 * other errors are turned into ServiceException message keys.
 */
package com.sun.vda.service.vbox;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.SshCertificate;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs commands and copies files over SSH, pooling JSch sessions so that up to 10 exec channels
 * share one session per host, port, user and password.
 */
public class SshServer {

   /**
    * Size of the local read buffer, and the dd block size when the destination offset is a
    * multiple of it.
    */
   private static final int STREAM_BLOCK_SIZE  = 4096;
   /**
    * Passed to Session.connect, which takes milliseconds, so a connect attempt waits at most ten
    * seconds.
    */
   private static final int CONNECT_TIMEOUT    = 10000;

   /**
    * Base64 alphabet with '=' at index 64; val() maps a character to its index in this array.
    */
   private static final byte[] B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".getBytes();

   /**
    * Key of the session pool. Callers put the port into the host name part, so only equal host,
    * port, user and password share sessions.
    */
   public static class ChannelKey {
       /**
        * Fields may be set to null here; hashCode tolerates that, while equals calls equals on
        * this key's own fields.
        */
       public ChannelKey(String hostname, String user, String password) {
           msChannelIpOrDnsName = hostname;
           msChannelUsername = user;
           msChannelPassword = password;
       }

       public boolean equals(Object o) {
           if (o instanceof ChannelKey) {
               return msChannelIpOrDnsName.equals(((ChannelKey)o).msChannelIpOrDnsName) &&
                      msChannelUsername.equals(((ChannelKey)o).msChannelUsername) &&
                      msChannelPassword.equals(((ChannelKey)o).msChannelPassword);
           } else {
               return false;
           }
       }

       /**
        * Hashes the same three fields that equals compares, so equal keys find the same Hashtable
        * bucket; a null field adds 0.
        */
       public int hashCode() {
           int lRet = 5;
           lRet = 53 * lRet + (this.msChannelIpOrDnsName != null ? this.msChannelIpOrDnsName.hashCode() : 0);
           lRet = 53 * lRet + (this.msChannelUsername != null ? this.msChannelUsername.hashCode() : 0);
           lRet = 53 * lRet + (this.msChannelPassword != null ? this.msChannelPassword.hashCode() : 0);
           return lRet;
       }

       /**
        * Holds "host:port" as every caller builds the key, not the bare host name.
        */
       public String msChannelIpOrDnsName = "";
       public String msChannelUsername    = "";
       public String msChannelPassword    = "";

   }

   /**
    * One pooled session and its count of free exec slots: it starts at 10, openChannel decrements
    * it and disconnectChannel increments it.
    */
   public static class SessionConnections {
       Session mSession = null;
       int nConnectionsAvailable = 10;

   }

   /**
    * Static pool shared by all instances. A key maps to a list because a second session is
    * appended once the first has no free slots. The lists are iterated and changed only while
    * holding LOCK.
    */
   private static Hashtable<ChannelKey, LinkedList<SessionConnections> > mSessions = new Hashtable<ChannelKey, LinkedList<SessionConnections> >();

   private final String               msIpOrDnsName;
   private final int                  mnPort;
   private       String               msUserName;
   private       String               msPassword;
   private SshCertificate             mSshCertificate;

   private static Logger mLogger = Logger.getLogger(SshServer.class.getName());
   private static final Random RANDOM = new Random();
   /**
    * Serialises pool changes and channel connects across all threads and instances.
    */
   private static final Object LOCK = new Object();


   /**
    * The SshServer object is used to connect to a machine via SSH in order to perform operations on it or retrieve data from it.
    * @param asDnsNameOrIp the IP or DNS name of the machine to which to connect
    * @param anPort the port on which to connect (generally 22)
    * @param asUserName the user name to use to connect to the machine
    * @param asPassword the password of the user name to use to connect to the machine
    */
   private SshServer(String asDnsNameOrIp, int anPort, String asUserName, String asPassword, SshCertificate asshCertificate){

       msIpOrDnsName        = asDnsNameOrIp;
       mnPort                = anPort;
       msUserName            = asUserName;
       msPassword            = asPassword;
       mSshCertificate        = asshCertificate;
   }

   /**
    * Only builds the object; no SSH connection is made until the first command or copy.
    */
   public static SshServer getServer(String asDnsNameOrIp, int anPort, String asUserName, String asPassword, SshCertificate asshCertificate) throws ServiceException{

       SshServer lSshServer = new SshServer(asDnsNameOrIp, anPort, asUserName, asPassword, asshCertificate);

       if (lSshServer.mnPort != anPort) {
           throw new ServiceException("error_ssh_port", new Object[] {lSshServer.mnPort, anPort, asDnsNameOrIp}, null);
       }

       return lSshServer;

   }

   public static void stop() {

   }

   public void destroy() {

   }

   public SshCertificate getCertificate() {
       return mSshCertificate;
   }

   /**
    * Connects with a placeholder user and password, and a SshAuthData built with false, only to
    * obtain the server's host key. Unknown-host, refused-connection and port-range errors become
    * ServiceException. Any other JSchException, including the expected login failure, is swallowed
    * so the certificate can still be returned. This session never enters the pool.
    */
   public static SshCertificate getCertificate(String asDnsNameOrIp, int anPort) throws ServiceException{
       JSch jsch = new JSch();
       Session session = null;
       try {
           session = jsch.getSession("username", asDnsNameOrIp, anPort);

           SshAuthData lAuthData = new SshAuthData("password", null, false);
           session.setUserInfo(lAuthData);
           session.connect(CONNECT_TIMEOUT); // We expect this to fail because of the bad username/password, we just want the certificate
           session.disconnect();
       } catch (com.jcraft.jsch.JSchException lException) {
           String lsMessage = lException.toString();
           if (lsMessage.contains(UnknownHostException.class.getName())) {
               throw new ServiceException("error_host_unknown", new Object[] { asDnsNameOrIp }, lException);
           } else if (lsMessage.contains(ConnectException.class.getName())) {
               throw new ServiceException("error_host_unreachable", new Object[] { asDnsNameOrIp, anPort }, lException);
           } else if (lsMessage.contains("port out of range")) {
               throw new ServiceException("error_host_unreachable", new Object[] { asDnsNameOrIp, anPort }, lException);
           }
       }
       // Reads back the SshAuthData set above and returns its certificate, whether or not connect
       // succeeded.
       SshAuthData lSshAuthData = (SshAuthData)session.getUserInfo();
       return lSshAuthData.getSshCertificate();
   }

   public SshCommandResult executeCommand( String command) throws ServiceException {
       return executeCommand( command, this.msIpOrDnsName, this.mnPort, this.msUserName, this.msPassword, this.mSshCertificate);
   }

   public void copyTo( String asSrcPathAndFile, String asDstPathAndFile) throws ServiceException {
       // A byte count of -1 means copy from the start of the file to its end.
       copyTo( asSrcPathAndFile, asDstPathAndFile,0,0,-1);
   }

   /**
    * Streams a local file into a remote dd through the channel's stdin. For example, a destination
    * offset of 8192 gives bs=4096 and oseek=2, while an offset of 100 gives bs=1 and oseek=100.
    * Any failure is wrapped as error_ssh_copy, and the channel slot is returned in finally.
    */
   public void copyTo( String asSrcPathAndFile, String asDstPathAndFile,
                       long anSrcStartingByteOffset,long anDstStartingByteOffset,long anBytesToCopy) throws ServiceException {
      ChannelExec lChannel = null;
      mLogger.finest("Copying from " + asSrcPathAndFile + " to " + asDstPathAndFile +
                     " on host " + this.msIpOrDnsName + ":" + this.mnPort + " for user " + this.msUserName);
      // A negative count means no limit; the loop then ends at end of file.
      if( anBytesToCopy  < 0){
          anBytesToCopy = Long.MAX_VALUE;
      }

      try{
         lChannel = openChannel(this.msIpOrDnsName, this.mnPort, this.msUserName, this.msPassword, this.mSshCertificate);

         // dd writes the channel's stdin to the quoted destination path. oseek counts blocks, so
         // an offset that is no whole number of blocks is written with 1-byte blocks.
         long lnBlockSize = (anDstStartingByteOffset % STREAM_BLOCK_SIZE == 0) ? STREAM_BLOCK_SIZE : 1;
         // The quoted path stays a single shell word even if it contains spaces or quotes.
         String lsCommand = "dd of=" + shellQuote(asDstPathAndFile) + " bs=" + lnBlockSize;
         if( anDstStartingByteOffset  > 0){
            lsCommand += " oseek=" + anDstStartingByteOffset / lnBlockSize;
         }

         lChannel.setCommand(lsCommand);
         OutputStream outputStream  = lChannel.getOutputStream();

         InputStream inputStream  = lChannel.getInputStream();

         // Same lock as openChannel, so connects never overlap pool updates.
         synchronized (LOCK) {
             lChannel.connect();
         }

         FileInputStream fileInputStream  = new FileInputStream(asSrcPathAndFile);
         fileInputStream.skip(anSrcStartingByteOffset);
         byte[] buf = new byte[STREAM_BLOCK_SIZE];
         // Each read asks for at most min(4096, remaining) bytes. The loop ends when the count
         // reaches 0, after any read shorter than a full block, or at end of file. For example, a
         // 10000-byte count reads 4096, 4096 and 1808 bytes.
         for( int bytesRead = STREAM_BLOCK_SIZE;
                        anBytesToCopy > 0 && bytesRead == STREAM_BLOCK_SIZE;
              anBytesToCopy -= bytesRead) {
              bytesRead = fileInputStream.read(buf, 0, (int) Math.min(STREAM_BLOCK_SIZE, anBytesToCopy));
              if (bytesRead < 0) {
                  break;
              }
              outputStream .write(buf, 0, bytesRead);
         }

         fileInputStream .close();
         inputStream .close();
         // Closing the channel's output stream ends dd's input.
         outputStream.close();

      }catch( Exception eCommand){
          throw new ServiceException("error_ssh_copy", new Object[] {this.msIpOrDnsName}, eCommand);
      } 
      
      finally {
          // Rebuilds the pool key exactly as openChannel does. If openChannel threw, lChannel is
          // null and nothing is released.
          disconnectChannel(lChannel, mSessions.get(new ChannelKey(this.msIpOrDnsName + ":" + this.mnPort, this.msUserName, this.msPassword)));
      }      
   }

   /**
    * Delete a file/folder
    * @param asFilePath the path of the file or folder to delete
    * @throws ServiceException if the remote delete command fails
    */
   public void delete( String asFilePath) throws ServiceException{
       delete( asFilePath, false);
   }

    /**
     * A nonzero exit status from rm becomes error_ssh_delete; the command's stderr is not passed
     * on.
     */
    public void delete( String asFilePath, boolean abRecursive )throws ServiceException{
        SshCommandResult lResult = null;
        if (abRecursive) {
            lResult = executeCommand( "rm -rf " + shellQuote(asFilePath));
        } else {
            lResult = executeCommand( "rm " + shellQuote(asFilePath));
        }
        if( lResult.getExitCode() != 0){
            throw new ServiceException("error_ssh_delete", new Object[] {this.msIpOrDnsName}, null);
        }
    }

    /**
     * Runs one command on a pooled channel. It returns stdout as lines, the exit status and stderr
     * as chunks. A JSchException containing "channel is not opened" is retried up to three times,
     * each time on a freshly opened channel. Every other JSchException or IOException goes to
     * handleJSchException, which always throws.
     */
    public static SshCommandResult executeCommand( String asCommand, String asDnsNameOrIp, int anPort, String asUserName, String asPassword, SshCertificate asshCertificate) throws ServiceException {
        mLogger.finest("Executing command " + asCommand + " on host " + asDnsNameOrIp + ":" + anPort + " for user " + asUserName);

        SshCommandResult lRet = null;
        ChannelExec lChannel = null;
        int lnRetryCount = 0;
        while (true) {
            String lsMessage = null;
            try {
                lChannel = null;
                InputStream inputStream  = null;
                BufferedReader reader = null;
                String line;
                // stderr is collected by JSch into this buffer and read back once the channel is closed.
                ByteArrayOutputStream lErrorStream = new ByteArrayOutputStream();
                lChannel = openChannel(asDnsNameOrIp, anPort, asUserName, asPassword, asshCertificate);
                lChannel.setCommand(asCommand);
                // The remote command gets no stdin.
                lChannel.setInputStream(null);
                lChannel.setErrStream(lErrorStream);

                inputStream = lChannel.getInputStream();

                synchronized (LOCK) {
                    lChannel.connect();
                }

                reader = new BufferedReader(new InputStreamReader(inputStream));
                // Stdout is read to end of stream before waiting for the channel to close.
                line = reader.readLine();
                LinkedList<String> lStdOut = new LinkedList<String>();
                while (line != null) {
                    lStdOut.add(line);
                    line = reader.readLine();
                }

                // The exit status is read only after the channel reports closed, polling every 250
                // ms; an interrupt only shortens one poll.
                while (!lChannel.isClosed()) {
                    try {
                        Thread.sleep(250);
                    } catch (Exception ee) {
                        // We only evaluate after closed
                    }
                }

                LinkedList<String> llStdErr = new LinkedList<String>();
                byte[] lBuffer = new byte[1024];
                // Splits the collected stderr into chunks of up to 1024 bytes.
                ByteArrayInputStream lInputStream = new ByteArrayInputStream(lErrorStream.toByteArray());
                // Stderr is split by byte count, not by line, so one line or one multibyte
                // character can span two chunks.
                while (lInputStream.available() > 0) {
                    int lnCount = lInputStream.read(lBuffer, 0, lBuffer.length);
                    if (lnCount < 0) {
                        break;
                    }
                    llStdErr.add(new String(lBuffer, 0, lnCount));
                }

                lRet = new SshCommandResult(lStdOut,lChannel.getExitStatus(), llStdErr);
                mLogger.finest("executed " + asCommand);
                return lRet;

            } catch (com.jcraft.jsch.JSchException lException) {
                lsMessage = lException.toString();
                // Wait example: retry 1 sleeps 1000 ms plus 0 to 999 ms, and retry 3 sleeps 1000
                // ms plus 0 to 2999 ms.
                if (lnRetryCount < 3) {
                    if (lsMessage.contains("channel is not opened")) {
                        lnRetryCount++;
                        mLogger.finest("Retry " + lnRetryCount + " for " + asUserName + " at " + asDnsNameOrIp);
                        try {
                            //
                            // Wait one second plus a random part of the retry count in seconds
                            //

                            Thread.currentThread().sleep(1000 + RANDOM.nextInt(lnRetryCount * 1000));
                        } catch (InterruptedException lInterruptedException) {
                        }
                        continue;
                    }
                }
                // Reached on a fourth failure or any other message. handleJSchException always
                // throws, so the loop ends here.
                handleJSchException(lException,asDnsNameOrIp, anPort);
            } catch (IOException lException) {
                handleJSchException(lException,asDnsNameOrIp, anPort);
            } finally {
                // Also runs before each continue, so a failed attempt's slot is freed before the
                // next attempt.
                disconnectChannel(lChannel, mSessions.get(new ChannelKey(asDnsNameOrIp + ":" + anPort, asUserName, asPassword)));
            }
         }
    }

    /**
     * Returns an unconnected exec channel and has taken one slot in the pool for it. It retries
     * listed connection errors up to three times, then throws through handleJSchException.
     */
    private static ChannelExec openChannel( String asDnsNameOrIp, int anPort, String asUserName, String asPassword, SshCertificate asshCertificate) throws ServiceException {

        Session lSession = null;
        int lnRetryCount = 0;

        while (true) {
            String lsMessage = null;
            ChannelExec lChannel = null;
            try {
                synchronized (LOCK) {
                    JSch jsch = new JSch();
                    boolean lbNewSession = false;
                    SessionConnections lSessionConnections = null;
                    LinkedList<SessionConnections> sessionList = mSessions.get(new ChannelKey(asDnsNameOrIp + ":" + anPort, asUserName, asPassword));

                    if (sessionList != null) {
                        Iterator<SessionConnections> iter = sessionList.iterator();
                        // Stops at the first session with a free slot; if all are full,
                        // lSessionConnections ends up null and a new session is connected.
                        while (iter.hasNext()) {
                            lSessionConnections = iter.next();
                            if (lSessionConnections.nConnectionsAvailable > 0) {
                                break;
                            }
                            lSessionConnections = null;
                        }
                    }

                    if (lSessionConnections == null) {
                        lSession = jsch.getSession( asUserName, asDnsNameOrIp, anPort);

                        SshAuthData lAuthData = new SshAuthData(asPassword, asshCertificate, true);
                        lSession.setUserInfo(lAuthData);
                        // A non-empty key is Base64-decoded and added to this new JSch's host key
                        // repository, so connect checks the server against it.
                        if (asshCertificate != null && asshCertificate.sKey.length() != 0) {
                            jsch.getHostKeyRepository().add(new HostKey(asshCertificate.sHost, fromBase64(asshCertificate.sKey.getBytes(), 0, asshCertificate.sKey.length())), null);
                        }
                        lSession.connect(CONNECT_TIMEOUT);
                        // An empty key is filled with the server's key, which mutates the caller's
                        // certificate object so later connections check against that key.
                        if (asshCertificate != null && asshCertificate.sKey.length() == 0) {
                            asshCertificate.sKey = lSession.getHostKey().getKey();
                        }

                        lbNewSession = true;
                        lSessionConnections = new SessionConnections();
                        lSessionConnections.mSession = lSession;

                    } else {
                        lSession = lSessionConnections.mSession;
                    }

                    // The slot is taken only after the channel opens. If openChannel throws, the
                    // count is unchanged and a new session is not added to the pool.
                    lChannel = (ChannelExec)lSession.openChannel("exec");

                    lSessionConnections.nConnectionsAvailable--;

                    if (lbNewSession) {
                        if (sessionList == null) {
                            sessionList = new LinkedList<SessionConnections>();
                            mSessions.put(new ChannelKey(asDnsNameOrIp + ":" + anPort, asUserName, asPassword), sessionList);
                        }
                        sessionList.add(lSessionConnections);
                    }
                }

                //
                // Success!
                // 

                return lChannel;

            } catch (JSchException lException) {
                lsMessage = lException.toString();
                // Retried errors include "Auth fail", with the same randomised wait as
                // executeCommand.
                if (lnRetryCount < 3) { // retry up to three times on error
                    if (lsMessage.contains(SocketTimeoutException.class.getName())
                            || lsMessage.contains("Auth fail")
                            || lsMessage.contains("connection is closed by foreign host")
                            || lsMessage.contains("Connection reset")
                            || lsMessage.contains("Connection refused")
                            || lsMessage.contains("timeout")) {
                        lnRetryCount++;
                        mLogger.finest("Retry " + lnRetryCount + " for " + asUserName + " at " + asDnsNameOrIp);
                        try {
                            //
                            // Wait one second plus a random part of the retry count in seconds
                            //

                            Thread.currentThread().sleep(1000 + RANDOM.nextInt(lnRetryCount * 1000));
                        } catch (InterruptedException lInterruptedException) {
                        }
                        continue;
                    }
                }
                handleJSchException(lException,asDnsNameOrIp, anPort);
            }
        }
    }

    /**
     * Finds the pooled entry whose session owns the channel, disconnects the channel and frees its
     * slot. When the count is back at 10, it closes and removes that session. Only the first match
     * is handled. An emptied list stays in mSessions and is reused by openChannel.
     */
    private static void disconnectChannel(Channel lChannel, LinkedList<SessionConnections> sessionList) {
        if (lChannel == null) {
            return;
        }
        synchronized (LOCK) {
            SessionConnections lSessionConnections;
            Iterator<SessionConnections> iter = sessionList.iterator();
            while (iter.hasNext()) {
                try {
                    lSessionConnections = iter.next();
                    if (lSessionConnections.mSession.equals(lChannel.getSession())) {
                       try {
                           lChannel.disconnect();
                       } catch (Exception eIgnore) {
                           mLogger.log(Level.SEVERE, "failed to disconnect channel", eIgnore);
                       }

                       lSessionConnections.nConnectionsAvailable++;
                       if (lSessionConnections.nConnectionsAvailable == 10) {
                           try {
                               lSessionConnections.mSession.disconnect();
                           } catch (Exception eIgnore) {
                               mLogger.log(Level.SEVERE, "failed to disconnect session", eIgnore);
                           }
                           iter.remove();
                       }
                       break;
                    }
                } catch (JSchException eIgnore) {
                    mLogger.log(Level.SEVERE, "failed to get session", eIgnore);
                }
            }
        }
    }

    /**
     * Always throws. It checks the message in order: unknown host, connect error, port out of
     * range, then "Auth fail". A null message with a non-empty host gives error_ssh_command, and
     * everything else gives error_internal.
     */
    private static void handleJSchException(Exception lException, String asDnsNameOrIp, int anPort ) throws ServiceException{
        mLogger.log(Level.FINEST, "SSH exception", lException);
        String lsMessage = lException.toString();
        if (lsMessage != null) {
            if (lsMessage.contains(UnknownHostException.class.getName())) {
                throw new ServiceException("error_host_unknown", new Object[] { asDnsNameOrIp }, lException);
            } else if (lsMessage.contains(ConnectException.class.getName())) {
                throw new ServiceException("error_host_unreachable", new Object[] { asDnsNameOrIp, anPort }, lException);
            } else if (lsMessage.contains("port out of range")) {
                throw new ServiceException("error_host_unreachable", new Object[] { asDnsNameOrIp, anPort }, lException);
            } else if (lsMessage.contains("Auth fail")) {
                throw new ServiceException("error_authentication_failed", new Object[] { asDnsNameOrIp }, lException);
            }
        } else if ((asDnsNameOrIp != null) && (asDnsNameOrIp.length() > 0)) {
            throw new ServiceException("error_ssh_command", new Object[] {asDnsNameOrIp}, lException);
        }
        throw new ServiceException("error_internal", new Object[] {}, lException);
    }

    /**
     * Wraps the value in single quotes and replaces each embedded quote with '\'' (close, escaped
     * quote, reopen); for example O'Brien becomes 'O'\''Brien'.
     */
    static String shellQuote(String asValue) {
        return "'" + asValue.replace("'", "'\\''") + "'";
    }

    /**
     * Decodes groups of four characters into three bytes. 61 is the ASCII code of '='. A group
     * whose third character is '=' yields one byte, and one whose fourth is '=' yields two, and
     * decoding stops there. The result is trimmed to the j bytes actually written.
     */
    private static byte[] fromBase64(byte[] buf, int pos, int len) {
        byte[] dec = new byte[len];
        int i = pos;
        int j = 0;

        while ( i < pos + len ) {
           dec[j] = (byte) ((val(buf[i]) << 2) | ((val(buf[i + 1]) & 0x30) >>> 4));
           if (buf[i + 2] == 61) {
              j++;
              break;
           }
           dec[j + 1] = (byte) (((val(buf[i + 1]) & 0x0F) << 4) | ((val(buf[i + 2]) & 0x3C) >>> 2));
           if (buf[i + 3] == 61) {
              j += 2;
              break;
           }

           dec[j + 2] = (byte) (((val(buf[i + 2]) & 0x03) << 6) | (val(buf[i + 3]) & 0x3F));
           i += 4;
           j += 3;
        }
        byte[] lRet = new byte[j];
        System.arraycopy(dec, 0, lRet, 0, j);
        return lRet;
    }

    /**
     * Returns the character's index in B64. '=' and any character outside the alphabet both decode
     * as 0.
     */
    private static byte val(byte b) {
        if (b == 61) {
           return 0;
        }
        for(int i =0; i < B64.length; i++) {
            if (b == B64[i]) {
                return (byte)i;
            }
        }
        return 0;
    }

}
