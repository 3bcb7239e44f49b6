/*
 * Compares an incoming group and command against a stored pair and keeps the outcome in matched
 * until reset clears it.
 */
package com.torberel.core.ui.common;

public class ActionMatcher
{
	private String group = null;
	private String command = null;
	private boolean matched = false;
	
	public ActionMatcher(String command)
	{
		this(null, command);
	}
	
	public ActionMatcher(String group, String command)
	{
		this.group = group;
		this.command = command;
	}
	
	public boolean matches(String command)
	{
		return matches(null, command);
	}
	
	public boolean matches(String group, String command)
	{
		boolean groupMatched = true;
		// A matcher without a group accepts any group. One with a group rejects null, so the
		// one-argument matches succeeds only on groupless matchers.
		if(this.group != null)
			groupMatched = this.group.equals(group);
		matched = (groupMatched && this.command.equals(command));
		
		return matched;
	}
	
	public void reset()
	{
		matched = false;
	}
	
	public boolean isMatched()
	{
		return matched;
	}
	
	public boolean hasGroup()
	{
		if(group != null)
			return true;
		
		return false;
	}
	
	public boolean hasCommand()
	{
		if(command != null)
			return true;
		
		return false;
	}
}
