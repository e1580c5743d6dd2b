/*
 * Payload of a ScheduleQuartzJob request, pairing a cron expression with the message to deliver on
 * it. ScheduleConnector's subscriber reads both fields and passes them to schedule.
 */
package com.lorberia.base.scheduler;

import com.lorberia.base.interfaces.IMessage;

import java.io.Serializable;

public class ScheduleMessage  implements Serializable {
    
	private static final long serialVersionUID = 1L;
	
	protected final String schedule;
	protected final IMessage jobMessage;
	
	public ScheduleMessage(String schedule, IMessage jobMessage){
		this.schedule = schedule;
		this.jobMessage = jobMessage;    	
	}
	
	public String getSchedule() {
		return schedule;
	}

	public IMessage getJobMessage() {
		return jobMessage;
	}

}
