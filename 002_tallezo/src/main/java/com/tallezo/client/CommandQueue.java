package com.tallezo.client;

import java.util.LinkedList;

/**
 * FIFO queue in which every method synchronizes on the queue itself.
 */
public class CommandQueue
{

    // queue of commands. first in, first out
    private LinkedList contents = new LinkedList();

    /**
     * Returns a boolean indicating if there are any commands in the queue.
     */
    public synchronized boolean isEmpty()
    {
        return contents.isEmpty();
    }

    /**
     * Retrieves and removes the oldest item in the queue. If the queue
     * is empty, null is returned
     */
    public synchronized Object pop()
    {
        // A queued null cannot be told apart from an empty queue.
        Object obj = null;
        if (!this.isEmpty())
        {
            obj = contents.removeFirst();
        }

        return obj;
    }

    /**
     * Pushes a new object onto the back of the queue.
     */
    public synchronized void push(Object obj)
    {
        contents.addLast(obj);
        // notifyAll wakes threads waiting on this queue's monitor. pop itself never waits.
        this.notifyAll();
    }

    /**
     * Retrieves the oldest item in the queue but does not remove it. If the
     * queue is empty, null is returned.
     */
    public synchronized Object peek()
    {
        Object obj = null;
        if (!this.isEmpty())
        {
            obj = contents.getFirst();
        }

        return obj;
    }

    /**
     * Puts obj at the front, ahead of everything already queued, so the next pop or peek returns
     * it.
     */
    public synchronized void urgent(Object obj){
        contents.addFirst(obj);
        this.notifyAll();
    }
    
    /**
     * Removes all of the elements from the queue.
     */
    public synchronized void clear()
    {
        contents.clear();
    }

}
