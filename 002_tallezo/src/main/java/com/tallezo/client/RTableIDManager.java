/*
 * Keeps one process-wide map from RTable id to the id of the kernel that owns it. addRTable pulls
 * the id out of a display Dag and registers it, and contains(long, int) is true only when the
 * stored owner matches the given kernel.
 */
package com.tallezo.client;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;

import java.util.HashMap;

/**
 * <p>
 * The RTableIDManager class keeps track of RTable ids and the kernel each
 * one belongs to.
 */
public class RTableIDManager {

	private static HashMap rtableMap = new HashMap();
	private static final int ARGUMENTS_POSITION = 1;
	private static final int INTEGER_POSITION  = 0;

	public static void addRTableID(long value, int kernelID){
		// Putting an id that is already present replaces its earlier owner.
		rtableMap.put(new Long(value),new Integer(kernelID));
	}

	public static boolean contains(long value, int id){
		boolean found=false;
		Integer owner = (Integer)rtableMap.get(new Long(value));
		if((owner!=null) && (id == owner.intValue())){
			found = true;
		}
		return found;
	}

	public static boolean contains(Dag dag){
		return false;
	}

	public static void addRTable(Dag dag, int kernelID){
		// The display data is unwrapped first, so that child 1 holds the arguments and that node's
		// child 0 holds the integer id.
		dag = DagUtil.getDisplayDataFromPrintslash(dag);
		Dag args = dag.getChild(ARGUMENTS_POSITION);
		String value = args.getChild(INTEGER_POSITION).getData();
		try{
			// An id that is not a decimal long, such as "abc", is dropped and nothing is
			// registered.
			long id = Long.parseLong(value);
			RTableIDManager.addRTableID(id,kernelID);
		}catch(NumberFormatException e){
			
		}
	}

	public static void release(long id){

	}

	public static void releaseAll(int kernelId){

	}
}
