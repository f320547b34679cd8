/*
 * Answers kernel requests to read or change interface properties on the current connection.
 * processGetHandler hands the request Dag to the connection's properties object, which builds the
 * reply. processSetHandler sends the event through transformSet, which applies each name/value
 * pair with processSetProperty, stores the results as the event's response, and then puts the
 * properties back on the connection. While the setCallDisable flag is on, only names that
 * shouldChangeOnReset accepts are changed. Any other name reports its current value and is left as
 * it is.
 */
package com.tallezo.client;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;

public class SetGetHandler {

	private KernelConnectionListener connector;
	private boolean setCallDisable = false;

	public SetGetHandler(KernelConnectionListener connectListener) {
		connector = connectListener;

	}

	private KernelInterfaceProperties transformSet(KernelEvent event, KernelInterfaceProperties prop) {
		Dag dag = event.getDag();
		// If the Dag is not an expression sequence, or is an empty one, the event's response is
		// left untouched.
		if (DagUtil.isExpSeq(dag) && dag.getLength() > 0) {
			Dag[] results = new Dag[dag.getLength()];
			// A two-child sequence whose first child is not an equation is one pair, so (name,
			// value) gives one result. Otherwise each child is a pair of its own, so (a=1, b=2)
			// gives two results.
			if (dag.getLength() == 2 && !DagUtil.isEquation(dag.getChild(0))) {
				results = new Dag[1];
				results[0] = processSetProperty(prop, dag);
			} else {
				for (int i = 0; i < dag.getLength(); i++) {
					Dag child = dag.getChild(i);
					results[i] = processSetProperty(prop, child);
				}
			}
			// A single error result becomes the whole response instead of being wrapped in a
			// one-element sequence.
			if (results.length == 1 && DagUtil.isError(results[0])) {
				event.setResponseAsDag(results[0]);
			} else {
				Dag result = Dag.createDag(MapleNumbers.EXPSEQ_CASE, results, null, false);
				event.setResponseAsDag(result);
			}
		}
		return prop;
	}

	protected Dag processSetProperty(KernelInterfaceProperties prop,
			Dag dag) {
		Dag result = null;
		String name = null;
		Dag value = null;
		// Both an equation and a plain sequence are read as child 0 holding the name and child 1
		// holding the value. Any further children are ignored.
		if (DagUtil.isEquation(dag) || DagUtil.isExpSeq(dag)) {
			if (dag.getLength() >= 2) {
				if (DagUtil.isName(dag.getChild(0))) {
					name = dag.getChild(0).getData();
				}
				value = dag.getChild(1);
				// A complex value is not stored as given; the value currently held under
				// "imaginaryunit" is used in its place.
				if (DagUtil.isComplex(value)) {
					value = prop.getDagValue("imaginaryunit");
				}
			}
		}
		if (name == null) {
			result = DagUtil.createErrorDag("No name for property set");
		} else if (value == null) {
			result = DagUtil.createErrorDag("A null value was found for the "
					+ name + " property");
		} else {
			// When the flag is on and the name may not change on reset, no change is made and the
			// current value is returned instead.
			if (setCallDisable && !KernelInterfaceProperties.shouldChangeOnReset(name)) {
				result = prop.getDagValue(name);
			} else {
				result = prop.setValue(name, value);
			}
			// A null from either setValue or getDagValue is reported as an error Dag, so the
			// caller never receives null.
			if (result == null) {
				result = DagUtil.createErrorDag("A null value was found for the "
						+ name + " property");
			}
		}
		return result;
	}

	public boolean getCallDisable() {
		return setCallDisable;
	}

	public boolean isConnected() {
		if (connector.getConnection() != null) {
			return true;
		}
		return false;
	}
	
	public KernelEvent processGetHandler(KernelEvent event) {
		if (isConnected()) {
			KernelInterfaceProperties prop = connector.getConnection().getInterfaceProperties();
			if (prop != null) {
				event = prop.createGetReply(event.getDag(), event);
			}
		}
		return event;
	}
	
	public KernelEvent processSetHandler(KernelEvent event) {
		if (isConnected()) {
			KernelConnection connection = connector.getConnection();
			KernelInterfaceProperties prop = connection.getInterfaceProperties();
			if (prop != null) {
				prop = transformSet(event, prop);
				connection.setInterfaceProperties(prop);
			}
		}
		return event;
	}
	
	public void setCallDisable(boolean status) {
		this.setCallDisable = status;
	}
}
