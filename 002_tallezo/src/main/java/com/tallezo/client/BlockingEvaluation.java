/*
 * process sends getCommand() through KernelProxy with a BlockingListener and then waits on this
 * object's monitor. The listener's callbacks store results through the synchronized setters, and
 * setResult wakes the waiter. Errors, system results and plots end the wait directly. Warnings,
 * text, characters and real math only become the result when an EVALEND or KERNELFAIL state change
 * arrives. Subclasses supply the command and update(), which runs after the wait.
 */
package com.tallezo.client;

import com.tallezo.client.kernelresult.KernelErrorResult;

/**
 * This class takes an object to evaluate in the kernel and blocks the evaluate
 * until it is finished or the kernel connection is lost. The listener to the
 * kernel is broken into a series of callbacks when each result is received.
 * Results that are not final are held as pending until the evaluation ends.
 */
public abstract class BlockingEvaluation
{

	/**
	 * Result type codes: the non-negative ones name a kind of final result set by the listener,
	 * while WAITING_FOR_RESULT is the value process waits to see replaced.
	 */
	public static final int WARNING_RESULT = -3;
	public static final int WAITING_FOR_RESULT = -2;
	public static final int NO_RESULT = -1;
	public static final int ERROR_RESULT = 0;
	public static final int TEXT_RESULT = 1;
	public static final int CHAR_RESULT = 2;
	public static final int REAL_MATH_RESULT = 3;
	public static final int SYSTEM_RESULT = 4;
	public static final int PLOT_RESULT = 5;
	public static final int PLOT3D_RESULT = 6;
	public static final int SMARTPLOT_RESULT = 7;
	

	/**
	 * Milliseconds per wait: with 30000, a lost connection is noticed within about 30 seconds even
	 * if no callback wakes the waiter.
	 */
	protected final static long DEFAULT_WAIT_TIMEOUT = 30000;

	/**
	 * Select which KernelProxy evaluate method process calls.
	 */
	private static final int PROCESS_EVALUATE = 0;
	private static final int PROCESS_URGENT_EVALUATE = 1;
	private static final int PROCESS_INTERNAL_EVALUATE = 2;

	private Object result;
	private Object pendingResult = null; //result waiting for an error to be thrown, may be ignored
	private int kernelID;
	private KernelListener parentListener;
	private int resultType = WAITING_FOR_RESULT;
	private int pendingResultType = WAITING_FOR_RESULT;
	/**
	 * Evaluation mode passed to every proxy call; the three-argument constructor replaces this
	 * default.
	 */
	private int how = MapleNumbers.MRF_MapleEvaluateTextToDotm;
	private long timeout = DEFAULT_WAIT_TIMEOUT;

	protected BlockingEvaluation(int kernelID, KernelListener parentListener)
	{
		this.kernelID = kernelID;
		this.parentListener = parentListener;
	}

	protected BlockingEvaluation(int kernelID, KernelListener parentListener, int how)
	{
		this.kernelID = kernelID;
		this.parentListener = parentListener;
		this.how = how;

	}

	/**
	 * Subclasses return true to have warning and error text parsed into a formatted message, with
	 * "Warning" or "Error" as the fallback if parsing throws.
	 */
	protected boolean formatErrorResults(){
		return false;
	}
	
	protected void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}

	protected long getTimeout()
	{
		return timeout;
	}

	public Object getResult()
	{
		return result;
	}

	public KernelListener getParentListener()
	{
		return parentListener;
	}

	public synchronized void setResultType(int result)
	{
		resultType = result;
	}

	public int getResultType()
	{
		return resultType;
	}

	public synchronized void urgentProcess()
	{
		process(PROCESS_URGENT_EVALUATE);
	}

	public synchronized void internalProcess()
	{
		process(PROCESS_INTERNAL_EVALUATE);
	}

	public synchronized void process()
	{
		process(PROCESS_EVALUATE);
	}

	/**
	 * Clears the previous result, sends the command only if the connection is valid, then waits.
	 * wait releases this object's monitor, which lets the listener's synchronized setters run on
	 * another thread while process is blocked. update runs once the type leaves WAITING_FOR_RESULT
	 * or the connection becomes invalid; an interrupt ends the wait without calling update.
	 */
	private synchronized void process(int ptype)
	{
		result = null;
		KernelProxy proxy = KernelProxy.getInstance();
		if (proxy.isKernelConnectionValid(kernelID))
		{

			switch (ptype)
			{
				case PROCESS_EVALUATE:
					proxy.evaluate(kernelID, getBlockingListener(), getCommand(), how);
					break;
				case PROCESS_URGENT_EVALUATE:
					proxy.urgentEvaluate(kernelID, getBlockingListener(), getCommand(), how);
					break;
				case PROCESS_INTERNAL_EVALUATE:
					proxy.internalEvaluate(kernelID, getBlockingListener(), getCommand(), how);
					break;
				default:
					throw new IllegalArgumentException("type of processing not recognized");
			}

			try
			{
				while (proxy.isKernelConnectionValid(kernelID) && resultType == WAITING_FOR_RESULT)
				{
					this.wait(timeout);
				}
				update();
			}
			catch (InterruptedException ie)
			{

			}
		}

	}

	/**
	 * A new listener for each call; subclasses can override this to supply their own.
	 */
	protected BlockingListener getBlockingListener()
	{
		return new BlockingListener(this);
	}

	protected abstract String getCommand();

	protected abstract void update();

	public synchronized void setResult(Object result)
	{
		this.result = result;
		this.notifyAll();
	}

	public synchronized void setPendingResult(Object result, int type)
	{
		this.pendingResult = result;
		this.pendingResultType = type;
	}
	
	public synchronized Object getPendingResult()
	{
		return this.pendingResult;
	}
	
	public synchronized int getPendingType()
	{
		return this.pendingResultType;
	}

	/**
	 * Kernel listener that passes the results of an evaluation to its
	 * BlockingEvaluation.
	 */
	public static class BlockingListener extends KernelAdapter
	{
		protected BlockingEvaluation evaluator;

		protected BlockingListener(BlockingEvaluation evaluator)
		{
			this.evaluator = evaluator;
		}

		public boolean processWarning(KernelEvent event)
		{
			String warning = null;
			if(evaluator.formatErrorResults()){
				try{
					KernelErrorResult.FormattedErrorMessage m = KernelErrorResult.parseErrorMessage(event);
					warning = m.getText();
				}catch (Exception e){
					warning = "Warning";
				}
			}else{
				warning = event.getText();
			}
			// A warning does not end the wait, and a later pending result overwrites this one.
			evaluator.setPendingResult(warning, WARNING_RESULT);
			return true;
		}
		
		public boolean processError(KernelEvent event)
		{
			// The type is set before setResult wakes the waiter.
			evaluator.setResultType(ERROR_RESULT);
			String error = null;
			if(evaluator.formatErrorResults()){
				try{
					KernelErrorResult.FormattedErrorMessage m = KernelErrorResult.parseErrorMessage(event);
					error = m.getText();
				}catch (Exception e){
					error = "Error";
				}
			}else{
				error = event.getText();
			}
			evaluator.setResult(error);
			return true;
		}

		public boolean processText(KernelEvent event)
		{
			evaluator.setPendingResult(event.getText(), TEXT_RESULT);
			return true;
		}

		public boolean processChar(KernelEvent event)
		{
			evaluator.setPendingResult(event.getText(), CHAR_RESULT);
			return true;
		}

		public boolean processRealMath(KernelEvent event)
		{
			evaluator.setPendingResult(event.getDag(), REAL_MATH_RESULT);
			return true;
		}

		public boolean processSystem(KernelEvent event)
		{
			evaluator.setResultType(SYSTEM_RESULT);
			evaluator.setResult(event.getDag());
			return true;
		}

		public boolean processPlot(KernelEvent event)
		{
			evaluator.setResultType(PLOT_RESULT);
			evaluator.setResult(event.getDag());
			return true;
		}

		public boolean processPlot3D(KernelEvent event)
		{
			System.out.println("process Plot 3D");
			evaluator.setResultType(PLOT3D_RESULT);
			evaluator.setResult(event.getDag());
			return true;
		}

		public boolean processSmartPlot(KernelEvent event)
		{
			evaluator.setResultType(SMARTPLOT_RESULT);
			evaluator.setResult(event.getDag());
			return true;
		}

		public boolean processComputationStateChange(KernelEvent event)
		{
			// Acts only if the evaluation is still waiting: the latest pending result becomes
			// final, or NO_RESULT with the event's Dag if none was stored. An evaluation already
			// ended by an error or plot is left as it is.
			if ((event.getStreamName().equals("EVALEND") || event.getStreamName().equals("KERNELFAIL")) && evaluator.resultType == WAITING_FOR_RESULT)
			{
				//the evaluation is over
				if(evaluator.getPendingResult() != null){
					evaluator.setResultType(evaluator.getPendingType());
					evaluator.setResult(evaluator.getPendingResult());
				}else{
					evaluator.setResultType(NO_RESULT);
					evaluator.setResult(event.getDag());
				}
			} 
			return true;
		}

		public KernelListener getParentListener()
		{
			return evaluator.getParentListener();
		}

	}
}
