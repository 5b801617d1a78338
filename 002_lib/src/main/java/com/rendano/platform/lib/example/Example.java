/*
 * Runs one scripted session against the platform, with each API call in the same pattern:
 * construct the method with the session key and its arguments, call execute(), then read the
 * result through its getters. Results feed the next call: the logged-in uid goes into GetInfo, the
 * friends' uids go into a second GetInfo, and the new album's id goes into Upload and GetPhotos.
 * Every call takes the same session string, so one invalid key makes the first execute fail and
 * nothing after it runs.
 */
package com.rendano.platform.lib.example;

import com.rendano.platform.lib.api.friends.GetFriends;
import com.rendano.platform.lib.api.photos.Album;
import com.rendano.platform.lib.api.photos.CreateAlbum;
import com.rendano.platform.lib.api.photos.GetPhotos;
import com.rendano.platform.lib.api.photos.Photo;
import com.rendano.platform.lib.api.photos.Upload;
import com.rendano.platform.lib.api.users.GetInfo;
import com.rendano.platform.lib.api.users.GetLoggedInUser;
import com.rendano.platform.lib.api.users.UserInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

/**
 * Uses the library against the platform named in bebo-api.properties: logs in with a session key
 * (the first argument, else the one of user 1001 in the replacement server's data), lists the
 * user's friends, creates an album, uploads a small generated PNG to it and lists the album's
 * photos, printing what the platform answers.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String session = args.length > 0 ? args[0] : "alice-session";

		GetLoggedInUser login = new GetLoggedInUser(session);
		login.execute();
		// Only the requested fields come back filled, so the comma-separated list has to keep both
		// fields that the print below reads.
		GetInfo info = new GetInfo(session, login.getUid(), "name,current_location");
		info.execute();
		UserInfo me = info.getUserInfo().get(0);
		System.out.println("Logged in as " + me.getName() + " (" + me.getUid() + ") in "
				+ me.getCurrentLocation().getCity());

		GetFriends friends = new GetFriends(session);
		friends.execute();
		// All the friends' uids are joined into one comma-separated string, so a single request
		// fetches every friend's name.
		GetInfo friendInfo = new GetInfo(session, String.join(",", friends.getUids()), "name");
		friendInfo.execute();
		for (UserInfo friend : friendInfo.getUserInfo()) {
			System.out.println("Friend: " + friend.getName() + " (" + friend.getUid() + ")");
		}

		CreateAlbum create = new CreateAlbum(session, "Example album", "Leeds", "Made by the example");
		create.execute();
		Album album = create.getAlbum();
		System.out.println("Created album " + album.getAid() + ": " + album.getName() + ", owner "
				+ album.getOwner() + ", " + album.getSize() + " photos");

		// The photo goes into the album created just above, identified by its aid, and png()
		// supplies the bytes encoded in memory.
		Upload upload = new Upload(session, album.getAid(), "An orange square", "square.png", png());
		upload.execute();
		System.out.println("Uploaded photo " + upload.getPhoto().getPid() + " to album "
				+ upload.getPhoto().getAid() + ": " + upload.getPhoto().getSrc());

		// Only the album id is given, so the listing should hold the photo just uploaded.
		GetPhotos photos = new GetPhotos(session, null, album.getAid(), null);
		photos.execute();
		for (Photo photo : photos.getPhotos()) {
			System.out.println("Album " + album.getAid() + " holds photo " + photo.getPid() + " \""
					+ photo.getCaption() + "\" " + photo.getSrc());
		}
	}

	/**
	 * Draws a 64 x 64 RGB image filled with orange and encodes it as PNG into a byte array without
	 * touching the disk. The graphics context is disposed before encoding, once the fill is done.
	 */
	private static byte[] png() throws Exception {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
