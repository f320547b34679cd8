/*
 * Keeps one shared registry of kernel connections keyed by integer kernel ID, and routes commands,
 * listener attachment and shutdown to the connection for an ID. An ID moves between absent,
 * starting (in pendingConnections) and running (in runningConnections) only through the three
 * setKernel methods, which change both collections together under the connectionQueue lock.
 * createKernelConnection marks an ID starting before opening its sockets, and getKernelConnection
 * polls that state, so callers on other threads wait for a start in progress instead of seeing
 * nothing. IDs for new kernels come from a static counter that shutdownConnection and addKernelId
 * also adjust.
 */
package com.tallezo.client;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class KernelProxy
{
    /**
     * States reported by getKernelState: invalid means the ID is in neither collection, starting
     * means it is only in pendingConnections, running means it is a key of runningConnections.
     */
    private static final int KERNEL_INVALID  = 0;
    private static final int KERNEL_STARTING = 1;
    private static final int KERNEL_RUNNING  = 2;
    /**
     * Sleep length in milliseconds between state polls in getKernelConnection.
     */
    private static final int START_WAIT_QUANTUM = 100;  // 1/10 sec

    /**
     * Highest kernel ID handed out so far; starting at -1 means the first new kernel gets 0.
     */
    private static int idCounter    = -1;
    private static KernelProxy instance = null;
    /**
     * Static and shared; each createTransaction call takes the current value and then increments
     * it, so IDs run 0, 1, 2 and onward.
     */
    private static int nextTransactionID = 0;

    /**
     * Maps Integer kernel ID to its KernelConnection; after construction this and
     * pendingConnections are only read or written while holding connectionQueue.
     */
    private HashMap runningConnections;
    private Vector pendingConnections;
    private Object connectionQueue;

    private KernelProxy()
    {
	// The constructor publishes itself as the singleton, so getInstance only has to call it and
	// then return the static field.
	instance      = this;
	runningConnections = new HashMap();
	pendingConnections = new Vector();
	connectionQueue = new Object();
    }
    
    public static KernelProxy getInstance()
    {
	if ( instance == null ) 
	{
	    new KernelProxy();
	}
	return instance;
    }
    
    public void createKernelConnection(KernelConnectionListener listener)
    {
	// Uses the ID the listener already reports, unlike createKernelIfNeeded, which allocates a
	// fresh ID when that value is negative.
	createKernelConnection(listener, listener.getKernelID());
    }

    private void createKernelConnection(KernelConnectionListener listener, int kernelID)
    {
	// The ID is marked as starting before the sockets open, so concurrent lookups of this ID wait
	// instead of getting null. This throws IllegalArgumentException if the ID is already running.
	// A start that fails leaves the ID invalid again, so those lookups end.
	setKernelStarting(kernelID);
	KernelConnection kernelConnection = new KernelConnection(this);
	try {
	    kernelConnection.startSockets();
	} catch (KernelCommunicationError e) {
	    setKernelInvalid(kernelID);
	    throw e;
	}
	// Marked running before the listener is wired up, so threads polling getKernelConnection for
	// this ID stop waiting as soon as the sockets are open.
	setKernelRunning(kernelID, kernelConnection);
	listener.setConnection ( kernelConnection );
	kernelConnection.addKernelConnectionListener ( listener );
	
	// create the connection event
	listener.processConnection ( new KernelConnectionEvent
				     (
				       1, // ID of the event
				       1, // type
				       kernelConnection,                     // source
				       listener));                          // target
    }

    /**
     * The listener is detached and gets its disconnection event; the kernel is shut down only when
     * no listener is left on it, so the other listeners keep their kernel.
     */
    public void shutdownKernelListener(KernelConnectionListener listener)
    {
	int id = listener.getKernelID();
	KernelConnection connection = getInstance().getKernelConnection ( id );
	// getKernelConnection waits out a kernel that is still starting; if the ID ends up invalid
	// there is nothing to detach from and the call returns without sending any event.
	if (connection == null)
	{
	    return;
	}
	connection.removeKernelConnectionListener ( listener );
        
        KernelConnectionEvent event = null;
        event = new KernelConnectionEvent
		(
			0, // ID of the event
			2, // type
			connection,                     // source
			listener);                          // target

	listener.processDisconnection(event);
		
	connection.tryShutdown(id);
    }

    public void createKernelIfNeeded(KernelConnectionListener listener)
    {
        int kernelID = listener.getKernelID();
	// if kernelID is < 0 then a new kernel is requested, so always create.
	if(kernelID < 0 || getKernelState(kernelID) == KERNEL_INVALID)
	{	 
	    if(kernelID < 0)
	    {
		// Allocates past the highest ID: with the counter at -1 the first requested kernel becomes
		// 0, the next one 1.
		kernelID = getNextConnectionID(true);
	    }
	    createKernelConnection(listener, kernelID);
	}

	// An ID already starting on another thread is not created again; this lookup waits for that
	// start, and confirmListener runs whether or not a kernel was created here.
	KernelConnection connection = getKernelConnection ( kernelID );
	if(connection != null)
	{
		connection.confirmListener(listener);
	}
    }
    
    public int getNextConnectionID(boolean newKernel)
    {
	// Locked on the class object rather than connectionQueue, so concurrent requests for new
	// kernels each get a distinct ID.
	synchronized (KernelProxy.class)
	{
	    if (newKernel)
	    {
		return ++idCounter;
	    }
	    return idCounter;
	}
    }

    public void sendCommand(
	    int kernelID, 
	    KernelListener listener, 
	    String input, 
	    int mrfHow ) {
	// The lookup may block while the kernel starts; if no running connection results, the command
	// is dropped without any error, as in the other send methods.
	KernelConnection conn = getKernelConnection ( kernelID );
	if(conn != null)
	{	
	    conn.sendCommand(listener, input, mrfHow);
	}
    }

    private void sendUrgentCommand(
	    int kernelID, 
	    KernelListener listener, 
	    String input, 
	    int mrfHow ) {
	KernelConnection conn = getKernelConnection ( kernelID );
	if(conn != null)
	{
	    conn.sendUrgentCommand(listener, input, mrfHow);
	}
    }

    private void sendUrgentInternalCommand(
	    int kernelID, 
	    KernelListener listener, 
	    String input, 
	    int mrfHow ) {
	KernelConnection conn = getKernelConnection ( kernelID );
	if(conn != null)
	{
	    conn.sendUrgentInternalCommand(listener, input, mrfHow);
	}
    }

    private void sendInternalCommand(
	    int kernelID, 
	    KernelListener listener, 
	    String input, 
	    int mrfHow ) {
	KernelConnection conn = getKernelConnection ( kernelID );
	if(conn != null)
	{
	    conn.sendInternalCommand(listener, input, mrfHow);
	}
    }

    public void setRedirectedListener( int kernelID, 
	    RedirectedKernelListener listener ) 
    {
	KernelConnection conn = getKernelConnection( kernelID );
	if(conn != null)
	{
	    conn.setRedirectedListener(listener);
	}
    }
    
    public KernelTransaction createTransaction(
	    KernelListener listener, 
	    String command, 
	    int mrfHow)
    {
	// Takes the next number from the shared counter; the other overload draws from the same
	// counter.
	return new KernelTransaction( nextTransactionID++, listener, command, mrfHow);
    }
    
    public KernelTransaction createTransaction(
	    KernelListener listener, 
	    String command, 
	    int mrfHow,
	    boolean noDitto)
    {
	return new KernelTransaction( nextTransactionID++, listener, command, mrfHow,
		noDitto);
    }
    
    public void evaluate(int kernelID, KernelListener listener, String command)
    {
	// Without an explicit mrfHow, commands use MapleNumbers.MRF_MapleEvaluateTextToDotm;
	// urgentEvaluate, internalEvaluate and urgentInternalEvaluate apply the same default.
	sendCommand(kernelID, listener, command, MapleNumbers.MRF_MapleEvaluateTextToDotm );
    }
    
    public void evaluate(int kernelID, KernelListener listener, String command, int mrfHow)
    {
	sendCommand(kernelID, listener, command, mrfHow );
    }
    
    public void urgentEvaluate(int kernelID, KernelListener listener, String command)
    {
	sendUrgentCommand(kernelID, listener, command, MapleNumbers.MRF_MapleEvaluateTextToDotm );
    }
    
    public void urgentEvaluate(int kernelID, KernelListener listener, String command, int mrfHow)
    {
	sendUrgentCommand(kernelID, listener, command, mrfHow );
    }

    public void internalEvaluate(int kernelID, KernelListener listener, String command)
    {
	sendInternalCommand(kernelID, listener, command, MapleNumbers.MRF_MapleEvaluateTextToDotm );
    }

    public void internalEvaluate(int kernelID, KernelListener listener, String command, int mrfHow)
    {
	sendInternalCommand(kernelID, listener, command, mrfHow );
    }
    
    public void urgentInternalEvaluate(int kernelID, KernelListener listener, String command)
    {
	sendUrgentInternalCommand(kernelID, listener, command, MapleNumbers.MRF_MapleEvaluateTextToDotm );
    }
    
    public void urgentInternalEvaluate(int kernelID, KernelListener listener, String command, int mrfHow)
    {
	sendUrgentInternalCommand(kernelID, listener, command, mrfHow );
    }
    
    
    public void shutdownConnection(int kernelID)
    {
	KernelConnection connection = getKernelConnection (kernelID );
	
	// The ID is removed from both collections before the sockets stop, so lookups made during the
	// shutdown already see it as invalid and return null.
	setKernelInvalid(kernelID);

	// release the highest kernel id if it was the one shut down
	if(kernelID == idCounter && idCounter > 0 )
	{
	    // Only the top ID is released, and never ID 0: with IDs 0, 1 and 2, shutting down 2 drops
	    // the counter to 1 so the next new kernel reuses 2, while shutting down 1 leaves the
	    // counter at 2.
	    idCounter --;
	}
	
	if (connection != null)
	{
	    connection.stopSockets();
	}
    }

    public int getPort( int kernelID )
    {
        // Stays -1 when no running connection exists for the ID.
        int port = -1;
        KernelConnection connection = getKernelConnection ( kernelID );
        if ( connection != null )
        {
            port = connection.getPort();
        }
        
        return port;
    }
	
    
    public void shutdownProxy()
    {
		// shutdown all the connections
		int[] ids = getKernelIDs();
		// Works over a snapshot of running IDs because shutdownConnection removes entries from
		// runningConnections during the loop; each kernel is first sent quit with no listener,
		// then closed.
		for (int i=0; i < ids.length; i++)
		{
			
			sendCommand(ids[i], null, "quit", MapleNumbers.MRF_MapleEvaluateTextToDotm);
			shutdownConnection(ids[i]);
		}
    }
    
    private int getKernelState(int kernelID)
    {
	int state = KERNEL_INVALID;
	Integer id = new Integer(kernelID);
		    
	// Running is checked first; setKernelRunning removes the ID from the pending list in the same
	// lock hold, so an ID is never in both.
	synchronized ( connectionQueue )
	{
	    if ( runningConnections.containsKey(id))
	    {
		state = KERNEL_RUNNING;
	    }
	    else if ( pendingConnections.contains(id))
	    {
		state = KERNEL_STARTING;
	    }
	}
	return state;
    }

    private void setKernelStarting ( int kernelID )
    {
	Integer id = new Integer ( kernelID );
	boolean invalidChange = false;
	// want to throw the exception outside of the critical section
	synchronized ( connectionQueue )
	{
	    // Calling this again for an ID that is already starting is allowed and adds no duplicate
	    // entry.
	    if(runningConnections.containsKey(id))
	    {
		invalidChange = true;
	    }
	    else if ( !pendingConnections.contains(id))
	    {
		pendingConnections.add(id);
	    }
	}
	
	if(invalidChange)
	{
	    throw new IllegalArgumentException("Attempt to change running kernel: " +
		    kernelID + " to starting state." );
	}
    }

    private void setKernelRunning ( int kernelID, KernelConnection conn )
    {
	Integer id = new Integer ( kernelID );
	synchronized (connectionQueue)
	{
	    // Both changes happen under one lock hold, so no reader sees the ID as invalid between
	    // starting and running.
	    pendingConnections.remove(id);
	    runningConnections.put(id, conn);
	}
    }

    private void setKernelInvalid ( int kernelID )
    {
	Integer id = new Integer ( kernelID );
	synchronized (connectionQueue)
	{
	    pendingConnections.remove(id);
	    runningConnections.remove(id);
	}
    }

    public boolean isKernelConnectionValid(int id)
    {
	// valid if starting or running
	if(getKernelState(id) != KERNEL_INVALID)
	{
	    return true;
	}
	return false;
    }
	
    public KernelConnection getKernelConnection(int id, boolean waitIfStarting)
    {
	KernelConnection connection = null;
        
	int state = getKernelState(id);

	// give a kernel that is about to be created one chance to appear
	if(state == KERNEL_INVALID && waitIfStarting)
	{
	    try
	    {
		// One extra quantum covers a caller that asks just before createKernelConnection marks the
		// ID starting; an ID still invalid after it returns null.
		Thread.sleep(START_WAIT_QUANTUM);
	    } catch (InterruptedException ex)
	    {
	    }
	    state = getKernelState(id);
	}

	if(state != KERNEL_INVALID)
	{
	    // Polls every 100 ms while the kernel stays starting, so a start taking 350 ms is seen as
	    // running after about four polls; a failed start sets the ID invalid, which ends the loop
	    // with a null result. Interruptions are swallowed and polling continues.
	    while(state == KERNEL_STARTING && waitIfStarting)
	    {
		try
		{
		    Thread.sleep(START_WAIT_QUANTUM);
		} catch (InterruptedException ex)
		{
		}
		state = getKernelState(id);
	    }
	    if(state == KERNEL_RUNNING)
	    {
		connection = getRunningConnection(id);
	    }
	}
	return connection;
    }
    
    public KernelConnection getKernelConnection(int id)
    {
	// Waiting is the default, so every send method and getPort may block while a kernel starts.
	return getKernelConnection(id, true);
    }
    
    private KernelConnection getRunningConnection(int kernelId)
    {
	KernelConnection conn = null;
	Integer id = new Integer(kernelId);
	synchronized( connectionQueue )
	{
	    conn =  (KernelConnection)runningConnections.get(id);
	}
	return conn;
    }

    
    public Collection getKernelConnections () {
	Collection c = null;
	synchronized( connectionQueue )
	{
	    // Returns a copy made under the lock, so callers can iterate it while connections are
	    // added or removed.
	    c = new Vector(runningConnections.values());
	}
	return c;
    }
	
    public int[] getKernelIDs () 
    {

	int[] ids;
	
	synchronized ( connectionQueue )
	{
	    // Array order follows the HashMap key iteration and is not sorted.
	    ids = new int [runningConnections.size()];
	    int i = 0;
	    Iterator keys = runningConnections.keySet().iterator();
	    while(keys.hasNext())
	    {
		ids[i++] = ((Integer)keys.next()).intValue();
	    }

	    return ids;
	}
    }

    public int getNumberKernels () 
    {
	int numKernels = -1;
	synchronized ( connectionQueue )
	{
	    // Counts only running kernels; kernels still starting are not included.
	    numKernels = runningConnections.size();
	}
	return numKernels;
    }

    public void addKernelId( int kernelID )
    {
	// Only raises the counter, so later new kernels are numbered above the given ID: with the
	// counter at 1, addKernelId(5) makes the next new kernel 6.
	if ( kernelID >  idCounter ) 
	{
	    idCounter = kernelID;
	}
    }

    /**
     * class KernelProxy.KernelTransaction
     */
    public static class KernelTransaction
    {
	/**
	 * Holds the values the transaction was created with; the constructors are package-private, so
	 * code outside this package gets transactions through createTransaction.
	 */
	protected int  transactionID;
	protected KernelListener kernelListener;
	protected String command;
	protected int mrfHow;
	protected boolean noDitto;
	
	KernelTransaction(int transactionID, KernelListener listener,
		String command, int mrfHow)
	{
	    this.transactionID = transactionID;
	    this.kernelListener = listener;
	    this.command = command;
	    this.mrfHow  = mrfHow;
	    // The shorter constructor always leaves noDitto false.
	    this.noDitto = false;
	}

	KernelTransaction(int transactionID, KernelListener listener,
		String command, int mrfHow, boolean noDitto)
	{
	    this.transactionID = transactionID;
	    this.kernelListener = listener;
	    this.command = command;
	    this.mrfHow  = mrfHow;
	    this.noDitto = noDitto;
	}

    }
    
}
