/*
 * Abstract task-event handler carrying an immutable start and end value fixed at construction.
 */
package app.events;

import app.messages.TaskEvent;

public abstract class EventCallback
{
	public final int start, end;
	
	public EventCallback(final int start, final int end)
	{
		this.start = start;
		this.end = end;
	}
	
	public abstract void onEvent(final TaskEvent event);
}
