/*
 * Streams a file's bytes to a UDP port on the loopback host. The constructor stores the path and
 * port. run, used as a thread body or from main, does the work: it reads up to 1024 bytes at a
 * time and sends each read as one datagram. The loop ends when a read returns no data or throws,
 * and errors are printed rather than thrown.
 */
package com.zenratec.player.codec;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpRelay implements Runnable
    {

        /**
         * Defaults only; the constructor overwrites both.
         */
        String m_sz_url = "";
        int   m_n_port = 15454;
        public UdpRelay(String sz_url, int n_port)
        {
            m_sz_url = sz_url;
            m_n_port = n_port;
        }
        
        public void run()
        {
                            String targetHostAddress = "127.0.0.1";
                            int udpTargetPort = m_n_port;
                            String fileName = m_sz_url;
                 
                            try {
                                FileInputStream fis = new FileInputStream(fileName);
                                BufferedInputStream bis = new BufferedInputStream(fis, 8192);
                 
                                boolean isAddDataEnd = false;
                                DatagramSocket udpStreamSocket = new DatagramSocket();
                                InetAddress udpTargetHostInetAddress = InetAddress.getByName(targetHostAddress);
                                int nread = 0;
                 
                                // One reused buffer; each read fills it and is sent before the
                                // next read overwrites it. For example, a 2500-byte file yields
                                // datagrams of 1024, 1024 and 452 bytes.
                                byte[] tmpByte = new byte[1024]; 
                                
                                while (!isAddDataEnd) {
                                    try {
                                        nread = bis.read(tmpByte);
                                        
                                    }catch(Exception e) {
                                        e.printStackTrace();
                                        isAddDataEnd = true;
                                        nread = -1;
                                    }
                                    // A return of -1 at end of file, or the forced -1 after a read
                                    // failure, ends the loop here.
                                    if(nread <= 0) {
                                        break; 
                                    }   

                                    DatagramPacket movieDataPacket = new DatagramPacket(tmpByte, nread, udpTargetHostInetAddress, udpTargetPort);   
                 
                                    udpStreamSocket.send(movieDataPacket);
                                }
                                // Reached only after a normal end of the loop; an exception from
                                // send skips both closes and goes to the outer catch.
                                bis.close();
                                udpStreamSocket.close();
                                System.out.println("[END]...");
                 
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
        }
        

        public static void main(String[] args) {
            // Expects the file path in args[0] and the port in args[1]; a non-numeric port makes
            // parseInt throw before any socket opens.
            new UdpRelay(args[0], Integer.parseInt(args[1])).run();
        }
}
