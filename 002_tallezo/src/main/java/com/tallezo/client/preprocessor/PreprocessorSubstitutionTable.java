/*
 * Holds the id-to-command map that the substitution rule reads through getCommand; addCommand
 * overwrites an existing id, and flush empties the whole table.
 */
package com.tallezo.client.preprocessor;

import java.util.HashMap;

/**
 * Maps substitution ids to their commands
 */
public class PreprocessorSubstitutionTable {
	private HashMap idsToCommands = new HashMap();
	
	public void flush() {
		this.idsToCommands.clear();
	}
	
	public void addCommand(String id, String command) {
		this.idsToCommands.put(id, command);
	}
	
	public String getCommand(String id) {
		// An unknown id yields "" rather than null, so the caller keeps the original %id text.
		String command = "";
		
		if (this.idsToCommands.containsKey(id)) {
			command = (String) this.idsToCommands.get(id);
		}
		
		return command;
	}
}
