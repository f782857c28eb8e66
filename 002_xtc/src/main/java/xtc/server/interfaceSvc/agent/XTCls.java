package xtc.server.interfaceSvc.agent;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import xtc.server.XTCexception;
import xtc.server.util.XTCdiagMgr;

/**
 * This class receives client connections on a given port and provides a
 * number of client agents for requests on this port. Using the agent
 * concept, provides support for multi user access and enables asynchronous
 * client acition. This class does NOT implement a client connection pool,
 * since client connections are established explicitly (TCP socket connection).
 */
public class XTCls extends Thread {


    /** 
     * Constant for binding an FTP client agent to an instance of this class.
     */
    public static final int LISTEN_FTP = 0;
	
    
    /** 
     * Constant for binding an HTTP client agent to an instance of this class.
     */
    public static final int LISTEN_HTTP = 1;
    
    
    /**
     * Stopping is cooperative: active is cleared by stopMgr, while shutdown is set only after the
     * server socket has closed.
     */
    private String name = null;
    private boolean active = false;
    private boolean shutdown = false;
    
    
    private ServerSocket serverSocket = null;
    
    @SuppressWarnings("unused")
	private int socketTimeout = 0;
    protected int port = 0;
    private int maxClients = 0;
    /**
     * The two arrays run in parallel by agent id; a slot is busy from accept until the agent calls
     * setCaUnUsed.
     */
    private boolean[] caInUse = null;
    private XTCca[] xtcCa = null;

    
    /**
     * Creates an instance of this class. 
     * 
     * @param name name of this XTCls instance
     * @param connectionType connection type
     * @param port client port on which this service listens
     * @param maxClients maximum number of clients connected on this port
     * @param socketTimeout client timeout
     * @throws XTCexception
     */
    public XTCls(String name, int connectionType, int port, int maxClients, 
            int socketTimeout) throws XTCexception {
        
        XTCdiagMgr.startStop(
            1, name, "XTCls", "Port " + port + ", " +
            maxClients + " clients");

        this.name = name;
        this.port = port;
        this.maxClients = maxClients;
        this.socketTimeout = socketTimeout;

        // create CA-instances according to MAX_CLIENTS
        caInUse = new boolean[maxClients];
        xtcCa = new XTCca[maxClients];
        
        for (int i=0;i<maxClients;i++) {
            caInUse[i] = false;

            // create agent instance
            try {
                // Each slot gets an agent of one protocol; a bad type throws inside the loop, is
                // logged, and leaves that slot null.
                if (connectionType == LISTEN_FTP) 
                    xtcCa[i] = 
                        new XTCftpCa(i, socketTimeout, this);
                else if (connectionType == LISTEN_HTTP) 
                    xtcCa[i] = 
                        new XTChttpCa(i, socketTimeout, this);
                else 
                    throw new XTCexception(
                            "XTCls [XTCls]: Invalid listen type " + 
                            connectionType + ".");
                
                // activate agent interface service for a number of clients
                if (xtcCa[i] != null) {
                    
                    // start ca instance
                    xtcCa[i].start();
                    // wait till ca is activated
                    while (!xtcCa[i].isActive()) Thread.yield();
                    
                }
                else 
                    System.out.println(this.name + " [XTCls]: Instance for client " +
                            "agent " + i + " not created.");
            }
            catch (Exception e) {
                System.out.println(this.name + " [XTCls]: " + e);
            }
        }
        

        XTCdiagMgr.startStop(7, this.name, "XTCls", "");
        
    }
    
    
    /**
     * Returns the port to which this socket is bound.
     * 
     * @return port to which this socket is bound
     */
    public int getPort() {
        return port;
    }
    
    
    /**
     * Returns the current connection state of the given client agent.
     * 
     * @param id id of the client agent
     * @return connection state of the given client agen.
     */
    public String getCaConnectionState(int id) {
        if (id < 0 || id >= maxClients) return null;
        else {
            if (xtcCa[id] == null) return null;
            else return xtcCa[id].getConnectionState();
        }
            
    }
    
    
    /**
     * Resets the inUse status of the given client agent.
     * 
     * @param cca reference of client agent to be reset
     */
    void setCaUnUsed(XTCca cca) {
        // Agents are matched by reference; an agent not in this listener changes nothing.
        for (int i=0;i<maxClients;i++) 
            if (xtcCa[i]== cca) {
                caInUse[i] = false;
                break;
            }
    }
    
    
    public boolean isShutdown() {
        return this.shutdown;
    }

    public boolean isActive() {
        return this.active;
    }
    
    public void run() {
        
        try {
            // open socket on given port
            serverSocket = new ServerSocket(port);
            
        } catch (IOException e) {
            System.out.println(
                name + " [run]: Could not listen on port " + port + ": " + e);
            return;
        }
        
        active = true;
        
        // accept blocks; stopMgr closes the server socket so the loop can end.
        while (active) {
            try {

                // establish server socket connection and listen for clients
                Socket xtcSocket = serverSocket.accept();
                
                // get free client agent
                int clientId = 0;
                while (clientId < maxClients && caInUse[clientId] == true) clientId++;

                // open client agent for connected client
                if (clientId < maxClients) {
                    caInUse[clientId] = true;
                    xtcCa[clientId].serveSocket(xtcSocket);
                }
                else {
                    System.out.println(name + " [run]: Connection refused, max " +
                    "clients reached.");
                    xtcSocket.close();
                }

            } catch (Exception e) {
                // closing the socket in stopMgr ends accept with an exception; that one is not told
                if (active)
                    System.out.println(name + " [run]: " + e);
            }
        }
        
        // close socket
        try {
            serverSocket.close();
        } catch (Exception e) {
            System.out.println(name + " [run]: " + e);
        }
        shutdown = true;

    }
    

    
    /**
     * Stops the processing of this XTCls instance.
     */
    public void stopMgr() {
        
        XTCdiagMgr.startStop(4, name, "stopMgr", "");
        
        active = false;
        
        ServerSocket ss = serverSocket;
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException e) {
                System.out.println(name + " [stopMgr]: " + e);
            }
        }
        
        XTCdiagMgr.startStop(7, name, "stopMgr", "");
        
    }

    
}
