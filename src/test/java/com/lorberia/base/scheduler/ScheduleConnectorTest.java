/*
 * Runs the Quartz-backed ScheduleConnector once for the whole class. Jobs are requested by
 * publishing a SCHEDULE_QUARTZ_JOB message that wraps the job's message in a ScheduleMessage. Each
 * firing puts that job message on the shared bus, so the tests subscribe to its type and poll
 * until enough payloads arrive. The handlers map in OwnedService is static and keeps every
 * subscription, so each test uses its own message type.
 */
package com.lorberia.base.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorberia.base.relatedobjects.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.SchedulerException;

public class ScheduleConnectorTest {

	/**
	 * A Quartz cron expression with a seconds field, firing once per second.
	 */
	static final String EVERY_SECOND = "* * * * * ?";

	static ScheduleConnector connector;

	@BeforeAll
	static void start() {
		connector = new ScheduleConnector();
		connector.init();
	}

	@AfterAll
	static void stop() {
		connector.destroy();
	}

	static List<Object> follow(String type) {
		// A copy-on-write list, because handlers add to it from scheduler threads while the test
		// thread reads it.
		List<Object> received = new CopyOnWriteArrayList<>();
		connector.subscribe(type, message -> received.add(message.getPayload()));
		return received;
	}

	static Message schedule(Message jobMessage) {
		// The request message is returned so that a test can read the response the connector left
		// on it.
		Message request = new Message(ScheduleConnector.SCHEDULE_QUARTZ_JOB, null, false, new ScheduleMessage(EVERY_SECOND, jobMessage));
		connector.publish(request);
		return request;
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 5 seconds; the final assertion fails if the condition never
		// came true.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void publishedJobReachesEveryFollowerAtEachFiring() throws Exception {
		List<Object> first = follow("Published");
		List<Object> second = follow("Published");
		Message jobMessage = new Message("Published", "all", false, "to all");
		schedule(jobMessage);

		// A published job message reaches both followers at each firing, so both lists grow.
		waitUntil(() -> first.size() >= 2 && second.size() >= 2);
		assertEquals("to all", first.get(0));
		connector.unschedule(jobMessage);
	}

	@Test
	void sentJobReachesOneFollower() throws Exception {
		List<Object> first = follow("Sent");
		List<Object> second = follow("Sent");
		Message jobMessage = new Message("Sent", "one", true, "to one");
		schedule(jobMessage);

		waitUntil(() -> first.size() + second.size() >= 2);
		connector.unschedule(jobMessage);
		// Because the message is sent, only one of the two followers receives it at each firing.
		assertTrue(first.isEmpty() || second.isEmpty());
	}

	@Test
	void updateHandsOnTheNewMessageAndUnscheduleStopsIt() throws Exception {
		List<Object> received = follow("Updated");
		schedule(new Message("Updated", "job", false, "old"));
		waitUntil(() -> received.contains("old"));

		// The new message has the same type and hashtag as the old one, so it replaces the old job
		// rather than adding another.
		connector.update(new Message("Updated", "job", false, "new"), EVERY_SECOND);
		waitUntil(() -> received.contains("new"));

		// An update of a job that was never scheduled schedules it.
		connector.update(new Message("Updated", "fresh", false, "fresh"), EVERY_SECOND);
		waitUntil(() -> received.contains("fresh"));

		// The payload is null here, yet the jobs stop, so a job is found by its type and hashtag
		// alone.
		connector.unschedule(new Message("Updated", "job", false, null));
		connector.unschedule(new Message("Updated", "fresh", false, null));
		int count = received.size();
		// Two seconds at one firing per second would show at least one more payload if a job were
		// still running.
		Thread.sleep(2000);
		assertEquals(count, received.size());
	}

	@Test
	void secondScheduleOfTheSameJobGetsTheSchedulerException() throws Exception {
		Message jobMessage = new Message("Twice", "job", false, null);
		Message first = schedule(jobMessage);
		Message second = schedule(jobMessage);

		assertNull(first.getResponse());
		// The second request for the same job gets the SchedulerException as its response instead
		// of a second job.
		assertInstanceOf(SchedulerException.class, second.getResponse());
		connector.unschedule(jobMessage);
	}

}
