/*
 * Quartz job that, when its trigger fires, takes the message stored under "message" in the job's
 * data map and hands it to the connector, sending it if isSend() is true and publishing it
 * otherwise.
 */
package com.lorberia.base.scheduler;

import com.lorberia.base.interfaces.IMessage;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class JobSender implements Job {
    
	protected ScheduleConnector scheduleConnector;
    
    public JobSender(ScheduleConnector connector){
    	scheduleConnector = connector;    	
    }

    public void execute(JobExecutionContext context) throws JobExecutionException {
    
        JobDataMap dataMap = context.getJobDetail().getJobDataMap();
        // The key matches what ScheduleConnector.jobFor stores; a job without that entry yields
        // null here.
        IMessage message = (IMessage)dataMap.get("message");
        if(message.isSend())
        	scheduleConnector.send(message);
        else
        	scheduleConnector.publish(message);
    }
}
