package com.eldenex.android.tvlced.app.activity.headless;

import android.app.Activity;
import android.os.Message;

import com.eldenex.android.commons.handler.PauseHandler;

/**
 * Handler to handle changing assynchronous messages
 * with activities that were recreated
 * but have not finished processing the messages
 *
 */
public class ActivityHandler extends PauseHandler
{
	/**
	 * Set by RetainedFragment on resume and cleared on destroy, so it is null while no activity is
	 * attached.
	 */
	protected Activity activity;
	
	@Override
	protected final boolean storeMessage( Message msg )
	{
		return true;
	}
	
	@Override
	protected final void processMessage( Message msg )
	{
		// no messages are handled yet
		if ( activity != null )
		{
		}
	}
	
	final void setActivity( Activity activity )
	{
		this.activity = activity;
	}
}
