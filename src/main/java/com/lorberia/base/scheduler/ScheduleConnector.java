/*
 * Runs a Quartz scheduler that delivers messages on cron schedules. init builds the scheduler from
 * a properties resource, installs MessageJobFactory so fired JobSenders reach this object, starts
 * it, and only then subscribes to ScheduleQuartzJob requests, whose payload is a ScheduleMessage.
 * Each job and its trigger are keyed by the message's type and hashtag, so schedule, update and
 * unschedule all address the same entry for the same pair. destroy shuts the scheduler down.
 */
package com.lorberia.base.scheduler;

import com.lorberia.base.interfaces.IFollow;
import com.lorberia.base.interfaces.IMessage;
import com.lorberia.base.relatedobjects.OwnedService;

import java.io.IOException;
import java.io.InputStream;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

public class ScheduleConnector extends OwnedService implements IFollow {

	private static final long serialVersionUID = 1L;

	public static final String SCHEDULE_QUARTZ_JOB = "ScheduleQuartzJob";

	protected Scheduler scheduler;
	
	protected final String propertiesFileName;	
	/**
	 * Every job and trigger key uses this group, so keys built from the same message always match
	 * across calls.
	 */
	protected final String GROUP = "Message Jobs";
	protected static final String DEFAULT_PROP_FILE = "default-quartz.properties";
	
	public ScheduleConnector(){
		this(DEFAULT_PROP_FILE);
	}

	public ScheduleConnector(String propertiesFileName){
		this.propertiesFileName = propertiesFileName;
	}
	
	public void init() {
		try (InputStream propFileStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(propertiesFileName)) {
			StdSchedulerFactory factory = new StdSchedulerFactory();
			factory.initialize(propFileStream);
			scheduler = factory.getScheduler();
			// Set before start, so that no job is ever built by Quartz's default factory, which
			// would call JobSender's missing no-argument constructor.
			scheduler.setJobFactory(new MessageJobFactory(this));
			scheduler.start();			
		} catch (SchedulerException | IOException e) {	
			e.printStackTrace();
			// Nothing is subscribed when scheduler setup failed above.
			return;
		}
		this.subscribe(SCHEDULE_QUARTZ_JOB, (message) -> {
			ScheduleMessage scheduleMessage = (ScheduleMessage)message.getPayload();
			try{
				// Scheduling a type and hashtag pair that already has a job makes Quartz throw,
				// and that error is returned to the requester below.
				this.schedule(scheduleMessage.getSchedule(), scheduleMessage.getJobMessage());
			} catch (SchedulerException e) {
				message.respondWith(e);
			}
		});
	}

	public void destroy() {
		try {
			// Null when init was never called or failed before the scheduler was built.
			if (scheduler != null) scheduler.shutdown();
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}

	public JobDetail jobFor(IMessage jobMessage) throws SchedulerException {
		JobDataMap dataMap = new JobDataMap();
		dataMap.put("identifier", jobMessage.getType() + "-" + jobMessage.getHashtag() );
		dataMap.put("message", jobMessage);
		// For type "alert" and hashtag "daily" the job key is "alert-daily" in "Message Jobs", and
		// its trigger is "trigger-alert-daily".
		return JobBuilder.newJob(JobSender.class).withIdentity(jobKeyFor(jobMessage)).usingJobData(dataMap).build();
	}

	public Trigger triggerFor(String schedule, IMessage jobMessage) throws SchedulerException {
		return TriggerBuilder.newTrigger()
				.withIdentity(triggerKeyFor(jobMessage))
				.withSchedule(CronScheduleBuilder.cronSchedule(schedule))
				.build();
	}

	public TriggerKey triggerKeyFor(IMessage jobMessage) throws SchedulerException {
		return TriggerKey.triggerKey("trigger-" + jobMessage.getType() + "-" + jobMessage.getHashtag(), GROUP);
	}

	public JobKey jobKeyFor(IMessage jobMessage) throws SchedulerException {
		return new JobKey(jobMessage.getType() + "-" + jobMessage.getHashtag(), GROUP);
	}

	public void update(IMessage jobMessage, String schedule) throws SchedulerException {
		JobDetail job = this.jobFor(jobMessage);
		// Replace lets the new message overwrite a stored job with the same key; the last flag
		// lets a non-durable job be stored before any trigger points at it.
		scheduler.addJob(job, true, true);
		Trigger oldTrigger = scheduler.getTrigger(triggerKeyFor(jobMessage));
		Trigger newTrigger = triggerFor(schedule, jobMessage);
		// The new trigger takes the old trigger's key, so the job keeps exactly one trigger; a job
		// that had no trigger yet gets its first one.
		if (oldTrigger == null) {
			// The trigger was built without a job, so it is bound here to the stored job's key.
			scheduler.scheduleJob(newTrigger.getTriggerBuilder().forJob(job).build());
		} else {
			scheduler.rescheduleJob(oldTrigger.getKey(), newTrigger);     	
		}
	}

	public void schedule(String schedule, IMessage jobMessage) throws SchedulerException {
		JobDetail job = this.jobFor(jobMessage);
		scheduler.scheduleJob(job, triggerFor(schedule, jobMessage));
	}

	public void unschedule(IMessage jobMessage) throws SchedulerException {
		// Deleting the job also removes its triggers, so nothing fires for it afterwards.
		scheduler.deleteJob(jobKeyFor(jobMessage));
	}
	
}
