/*
 * Runs S3ClientConnector against an S3StandIn server on a free local port. One server and one
 * versioned connector are shared by every test, so keys written in one test stay in the bucket for
 * the others, and each test uses its own key prefix. The tests cover bucket setup, object writes,
 * reads, versions and deletes, prefix and pattern listings, the message handlers the connector
 * subscribes on the shared bus, and PositionableReadStream paging.
 */
package com.lorberia.base.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.lorberia.base.relatedobjects.Message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import s3.S3StandIn;

public class S3ClientConnectorTest {

	static S3StandIn standIn;

	static S3ClientConnector connector;

	@BeforeAll
	static void start() throws Exception {
		standIn = new S3StandIn(0);
		// The assertions use the lower-case "testbucket", so init is expected to create the bucket
		// under that name even though "TestBucket" is passed.
		connector = new S3ClientConnector(standIn.getEndpoint(), "us-west-2", "TestBucket", true);
		connector.init();
	}

	@AfterAll
	static void stop() {
		standIn.stop();
	}

	static List<String> keys(List<S3ObjectSummary> summaries) {
		return summaries.stream().map(S3ObjectSummary::getKey).collect(Collectors.toList());
	}

	/**
	 * Captures what the block prints by swapping System.out; the finally restores the real stream
	 * even when the block throws.
	 */
	static String printed(Runnable block) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			block.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void initCreatesTheBucketAndSetsVersioning() {
		assertTrue(connector.doesBucketExist("testbucket"));
		assertFalse(connector.doesBucketExist("nosuchbucket"));
		// true gives Enabled; the unversioned connector below, built with false, gives Suspended.
		assertEquals("Enabled", connector.getS3Client().getBucketVersioningConfiguration("testbucket").getStatus());

		S3ClientConnector unversioned = new S3ClientConnector(standIn.getEndpoint(), "us-west-2", "plain", false);
		unversioned.init();
		assertEquals("Suspended", unversioned.getS3Client().getBucketVersioningConfiguration("plain").getStatus());
	}

	@Test
	void createsReadsAndDeletesObjects(@TempDir Path folder) throws Exception {
		Path file = Files.writeString(folder.resolve("local.txt"), "from a file");
		connector.createOrReplaceObject("objects/file.txt", file.toFile());
		connector.createOrReplaceObject("objects/text.txt", "first");
		// Two writes leave two versions of text.txt: "first", then "second" as the current one.
		connector.createOrReplaceObject("objects/text.txt", "second");

		assertTrue(connector.exists("objects/file.txt"));
		connector.getObject("objects/file.txt");
		assertEquals("from a file", connector.openPositionableReadStream("objects/file.txt").getContents());
		assertThrows(AmazonS3Exception.class, () -> connector.getObject("objects/none.txt"));
		// More gets than the client's 50 pooled connections: each must give its connection back.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			for (int i = 0; i < 60; i++) {
				connector.getObject("objects/file.txt");
			}
		});

		// Index 0 is the newest version ("second"); deleting it makes "first" current again.
		String newest = connector.listVersions("objects/text.txt").get(0).getVersionId();
		connector.getObject("objects/text.txt", newest);
		connector.deleteObjectVersion("objects/text.txt", newest);
		assertEquals("first", connector.openPositionableReadStream("objects/text.txt").getContents());

		connector.deleteObject("objects/file.txt");
		assertFalse(connector.exists("objects/file.txt"));
		// text.txt still exists because its older version remains.
		assertTrue(connector.exists("objects/text.txt"));
	}

	@Test
	void listsByPrefixPatternAndVersion() {
		// "list/a.csv" is written twice and so gets two versions; together with "list/a.csv.bak"
		// that makes the three versions counted under the "list/a.csv" prefix below.
		for (String key : new String[] { "list/a.csv", "list/a.csv", "list/a.csv.bak", "list/b.txt", "list/sub/c.csv", "other.csv" }) {
			connector.createOrReplaceObject(key, "contents of " + key);
		}

		// Each key appears once, in key order, and other.csv falls outside the prefix.
		assertEquals(List.of("list/a.csv", "list/a.csv.bak", "list/b.txt", "list/sub/c.csv"), keys(connector.listWithPrefix("list/")));
		assertEquals(List.of("list/a.csv", "list/a.csv.bak", "list/sub/c.csv"), keys(connector.listWithPattern("list/*.csv")));
		assertEquals(List.of("list/b.txt"), keys(connector.listWithPattern("*b.txt")));

		List<S3VersionSummary> versions = connector.listVersions("list/a.csv");
		assertEquals(3, versions.size());
		assertTrue(versions.get(0).isLatest());
		assertFalse(versions.get(1).isLatest());
		assertEquals(3, connector.listVersionsWithPattern("list/a").size());
	}

	@Test
	void handlersFollowPublishedMessages() {
		// The 1001 "many/" objects plus kept/one.txt give 1002, which needs two listing pages and
		// two multi-object deletes.
		S3ClientConnector other = new S3ClientConnector(standIn.getEndpoint(), "us-west-2", "otherbucket", true);
		other.init();
		other.createOrReplaceObject("kept/one.txt", "one");
		// More objects than one listing page (1000) or one multi-object delete (1000 keys) holds.
		for (int i = 0; i < 1001; i++) {
			other.createOrReplaceObject("many/" + i, "" + i);
		}
		assertEquals(1002, other.list().size());
		connector.createOrReplaceObject("kept/one.txt", "one");

		// The payload names the bucket to empty, so only otherbucket is cleared and the same key
		// in testbucket survives.
		connector.publish(new Message("S3_DELETE_ALL", null, false, "otherbucket"));
		assertTrue(other.list().isEmpty());
		assertTrue(connector.exists("kept/one.txt"));

		// The object is stored under the payload "hello" with the payload in quotes as its
		// contents.
		connector.publish(new Message("Greeting", "CREATED", false, "hello"));
		assertEquals("\"hello\"", connector.openPositionableReadStream("hello").getContents());

		assertTrue(printed(() -> connector.publish(new Message("S3_LIST", null, false, "kept/"))).contains("kept/one.txt"));
		// A null payload lists versions across the bucket; the printout is expected to contain the
		// "hello" key followed by a space.
		assertTrue(printed(() -> connector.publish(new Message("S3_LIST_VERSIONS", null, false, null))).contains("hello "));
	}

	@Test
	void positionableReadStreamAcrossPages() {
		String contents = "alpha,beta\ngamma REDMOND delta\nRED end";
		connector.createOrReplaceObject("stream.csv", "older");
		String olderVersion = connector.listVersions("stream.csv").get(0).getVersionId();
		connector.createOrReplaceObject("stream.csv", contents);
		PositionableReadStream stream = new PositionableReadStream(connector, "stream.csv", connector.getObjectMetadata("stream.csv", null), 0, 8);

		// The contents are 38 characters: "gamma" starts at 11 and "REDMOND" at 17, and indexOf
		// leaves the position at 0.
		assertEquals(contents.indexOf("REDMOND"), stream.indexOf("REDMOND"));
		assertEquals(-1, stream.indexOf("missing"));
		assertEquals(0, stream.getPosition());

		stream.setPosition(contents.indexOf("gamma"));
		// peekFor does not advance; read(9) from 11 moves to 20, and readTo(24) returns the four
		// characters from 20 to 23.
		assertEquals("gamm", stream.peekFor(4));
		assertEquals("gamma RED", stream.read(9));
		assertEquals("MOND", stream.readTo(stream.getPosition() + 4));
		stream.setPosition(contents.length() - 3);
		assertEquals("end", stream.read(3));

		assertEquals(contents, stream.getContents());
		stream.setPosition(0);
		// "RED" occurs inside "REDMOND" and again before "end", which gives 2.
		assertEquals(2, stream.occurrences("RED"));

		assertEquals("older", connector.openPositionableReadStream("stream.csv", olderVersion).getContents());

		// A page that cannot be fetched, here because its version is gone, reads as end of stream,
		// not as the bytes of the page before.
		connector.deleteObjectVersion("stream.csv", stream.getVersionId());
		stream.setPosition(8);
		// A second read also gives -1, so the stream stays at its end.
		assertEquals(-1, stream.read());
		assertEquals(-1, stream.read());
	}

}
