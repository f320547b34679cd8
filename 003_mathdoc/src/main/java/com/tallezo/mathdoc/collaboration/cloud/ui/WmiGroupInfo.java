package com.tallezo.mathdoc.collaboration.cloud.ui;

import java.util.List;

/**
 * The group information that the options dialog shows, fetched from the cloud when it is built.
 * Built off the event dispatch thread, since fetching blocks.
 */
public class WmiGroupInfo {

	protected List<String> groups;
	protected List<String> pendingMembers;

	public WmiGroupInfo(WmiCloudWrapper cloudWrapper) {
		groups = cloudWrapper.getGroups();
		pendingMembers = cloudWrapper.getMyGroupPending();
	}

	public List<String> getGroups() {
		return groups;
	}

	public List<String> getPendingMembers() {
		return pendingMembers;
	}
}
