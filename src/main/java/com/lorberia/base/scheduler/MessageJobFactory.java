/*
 * Supplies Quartz with job instances, so that each fired JobSender receives the connector through
 * its constructor. ScheduleConnector.init installs this factory on its scheduler before starting
 * it.
 */
package com.lorberia.base.scheduler;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;

public class MessageJobFactory implements JobFactory {

	protected final ScheduleConnector scheduleConnector;

	public MessageJobFactory(ScheduleConnector connector) {
		scheduleConnector = connector;
	}

	public Job newJob(TriggerFiredBundle triggerFiredBundle, Scheduler scheduler) throws SchedulerException {
		try {
			return new JobSender(scheduleConnector);
		} catch (Exception e) {
			e.printStackTrace();
			// If building the sender throws, Quartz still gets a job: one whose execute does
			// nothing, so that firing is skipped.
			return new StubJob();
		}
	}

	class StubJob implements Job {
		public void execute(JobExecutionContext context) throws JobExecutionException {
		}
	}
}
