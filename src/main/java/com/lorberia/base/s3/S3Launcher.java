/*
 * Command-line exercise of S3ClientConnector against its default bucket. It uploads the file named
 * by the first argument, prints every version of that key, then opens a PositionableReadStream.
 * Inside one SimpleProfiler.log call it runs search, peek, read, line scanning at several offsets
 * and substring counting on that stream.
 */
package com.lorberia.base.s3;

import com.amazonaws.services.s3.model.S3VersionSummary;
import com.lorberia.base.logger.SimpleProfiler;

import java.io.File;

public class S3Launcher {

	public static void main(String[] args) {
		S3ClientConnector connector = new S3ClientConnector();
		
		// Must precede every other connector call, because it builds the client.
		connector.init();

		// The local file path itself, the first argument, is used as the object key.
		String filePath = args[0];
		connector.createOrReplaceObject(filePath, new File(filePath));

		for (S3VersionSummary summary : connector.listVersions(filePath)) {
			System.out.println("Key: " + summary.getKey() + " Version: " + summary.getVersionId() + " Timestamp: "
					+ summary.getLastModified());
		}
		
		// Opens the version whose id is the optional second argument, else the current version.
		PositionableReadStream stream = connector.openPositionableReadStream(filePath, args.length > 1 ? args[1] : null);
		
		System.out.println("VersionId: " +stream.getVersionId());
		
		SimpleProfiler.log(() -> {		
			// Positions the stream at the first "REDMOND". peekFor leaves the position where it
			// is, while read(4) advances it by four, so the two peeks show adjacent four-character
			// pieces.
			stream.setPosition(stream.indexOf("REDMOND"));
			System.out.println("Peek for - 4 " + stream.peekFor(4));
			System.out.println("Read to - 4 " + stream.read(4));
			System.out.println("Peek for - 4 " + stream.peekFor(4));
			
			stream.setPosition(0);
			
			for(int i= 0;i < 100; i++) {
				System.out.println(stream.scanner().nextLine());	
			}
			
			stream.setPosition(1000000);
			
			for(int i= 0;i < 100; i++) {
				System.out.println(stream.scanner().nextLine());	
			}
			
			stream.setPosition(2000000);
			
			for(int i= 0;i < 100; i++) {
				System.out.println(stream.scanner().nextLine());	
			}
			
			stream.setPosition(1000);
			
			for(int i= 0;i < 100; i++) {
				System.out.println(stream.scanner().nextLine());	
			}
			// Counts matches from the current position onward and leaves the position at the end
			// of the object.
			System.out.println("Occurrences of RED - " + stream.occurrences("RED"));
			
		});
	}	

}
