/*
 * Each test gets a fresh PlatformApiServer with its fixed data. start() runs before the test and
 * builds a Configuration that keeps the default secret and key but points at that server's local
 * URL, and stop() shuts the server down afterwards. run() executes any method against that
 * configuration and returns the method with its concrete type, so its getters can be chained in
 * one expression. assertCode() covers the failure paths by expecting an ApiException with a given
 * code. The expected values (uids, names, counts, ids) belong to the server's data, so they change
 * if that data changes.
 */
package com.rendano.platform.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rendano.platform.lib.api.BeboMethod;
import com.rendano.platform.lib.api.BeboMethod.Configuration;
import com.rendano.platform.lib.api.bands.GetBands;
import com.rendano.platform.lib.api.fql.SnqlQuery;
import com.rendano.platform.lib.api.friends.AreFriends;
import com.rendano.platform.lib.api.friends.GetFriends;
import com.rendano.platform.lib.api.groups.GetGroups;
import com.rendano.platform.lib.api.groups.GetMembers;
import com.rendano.platform.lib.api.groups.Group;
import com.rendano.platform.lib.api.notifications.GetNotifications;
import com.rendano.platform.lib.api.notifications.SendNotifications;
import com.rendano.platform.lib.api.photos.Album;
import com.rendano.platform.lib.api.photos.CreateAlbum;
import com.rendano.platform.lib.api.photos.GetAlbums;
import com.rendano.platform.lib.api.photos.GetPhotos;
import com.rendano.platform.lib.api.photos.GetTags;
import com.rendano.platform.lib.api.photos.Photo;
import com.rendano.platform.lib.api.photos.Upload;
import com.rendano.platform.lib.api.users.GetInfo;
import com.rendano.platform.lib.api.users.GetLoggedInUser;
import com.rendano.platform.lib.api.users.UserInfo;

import com.sun.net.httpserver.HttpServer;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.platformapi.PlatformApiServer;

/**
 * The library's calls against the platform API replacement (stubs.platformapi), started
 * with its data on a free port for each test.
 */
public class PlatformLibTest {
	/**
	 * Session keys known to the server's data: ALICE logs in as uid 1001, as the first test
	 * asserts.
	 */
	private static final String ALICE = "alice-session", BOB = "bob-session";
	private HttpServer server;
	private Configuration cfg;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, and the Configuration below reads back the
		// port actually bound, so tests can run while other servers hold fixed ports.
		server = PlatformApiServer.start(0);
		Configuration d = BeboMethod.getDefaultConfiguration();
		// Only the URL changes, and every call in these tests goes through cfg, so the default
		// configuration's URL is never contacted.
		cfg = new Configuration(d.getApiSecret(), d.getApiKey(),
				"http://localhost:" + server.getAddress().getPort() + "/restserver.php");
	}

	@After
	public void stop() {
		// Stops the server with no grace delay, so the next test can start its own.
		server.stop(0);
	}

	/**
	 * The type parameter returns the same concrete method that was passed in, e.g. run(new
	 * GetLoggedInUser(ALICE)).getUid() needs no cast.
	 */
	private <M extends BeboMethod> M run(M method) throws ApiException {
		method.execute(cfg);
		return method;
	}

	@Test
	public void loggedInUserAndInfo() throws Exception {
		String uid = run(new GetLoggedInUser(ALICE)).getUid();
		assertEquals("1001", uid);
		UserInfo u = run(new GetInfo(ALICE, uid, "affiliations,current_location,name,status")).getUserInfo().get(0);
		assertEquals("Alice Archer", u.getName());
		assertEquals("Leeds", u.getCurrentLocation().getCity());
		assertEquals("50001", u.getAffiliations().get(0).getNid());
		assertEquals("University of Leeds", u.getAffiliations().get(0).getName());
		assertEquals("editing the summer pictures", u.getStatus().getMessage());
		assertEquals(new Date(1214870400000L), u.getStatus().getTime());
		// an affiliation's or a school's name and an affiliation's status are not the user's
		UserInfo a = run(new GetInfo(ALICE, uid, "affiliations,education_history")).getUserInfo().get(0);
		assertNull(a.getName());
		assertNull(a.getStatus());
		// an offset that no zone has
		assertEquals(TimeZone.getDefault(), run(new GetInfo(ALICE, "1002", "timezone")).getUserInfo().get(0).getTimeZone());
	}

	@Test
	public void friendsAndAreFriends() throws Exception {
		assertEquals(Arrays.asList("1002", "1003"), run(new GetFriends(ALICE)).getUids());
		// The two lists are paired position by position: (1001, 1003) gives TRUE, (1001, 9999)
		// gives null rather than FALSE, and (1001, 1004) gives FALSE.
		AreFriends are = run(new AreFriends(ALICE, "1001,1001,1001", "1003,9999,1004"));
		assertEquals(Boolean.TRUE, are.getFriendInfo().get(0).getAreFriends());
		assertNull(are.getFriendInfo().get(1).getAreFriends());
		assertEquals(Boolean.FALSE, are.getFriendInfo().get(2).getAreFriends());
	}

	@Test
	public void groupsMembersAndBands() throws Exception {
		Group g = run(new GetGroups(ALICE, "1001", "2001")).getGroups().get(0);
		assertEquals("Leeds Photographers", g.getName());
		assertEquals("Leeds", g.getVenue().getCity());
		assertEquals(new Date(1214870400000L), g.getUpdateTime());
		GetMembers m = run(new GetMembers(ALICE, "2001"));
		// Group 2001 yields three separate uid lists: members, admins and those who have not
		// replied.
		assertEquals(Arrays.asList("1001", "1002", "1003"), m.getMembers());
		assertEquals(Arrays.asList("1002"), m.getAdmins());
		assertEquals(Arrays.asList("1004"), m.getNotReplied());
		assertEquals(Arrays.asList("5001", "5002"), run(new GetBands(ALICE)).getBandIds());
	}

	@Test
	public void sendAndGetNotifications() throws Exception {
		run(new SendNotifications(BOB, "1001", "<fb:name uid=\"1002\"/> tagged you"));
		GetNotifications n = run(new GetNotifications(ALICE));
		assertEquals(3, n.getMessages().getUnread());
		assertEquals("7", n.getMessages().getMostRecent());
		assertEquals(1, n.getPokes().getUnread());
		assertEquals(Arrays.asList("1004"), n.getFriendRequests());
	}

	@Test
	public void albumsTagsUploadAndPhotos() throws Exception {
		// Here the albums are selected by owner uid with no album ids. The last assertion of this
		// test selects by album id with no uid instead.
		Album summer = run(new GetAlbums(ALICE, "1001", null)).getAlbums().get(0);
		assertEquals("Summer in Leeds", summer.getName());
		assertEquals(new Date(1212278400000L), summer.getCreated());
		// A delta of 0 requires the tag's x to come back exactly as 30.5.
		assertEquals(30.5f, run(new GetTags(ALICE, "4001")).getTags().get(0).getX(), 0f);
		Album album = run(new CreateAlbum(ALICE, "Trip", "York", "new")).getAlbum();
		// A newly created album, upload or photo is stamped with the server's current time, so it
		// is checked against now rather than a fixed value.
		assertNow(album.getCreated());
		Upload up = run(new Upload(ALICE, album.getAid(), "Minster", "minster.jpeg", new byte[] { 1, 2, 3 }));
		assertEquals(album.getAid(), up.getPhoto().getAid());
		assertNow(up.getPhoto().getCreated());
		Photo photo = run(new GetPhotos(ALICE, null, album.getAid(), null)).getPhotos().get(0);
		assertEquals("Minster", photo.getCaption());
		assertNow(photo.getCreated());
		// The album was new and got one upload, so its size has to read 1 when it is fetched
		// again.
		assertEquals(1, run(new GetAlbums(ALICE, null, album.getAid())).getAlbums().get(0).getSize());
	}

	@Test
	public void snqlQueryAndParserError() throws Exception {
		String xml = run(new SnqlQuery(ALICE, "SELECT name FROM user WHERE uid = 1002")).getRawXml();
		// The raw XML is also the assertion message, so a failure prints the whole answer.
		assertTrue(xml, xml.contains("<user><name>Bob Baker</name></user>"));
		// A statement other than SELECT is rejected by the query parser with error code 601.
		assertCode(601, new SnqlQuery(ALICE, "DELETE FROM user"), cfg);
	}

	@Test
	public void errorResponseAndHttpErrorStatus() throws Exception {
		// An unknown session key yields code 102, and the server's message comes through unchanged
		// as the exception message.
		assertEquals("Session key invalid or no longer valid",
				assertCode(102, new GetInfo("no-session", "1001", "name"), cfg).getMessage());
		// an HTTP error status
		assertCode(0, new GetFriends(ALICE), new Configuration(cfg.getApiSecret(), cfg.getApiKey(),
				cfg.getUrl().replace("restserver.php", "nowhere")));
	}

	private static void assertNow(Date time) {
		// Allows 60000 ms between the server's clock reading and this one.
		assertEquals(System.currentTimeMillis(), time.getTime(), 60000);
	}

	/**
	 * Returns the caught exception so a caller can check more than the code, such as the message.
	 * A call that succeeds fails the test with an AssertionError, and any exception other than
	 * ApiException propagates out of the test.
	 */
	private static ApiException assertCode(int code, BeboMethod method, Configuration cfg) {
		try {
			method.execute(cfg);
		} catch (ApiException e) {
			// Passing the message as the assertion text shows the server's error whenever the code
			// differs.
			assertEquals(e.getMessage(), code, e.getCode());
			return e;
		}
		throw new AssertionError("no ApiException");
	}
}
