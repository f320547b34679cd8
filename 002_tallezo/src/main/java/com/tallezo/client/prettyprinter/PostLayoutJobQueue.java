package com.tallezo.client.prettyprinter;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 *
 * If a particular element's size on the screen is ambiguous
 * because it is waiting for something else to be laid out we
 * save it for later in a PostLayoutJob.
 *
 */
public class PostLayoutJobQueue {
    
	/**
	 * jobMap and jobList hold the same jobs. Adding under an identifier already present replaces
	 * the map entry, while the list keeps both jobs.
	 */
	private HashMap jobMap;
	private LinkedList jobList;
    
    private int subexpressionNumber = 0;
    
    private boolean labelAllowed = true;
    private int labelWidth = 20; // how wide before we create a subexpression label -- in characters

	// Dag types that may receive a subexpression label
	private boolean[] allowedToLabel = new boolean[94];{ allowedToLabel[13] = true;
														allowedToLabel[14] = true;
														allowedToLabel[15] = true;
														allowedToLabel[16] = true;
														allowedToLabel[17] = true;
														}

    private HashSet testSet = new HashSet();

    private HashSet dupSet = new HashSet();
    
	public PostLayoutJobQueue() {
		jobMap = new HashMap();
		jobList = new LinkedList();
	}
	
	/**
	 * Add a job to the list.
	 ***/
	public void addJob(Object identifier, PostLayoutJob job) {
		jobMap.put(identifier, job);
		jobList.add(job);
	}
	
	/**
	 * Checks if a job is already in the queue, based upon an identifier.
	 ***/
	public boolean containsJobForIdentifier(Object identifier) {
		return jobMap.containsKey(identifier);
	}

	
	public boolean containsJob( PostLayoutJob job ) {
		if ( jobList.indexOf( job ) != -1 ) {
			return true;
		}
		return false;
	}

	
	
	/**
	 * Return the saved job for a particular identifier.
	 ****/
	public PostLayoutJob getJob(Object identifier) {
		return (PostLayoutJob) jobMap.get(identifier);
	}
	
	/**
	 * Return the firstJob in the list.
	 ***/
	public PostLayoutJob getFirstJob() {
		// Throws on an empty queue; check isEmpty first.
		return (PostLayoutJob) jobList.get(0);
	}
	
	/**
	 * Return the number of jobs in the queue.
	 ***/
	public int getJobCount() {
		return jobList.size();
	}
	/**
	 * Remove the first job.
	 ***/
	public PostLayoutJob removeFirstJob() {
		// Like getFirstJob, this throws on an empty queue. The job's key is found by a linear scan
		// of the map by value.
		PostLayoutJob job = (PostLayoutJob)jobList.remove(0);
		Object key = null;
		
		// Remove this job from the map.
		for(Iterator i=jobMap.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry)i.next();
			if (entry.getValue().equals(job)) {
				key = entry.getKey();
				break;
			}
		}
		
		jobMap.remove(key);
		return job;
	}
	
	/**
	 * Check if the queue is empty.
	 ***/
	public boolean isEmpty() {
		return jobList.isEmpty();
	}
    
    
    
    
    /**
     * Subexpression labelling support.
     */
    
    public int getSubexpressionNumber(){
        return subexpressionNumber;
    }
    
    public void setSubexpressionNumber(int number){
        subexpressionNumber = number;
    }

    public LayoutBox subexpressionLabel(LayoutFormatter f, LayoutBox source, Dag dag) {
        // only label longer expressions (length is defined by setLabelWidth)
        if (labelAllowed && isDuplicated(dag)) {
            // Laid out first so that its width is known.
            source.applyLayout();
            double itemWidth = source.getWidth();
            // The threshold is in pixels: labelWidth characters at getFontWidth(0). For example,
            // 20 characters at width 7 gives 140.
            int testWidth = (int)(labelWidth * f.getFontWidth(0));
            if (itemWidth >= testWidth) { 
                source = new SubexpressionLabelLayoutBox(f, source, DagBuilder.lPrint(dag));
            }
        }
        return source;
    }

    public void setLabelAllowed(boolean labelAllowed) {
        this.labelAllowed = labelAllowed;
    }
    
    
    public boolean getLabelAllowed() {
        return labelAllowed;
    }
    
    
    public void setLabelWidth(int labelWidth) {
        this.labelWidth = labelWidth;
    }



    public void locateDuplicates(Dag dag) {
	    dupSet = new HashSet();
		internalLocateDuplicates(dag, dag);
	    // testSet is needed only during the walk; dupSet is kept for isDuplicated.
	    testSet = new HashSet();
	}


	private void internalLocateDuplicates(Dag dag, Dag parentTest) {

        // getType() indexes allowedToLabel, so a type outside 0..93 throws.
        if(allowedToLabel[dag.getType()]){
    		if (!dupSet.contains(dag)) {
    			// The second occurrence of an allowed Dag marks it duplicated. Membership uses
    			// Dag's equals and hashCode.
    			if (testSet.contains(dag)) {
    				dupSet.add(dag);
    			} else {
    				testSet.add(dag);
    			}
    		}
        }
		
		for (int i = 0; i < dag.getLength(); i++)
			internalLocateDuplicates(dag.getChild(i), dag);
	}


	/**
	 * Reflects only the most recent locateDuplicates call.
	 */
	public boolean isDuplicated(Dag dag) {
		return dupSet.contains(dag); 
	}

}
